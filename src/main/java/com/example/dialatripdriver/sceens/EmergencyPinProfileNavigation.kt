/*
 * Sends the driver to the profile screen to set an emergency cancel PIN without losing the active
 * emergency. When invoked, it saves the trimmed emergency id and tracking deadline if the id is
 * not blank. It then closes the PIN-required dialog, writes a focus marker to a separate
 * preferences file and navigates to the "profile" route.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

class EmergencyPinProfileNavigation(
    private val context: Context,
    private val navController: NavController,
    private val activeEmergencyEventIdState: MutableState<String?>,
    private val emergencyPrefs: SharedPreferences,
    private val activeEmergencyTrackingUntilMsState: MutableState<Long>,
    private val showEmergencyPinRequiredDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Keep the active emergency so tracking survives leaving this screen
        activeEmergencyEventIdState.value?.trim()?.takeIf { it.isNotBlank() }?.let { emergencyId ->
            emergencyPrefs.edit()
                .putString("driver_active_emergency_id", emergencyId)
                .putLong("driver_active_emergency_until_ms", activeEmergencyTrackingUntilMsState.value)
                .apply()
        }
        showEmergencyPinRequiredDialogState.value = false
        // The marker is written before navigating, and apply() updates the in-memory preferences
        // at once, so the value is already there when the profile route opens.
        context.getSharedPreferences("dialatrip_profile_focus", Context.MODE_PRIVATE)
            .edit()
            .putString("focus_target", "emergency_pin")
            .apply()
        navController.navigate("profile")
    }
}
