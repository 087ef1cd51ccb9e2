/*
 * Dismiss callback that hides the missing emergency contact dialog by clearing its shared
 * visibility flag.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class DismissMissingContactDialog(
    private val showEmergencyMissingContactDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEmergencyMissingContactDialog.value = false
    }
}
