/*
 * Save-click handler that checks the contact number and then asks for confirmation through a
 * dialog.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class EmergencyContactSaveClick(
    private val isSavingEmergencyContact: MutableState<Boolean>,
    private val emergencyContactPhone: MutableState<String>,
    private val emergencyStatusMessage: MutableState<String>,
    private val showConfirmEmergencyContactDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // Clicks are ignored while the saving flag is set.
        if (isSavingEmergencyContact.value) return
        // Input of only spaces, such as "   ", shows an error instead of the dialog.
        if (emergencyContactPhone.value.trim().isBlank()) {
            emergencyStatusMessage.value = "Enter an emergency contact number"
            return
        }
        showConfirmEmergencyContactDialog.value = true
    }
}
