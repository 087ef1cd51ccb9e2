/*
 * Cancel handler for PIN editing that wipes all three PIN fields and the status message, then
 * leaves edit mode.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class EmergencyPinEditCancel(
    private val currentEmergencyCancelPin: MutableState<String>,
    private val emergencyCancelPin: MutableState<String>,
    private val confirmEmergencyCancelPin: MutableState<String>,
    private val safetyPinStatusMessage: MutableState<String>,
    private val isEditingEmergencyPin: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // Clearing every field means no typed PIN digits stay in state after the editor closes.
        currentEmergencyCancelPin.value = ""
        emergencyCancelPin.value = ""
        confirmEmergencyCancelPin.value = ""
        safetyPinStatusMessage.value = ""
        isEditingEmergencyPin.value = false
    }
}
