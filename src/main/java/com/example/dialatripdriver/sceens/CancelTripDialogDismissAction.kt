/*
 * Closes the cancel-trip dialog when invoked as a callback, by setting its shared Compose flag to
 * false.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class CancelTripDialogDismissAction(
    private val showCancelTripDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCancelTripDialog.value = false
    }
}
