/*
 * Closes the PIN-required dialog by setting its shared visibility state to false, as a no-argument
 * callback.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

class HideEmergencyPinDialogAction(
    private val showEmergencyPinRequiredDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEmergencyPinRequiredDialogState.value = false
    }
}
