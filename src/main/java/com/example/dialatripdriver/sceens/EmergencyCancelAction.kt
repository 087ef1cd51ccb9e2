/*
 * Cancels the driver's active emergency through SafetyApi and reflects the result in Compose state
 * and shared preferences. The busy flag is set before the suspending call and cleared in both
 * outcomes, so a progress indicator tied to it stops either way. On success, the emergency id and
 * tracking deadline are cleared both in memory and in preferences, and the cancel dialog closes.
 * On failure, only the status message and dialogs change.
 */
package com.example.dialatripdriver.sceens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.example.dialatripdriver.SafetyApi

suspend fun cancelEmergencyAction(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    emergencyId: String,
    reason: String,
    otherDescription: String,
    pin: String,
    isCancellingEmergencyState: MutableState<Boolean>,
    emergencyPrefs: SharedPreferences,
    activeEmergencyEventIdState: MutableState<String?>,
    activeEmergencyTrackingUntilMsState: MutableState<Long>,
    showEmergencyCancelDialogState: MutableState<Boolean>,
    backendStatusMessageState: MutableState<String>,
    showEmergencyPinRequiredDialogState: MutableState<Boolean>
) {
    // The keyboard is hidden and focus cleared before the request starts, so no field stays in
    // edit mode while it runs.
    keyboardController?.hide()
    focusManager.clearFocus()
    isCancellingEmergencyState.value = true
    SafetyApi.cancelEmergencyEvent(
        emergencyId,
        "driver",
        reason,
        otherDescription,
        pin
    ).fold(
        onSuccess = {
            isCancellingEmergencyState.value = false
            activeEmergencyEventIdState.value = null
            activeEmergencyTrackingUntilMsState.value = 0L
            emergencyPrefs.edit()
                .remove("driver_active_emergency_id")
                .remove("driver_active_emergency_until_ms")
                .apply()
            showEmergencyCancelDialogState.value = false
            backendStatusMessageState.value = "Emergency cancelled"
        },
        onFailure = { error ->
            isCancellingEmergencyState.value = false
            val message = error.message.orEmpty()
            if (message.contains("PIN not set", ignoreCase = true)) {
                // If the error message contains "PIN not set" (any case), the cancel dialog is
                // swapped for the PIN-required dialog, and the emergency id and stored preferences
                // are left as they were.
                showEmergencyCancelDialogState.value = false
                backendStatusMessageState.value = "Emergency tracking is still active. Set your Emergency Cancel PIN in My Profile before cancelling."
                showEmergencyPinRequiredDialogState.value = true
            } else {
                // A null or blank error message falls back to a generic failure text.
                backendStatusMessageState.value = message.ifBlank { "Emergency cancellation failed" }
            }
        }
    )
}
