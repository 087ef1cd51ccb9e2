/*
 * Action for the missing-contact dialog: hides it, stores a focus hint in private preferences,
 * then opens the profile route.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

internal class OpenEmergencyContactProfile(
    private val context: Context,
    private val navController: NavController,
    private val showEmergencyMissingContactDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEmergencyMissingContactDialog.value = false
        // Tells the profile screen which field to bring into focus when it opens.
        context.getSharedPreferences("dialatrip_profile_focus", Context.MODE_PRIVATE)
            .edit()
            .putString("focus_target", "emergency_contact")
            .apply()
        // Navigation comes after apply(), whose in-memory update is immediate, so the profile
        // screen can already read the hint.
        navController.navigate("profile")
    }
}
