/*
 * Start handler for PIN editing that clears the focus target, blanks all three PIN fields and the
 * status text, then turns edit mode on.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class EmergencyPinEditStart(
    private val emergencyProfileFocusTarget: MutableState<String>,
    private val currentEmergencyCancelPin: MutableState<String>,
    private val emergencyCancelPin: MutableState<String>,
    private val confirmEmergencyCancelPin: MutableState<String>,
    private val safetyPinStatusMessage: MutableState<String>,
    private val isEditingEmergencyPin: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        emergencyProfileFocusTarget.value = ""
        currentEmergencyCancelPin.value = ""
        emergencyCancelPin.value = ""
        confirmEmergencyCancelPin.value = ""
        safetyPinStatusMessage.value = ""
        // The flag is set last, so the editor opens with empty fields and no leftover message from
        // an earlier attempt.
        isEditingEmergencyPin.value = true
    }
}
