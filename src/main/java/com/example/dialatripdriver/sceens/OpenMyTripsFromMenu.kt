/*
 * Menu action leading to the trips list: it saves the current map camera first, closes the menu,
 * then navigates to the my_trips route.
 */
package com.example.dialatripdriver.sceens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import org.osmdroid.views.MapView

internal class OpenMyTripsFromMenu(
    private val navController: NavController,
    private val mapView: MapView?,
    private val lastCameraLat: MutableDoubleState,
    private val lastCameraLng: MutableDoubleState,
    private val lastCameraZoom: MutableDoubleState,
    private val mapCameraPrefs: SharedPreferences,
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Runs before navigate so the camera is captured from this screen's map view before the
        // route changes; a null mapView is passed through unchanged.
        saveCurrentMapCamera(mapView, lastCameraLat, lastCameraLng, lastCameraZoom, mapCameraPrefs)
        menuExpanded.value = false
        navController.navigate("my_trips")
    }
}
