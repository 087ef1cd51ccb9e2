/*
 * Closes the V15 update dialog, records "emergency_pin" as the profile focus target, then
 * navigates to "profile".
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

internal class NavigateToEmergencyPinProfileAction(
    private val context: Context,
    private val navController: NavController,
    private val v15UpdatePrefs: SharedPreferences,
    private val showV15UpdateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        closeV15UpdateDialog(v15UpdatePrefs, showV15UpdateDialog)
        // apply updates the in-memory preferences at once and writes to disk later, so the value
        // can already be read when the profile route opens.
        context.getSharedPreferences("dialatrip_profile_focus", Context.MODE_PRIVATE)
            .edit()
            .putString("focus_target", "emergency_pin")
            .apply()
        navController.navigate("profile")
    }
}
