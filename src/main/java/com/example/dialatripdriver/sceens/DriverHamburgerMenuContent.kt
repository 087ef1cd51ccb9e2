/*
 * Builds the driver's side menu as a dark vertical column of items, each tied to a click handler,
 * with a version label at the bottom. All state is hoisted: the caller owns the navigation
 * controller, map view, camera state, preferences and visibility flags. The My Trips, My Profile
 * and My Contracts items get their handlers from helper functions. License Fee and Help & Support
 * use remembered helpers that receive the menu flag and a screen flag. Logout's handler is written
 * inline.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.example.dialatripdriver.SessionManager

import org.osmdroid.views.MapView

@Composable
internal fun DriverHamburgerMenuContent(
    navController: NavController,
    mapView: MapView,
    lastCameraLat: MutableDoubleState,
    lastCameraLng: MutableDoubleState,
    lastCameraZoom: MutableDoubleState,
    mapCameraPrefs: SharedPreferences,
    menuExpanded: MutableState<Boolean>,
    showLicenseFeeScreen: MutableState<Boolean>,
    context: Context,
    showContactScreen: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .background(Color(0xE6081224))
            .padding(horizontal = 0.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DriverHamburgerMenuItem(
            title = "My Trips",
            onClick = OpenMyTripsFromMenu(navController, mapView, lastCameraLat, lastCameraLng, lastCameraZoom, mapCameraPrefs, menuExpanded)
        )
        DriverHamburgerMenuItem(
            title = "My Profile",
            onClick = OpenProfileFromMenu(navController, mapView, lastCameraLat, lastCameraLng, lastCameraZoom, mapCameraPrefs, menuExpanded)
        )
        DriverHamburgerMenuItem(
            title = "License Fee",
            onClick = remember { CloseMenuAndShowLicenseFee(menuExpanded, showLicenseFeeScreen) }
        )
        DriverHamburgerMenuItem(
            title = "My Contracts",
            onClick = ShowComingSoonToast(context, menuExpanded)
        )
        DriverHamburgerMenuItem(
            title = "Help & Support",
            onClick = remember { CloseMenuAndShowContact(menuExpanded, showContactScreen) }
        )
        DriverHamburgerMenuItem(
            title = "Logout",
            onClick = {
                saveCurrentMapCamera(mapView, lastCameraLat, lastCameraLng, lastCameraZoom, mapCameraPrefs)
                menuExpanded.value = false
                SessionManager.clearSession(context)
                navController.navigate("login", NavigateToHome)
            }
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 7.dp),
            contentAlignment = Alignment.Center
        ) {
            // The version text is written directly into this composable, so it changes only when
            // this string is edited.
            Text(
                text = "v1.5.2",
                color = DriverMuted.copy(alpha = 0.7f),
                fontSize = 9.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
