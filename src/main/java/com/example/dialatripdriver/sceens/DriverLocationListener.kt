/*
 * Adapts Android location callbacks to the screen's Compose state. Each fix is passed on to
 * applyDriverLocation, together with every state holder, map reference and preference store
 * captured at construction. The listener keeps no state of its own beyond those references, so the
 * MutableState objects that the composable reads are the same ones written during a fix. A
 * disabled provider only swaps the location text for a prompt.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.example.dialatripdriver.TripsApi
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * The properties appear in the same order as applyDriverLocation's parameters, which are passed
 * positionally below.
 */
class DriverLocationListener internal constructor(
    val driverLocationText: MutableState<String>,
    val driverLat: MutableState<Double?>,
    val driverLng: MutableState<Double?>,
    val mapView: MapView,
    val driverLiveMarker: MutableState<Marker?>,
    val lastDriverMarkerLat: MutableDoubleState,
    val lastDriverMarkerLng: MutableDoubleState,
    val activeTrip: MutableState<TripsApi.TripItem?>,
    val lastDriverMarkerRotation: MutableState<Float?>,
    val context: Context,
    val driverMapFollowPausedByUser: MutableState<Boolean>,
    val lastCameraLat: MutableDoubleState,
    val lastCameraLng: MutableDoubleState,
    val lastCameraZoom: MutableDoubleState,
    val mapCameraPrefs: SharedPreferences,
    val lastDriverCameraFollowLat: MutableDoubleState,
    val lastDriverCameraFollowLng: MutableDoubleState,
    val lastDriverCameraFollowAtMs: MutableState<Long>,
    val hasInitialCameraPositioned: MutableState<Boolean>,
    val mapCameraMode: MutableState<MapCameraMode>,
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // The arguments are positional, so adding or reordering a property must be matched in
        // applyDriverLocation's parameter list; the new Location always goes last.
        applyDriverLocation(
            driverLocationText,
            driverLat,
            driverLng,
            mapView,
            driverLiveMarker,
            lastDriverMarkerLat,
            lastDriverMarkerLng,
            activeTrip,
            lastDriverMarkerRotation,
            context,
            driverMapFollowPausedByUser,
            lastCameraLat,
            lastCameraLng,
            lastCameraZoom,
            mapCameraPrefs,
            lastDriverCameraFollowLat,
            lastDriverCameraFollowLng,
            lastDriverCameraFollowAtMs,
            hasInitialCameraPositioned,
            mapCameraMode,
            location,
        )
    }

    override fun onProviderDisabled(provider: String) {
        // onProviderEnabled does not clear this prompt; it stays until something else writes
        // driverLocationText.
        driverLocationText.value = "Enable GPS"
    }

    override fun onProviderEnabled(provider: String) {
    }

    /**
     * Empty override of the deprecated callback; status changes are ignored.
     */
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
