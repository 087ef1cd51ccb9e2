/*
 * Keeps the osmdroid map, the driver's live marker and the saved camera in step with the driver's
 * position. Each position goes through applyDriverLocation, which stores it, moves a single reused
 * marker, and recentres the camera on the first position or while following. Every recentre is
 * persisted by saveCurrentMapCamera, both to state and to SharedPreferences. When state holds no
 * position, getBestLastKnownLocation supplies a cached one, and syncDriverMapStateWithDb uses it
 * to report availability and to give the camera a first centre.
 */
package com.example.dialatripdriver.sceens

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.example.dialatripdriver.TripsApi
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * The home screen reads these keys back with Float.NaN as the missing value. Values pass through
 * Float, so a latitude of 12.3456789 comes back as about 12.345679.
 */
internal const val PREF_MAP_CAMERA_LAT = "map_camera_lat"
internal const val PREF_MAP_CAMERA_LNG = "map_camera_lng"
internal const val PREF_MAP_CAMERA_ZOOM = "map_camera_zoom"

/** Keeps the map's centre and zoom in state and prefs, so the camera comes back where it was. */
internal fun saveCurrentMapCamera(
    mapView: MapView?,
    lastCameraLat: MutableDoubleState,
    lastCameraLng: MutableDoubleState,
    lastCameraZoom: MutableDoubleState,
    mapCameraPrefs: SharedPreferences
) {
    // With no map yet, neither the state holders nor the preferences change.
    val map = mapView ?: return
    val center = map.mapCenter
    lastCameraLat.doubleValue = center.latitude
    lastCameraLng.doubleValue = center.longitude
    lastCameraZoom.doubleValue = map.zoomLevelDouble
    // The state holders are already set when this asynchronous apply() is queued, so readers see
    // the new camera at once.
    mapCameraPrefs.edit()
        .putFloat(PREF_MAP_CAMERA_LAT, center.latitude.toFloat())
        .putFloat(PREF_MAP_CAMERA_LNG, center.longitude.toFloat())
        .putFloat(PREF_MAP_CAMERA_ZOOM, map.zoomLevelDouble.toFloat())
        .apply()
}

/**
 * Moves the driver's live marker to a new fix and, in FOLLOW mode unless the driver has panned
 * the map, brings the camera along. The first fix always positions the camera.
 */
internal fun applyDriverLocation(
    driverLocationText: MutableState<String>,
    driverLat: MutableState<Double?>,
    driverLng: MutableState<Double?>,
    mapView: MapView?,
    driverLiveMarker: MutableState<Marker?>,
    lastDriverMarkerLat: MutableDoubleState,
    lastDriverMarkerLng: MutableDoubleState,
    activeTrip: MutableState<TripsApi.TripItem?>,
    lastDriverMarkerRotation: MutableState<Float?>,
    context: Context,
    driverMapFollowPausedByUser: MutableState<Boolean>,
    lastCameraLat: MutableDoubleState,
    lastCameraLng: MutableDoubleState,
    lastCameraZoom: MutableDoubleState,
    mapCameraPrefs: SharedPreferences,
    lastDriverCameraFollowLat: MutableDoubleState,
    lastDriverCameraFollowLng: MutableDoubleState,
    lastDriverCameraFollowAtMs: MutableState<Long>,
    hasInitialCameraPositioned: MutableState<Boolean>,
    mapCameraMode: MutableState<MapCameraMode>,
    location: Location
) {
    // Coordinates and text are stored before the map check, so they are updated even while no
    // MapView exists. Locale.US keeps a dot as the separator: 12.345678 is shown as "12.34568".
    val point = GeoPoint(location.latitude, location.longitude)
    driverLat.value = location.latitude
    driverLng.value = location.longitude
    driverLocationText.value = String.format(Locale.US, "%.5f, %.5f", location.latitude, location.longitude)
    if (mapView == null) return

    // The marker is built once, on the first position that arrives with a map, and kept in
    // driverLiveMarker. Later positions move the same overlay instead of adding another one. Its
    // title is set only here.
    val marker = driverLiveMarker.value ?: Marker(mapView).also {
        it.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        it.title = if (activeTrip.value != null) "You (on trip)" else "You"
        mapView.overlays.add(it)
        driverLiveMarker.value = it
    }
    marker.position = point
    // A position without a bearing leaves the marker's rotation and lastDriverMarkerRotation
    // unchanged.
    if (location.hasBearing()) {
        marker.rotation = location.bearing
        lastDriverMarkerRotation.value = location.bearing
    }
    lastDriverMarkerLat.doubleValue = location.latitude
    lastDriverMarkerLng.doubleValue = location.longitude

    // For example, FOLLOW mode with no pan gives follow = true. After a pan, or in any other mode,
    // the camera moves only if it has never been positioned.
    val follow = mapCameraMode.value == MapCameraMode.FOLLOW && !driverMapFollowPausedByUser.value
    if (!hasInitialCameraPositioned.value || follow) {
        // Zoom 16 is set only on that first positioning, and only when no zoom was restored from
        // preferences, so a saved zoom is kept.
        if (!hasInitialCameraPositioned.value && lastCameraZoom.doubleValue.isNaN()) mapView.controller.setZoom(16.0)
        mapView.controller.setCenter(point)
        lastDriverCameraFollowLat.doubleValue = location.latitude
        lastDriverCameraFollowLng.doubleValue = location.longitude
        lastDriverCameraFollowAtMs.value = System.currentTimeMillis()
        hasInitialCameraPositioned.value = true
        // Each recentre is persisted, so the next start opens at the last followed position.
        saveCurrentMapCamera(mapView, lastCameraLat, lastCameraLng, lastCameraZoom, mapCameraPrefs)
    }
    // Redraws even when the camera stayed put, because the marker itself may have moved or turned.
    mapView.invalidate()
}

/** The newest fix any provider holds, or null without a location permission or fix. */
@SuppressLint("MissingPermission")
internal fun getBestLastKnownLocation(context: Context): Location? {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    // getProviders(true) lists only enabled providers. A provider that throws SecurityException
    // counts as having no position. The newest one by time wins: a GPS reading at 1000 loses to a
    // network reading at 2000. If there are none, the result is null.
    return manager.getProviders(true).mapNotNull { provider ->
        try {
            manager.getLastKnownLocation(provider)
        } catch (_: SecurityException) {
            null
        }
    }.maxByOrNull { it.time }
}

/**
 * Brings the backend's copy of the driver's map state in line with the screen: the driver's
 * position, when known, is pushed as the availability location, and the camera gets its first
 * position there, or at [defaultGeoPoint].
 */
internal fun syncDriverMapStateWithDb(
    scope: CoroutineScope,
    context: Context,
    mapView: MapView,
    hasInitialCameraPositioned: Boolean,
    defaultGeoPoint: GeoPoint,
    driverVerified: Boolean?,
    verificationMessage: String,
    activeTrip: TripsApi.TripItem?,
    driverLat: Double?,
    driverLng: Double?,
    driverLocationText: String,
    driverAvailability: String
) {
    // The work runs in the given scope, so the caller does not wait for the lookup or the network
    // call.
    scope.launch {
        // The cached lookup happens only when state is missing a coordinate.
        val lastKnown = if (driverLat == null || driverLng == null) getBestLastKnownLocation(context) else null
        val lat = driverLat ?: lastKnown?.latitude
        val lng = driverLng ?: lastKnown?.longitude
        // The position reaches the backend only while availability is STATUS_AVAILABLE, stamped
        // with nowIsoString().
        if (lat != null && lng != null && driverAvailability == DriverAvailabilityApi.STATUS_AVAILABLE) {
            TripsApi.updateDriverAvailabilityLocation(lat, lng, nowIsoString())
        }
        // This uses the flag as it was when the function was called. A camera already placed by a
        // live position is left alone.
        if (!hasInitialCameraPositioned) {
            mapView.controller.setCenter(if (lat != null && lng != null) GeoPoint(lat, lng) else defaultGeoPoint)
            mapView.invalidate()
        }
    }
}
