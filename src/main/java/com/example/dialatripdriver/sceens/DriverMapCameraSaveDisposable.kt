/*
 * Effect cleanup that saves the current map camera to the state holders and preferences, then
 * detaches the map view.
 */
package com.example.dialatripdriver.sceens

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableDoubleState
import org.osmdroid.views.MapView

class DriverMapCameraSaveDisposable(
    val mapView: MapView,
    val lastCameraLat: MutableDoubleState,
    val lastCameraLng: MutableDoubleState,
    val lastCameraZoom: MutableDoubleState,
    val mapCameraPrefs: SharedPreferences,
) : DisposableEffectResult {
    override fun dispose() {
        // The camera is saved first, while mapView is still attached; onDetach runs only after the
        // save.
        saveCurrentMapCamera(mapView, lastCameraLat, lastCameraLng, lastCameraZoom, mapCameraPrefs)
        mapView.onDetach()
    }
}
