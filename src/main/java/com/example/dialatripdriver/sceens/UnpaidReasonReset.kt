/*
 * Resets the unpaid-reason inputs to a preset reason and empty custom text, then opens the dialog.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

private class UnpaidReasonReset(
    private val selectedUnpaidReason: MutableState<String>,
    private val customUnpaidReason: MutableState<String>,
    private val showUnpaidDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This preset is written on every open, so earlier selections are not carried over.
        selectedUnpaidReason.value = "Passenger refused to pay"
        customUnpaidReason.value = ""
        showUnpaidDialog.value = true
    }
}
