/*
 * Dismiss callback that hides the emergency confirmation dialog by clearing its shared visibility
 * flag.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class DismissEmergencyConfirmDialog(
    private val showEmergencyConfirmDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEmergencyConfirmDialog.value = false
    }
}
