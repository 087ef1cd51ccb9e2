/*
 * Cancel handler for contact editing that leaves edit mode and clears the status text.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class EmergencyContactCancelEdit(
    private val savedEmergencyContactPhone: MutableState<String>,
    private val emergencyContactPhone: MutableState<String>,
    private val isEditingEmergencyContact: MutableState<Boolean>,
    private val emergencyStatusMessage: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // Copying the saved number back discards whatever was typed, so the next edit starts from
        // the stored value.
        emergencyContactPhone.value = savedEmergencyContactPhone.value
        isEditingEmergencyContact.value = false
        emergencyStatusMessage.value = ""
    }
}
