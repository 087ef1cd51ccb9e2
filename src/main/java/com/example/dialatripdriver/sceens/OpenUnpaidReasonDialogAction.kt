/*
 * Click handler that resets the unpaid-reason choice to a preset default and clears the custom
 * reason before showing the unpaid dialog.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class OpenUnpaidReasonDialogAction(
    private val selectedUnpaidReason: MutableState<String>,
    private val customUnpaidReason: MutableState<String>,
    private val showUnpaidDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Reset before showing, so each opening starts from the preset instead of the last choice.
        selectedUnpaidReason.value = "Passenger refused to pay"
        customUnpaidReason.value = ""
        showUnpaidDialog.value = true
    }
}
