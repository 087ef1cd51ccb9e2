/*
 * Callback hiding the unpaid dialog by setting showUnpaidDialog to false; repeating it changes
 * nothing.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class UnpaidDialogDismissAction(
    private val showUnpaidDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showUnpaidDialog.value = false
    }
}
