/*
 * Picks which emergency dialog to open from the driver's safety PIN status. If a cancel PIN is
 * set, it opens the cancel dialog. Otherwise it stores a prompt to set the PIN and opens the
 * PIN-required dialog.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

import com.example.dialatripdriver.SafetyApi

internal suspend fun checkEmergencyPin(
    showEmergencyCancelDialog: MutableState<Boolean>,
    backendStatusMessage: MutableState<String>,
    showEmergencyPinRequiredDialog: MutableState<Boolean>,
) {
    val check = SafetyApi.getEmergencySafetyPinStatus("driver").getOrNull()
    // A failed request becomes null through getOrNull, and null or false both take the
    // PIN-required branch.
    if (check?.hasCancelPin == true) {
        showEmergencyCancelDialog.value = true
    } else {
        backendStatusMessage.value = "Emergency tracking is still active. Set your Emergency Cancel PIN in My Profile before cancelling."
        showEmergencyPinRequiredDialog.value = true
    }
}
