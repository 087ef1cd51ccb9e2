/*
 * Closes the driver mode dialog when invoked by writing false into the shared visibility state,
 * leaving all other state unchanged.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class DriverModeDialogDismiss(showDriverModeDialogState: MutableState<Boolean>) : () -> Unit {
    private var showDriverModeDialog by showDriverModeDialogState

    override fun invoke() {
                        showDriverModeDialog = false

    }
}
