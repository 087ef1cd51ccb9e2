/*
 * Prepares the cancel-trip dialog: it preselects a fixed reason, clears any custom reason text,
 * then shows the dialog.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

private class SetDefaultCancelReasonAction(
    private val selectedCancelReason: MutableState<String>,
    private val customCancelReason: MutableState<String>,
    private val showCancelTripDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedCancelReason.value = "Driver ended trip"
        customCancelReason.value = ""
        // Set last, so the dialog opens with the reset reason fields.
        showCancelTripDialog.value = true
    }
}
