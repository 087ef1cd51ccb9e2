/*
 * Dismisses the exit dialog by setting its shared Compose visibility flag to false.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class HideExitDialogAction(
    private val showExitDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showExitDialog.value = false
    }
}
