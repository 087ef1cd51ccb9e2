/*
 * Start handler for contact editing that seeds the draft from the saved number, turns edit mode on
 * and clears the status text.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class EmergencyContactEditStart(
    private val emergencyProfileFocusTarget: MutableState<String>,
    private val savedEmergencyContactPhone: MutableState<String>,
    private val emergencyContactPhone: MutableState<String>,
    private val isEditingEmergencyContact: MutableState<Boolean>,
    private val emergencyStatusMessage: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // The focus target is cleared before editing starts, the same first step the PIN edit
        // start takes.
        emergencyProfileFocusTarget.value = ""
        emergencyContactPhone.value = savedEmergencyContactPhone.value
        isEditingEmergencyContact.value = true
        emergencyStatusMessage.value = ""
    }
}
