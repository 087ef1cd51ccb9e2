/*
 * Packages a refresh of the driver home screen into an object that can be built ahead of time and
 * called later as a suspend function. The constructor captures dozens of shared holders: Compose
 * state objects, the trip list, the osmdroid MapView, a Context and a SharedPreferences used for
 * camera data. Invoking it forwards every one of them, unchanged and by name, to
 * refreshEverything, so all real work happens there. The holders are the same objects the screen
 * reads, so any value refreshEverything writes into them is visible to the screen without being
 * returned.
 */
package com.example.dialatripdriver.sceens

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.dialatripdriver.OsrmApi
import com.example.dialatripdriver.TripsApi

// Reloads the whole driver screen state once the permission launcher has returned.
internal class DriverHomeScreenPermissionRefresh(
    private val availableTrips: SnapshotStateList<TripsApi.TripItem>,
    private val context: Context,
    private val driverLocationText: androidx.compose.runtime.MutableState<String>,
    private val driverLat: androidx.compose.runtime.MutableState<Double?>,
    private val driverLng: androidx.compose.runtime.MutableState<Double?>,
    private val mapView: org.osmdroid.views.MapView,
    private val driverLiveMarker: androidx.compose.runtime.MutableState<org.osmdroid.views.overlay.Marker?>,
    private val lastDriverMarkerLat: androidx.compose.runtime.MutableDoubleState,
    private val lastDriverMarkerLng: androidx.compose.runtime.MutableDoubleState,
    private val activeTrip: androidx.compose.runtime.MutableState<TripsApi.TripItem?>,
    private val lastDriverMarkerRotation: androidx.compose.runtime.MutableState<Float?>,
    private val driverMapFollowPausedByUser: androidx.compose.runtime.MutableState<Boolean>,
    private val lastCameraLat: androidx.compose.runtime.MutableDoubleState,
    private val lastCameraLng: androidx.compose.runtime.MutableDoubleState,
    private val lastCameraZoom: androidx.compose.runtime.MutableDoubleState,
    private val mapCameraPrefs: android.content.SharedPreferences,
    private val lastDriverCameraFollowLat: androidx.compose.runtime.MutableDoubleState,
    private val lastDriverCameraFollowLng: androidx.compose.runtime.MutableDoubleState,
    private val lastDriverCameraFollowAtMs: androidx.compose.runtime.MutableState<Long>,
    private val hasInitialCameraPositioned: androidx.compose.runtime.MutableState<Boolean>,
    private val mapCameraMode: androidx.compose.runtime.MutableState<MapCameraMode>,
    private val isSessionHydrating: androidx.compose.runtime.MutableState<Boolean>,
    private val driverVerified: androidx.compose.runtime.MutableState<Boolean?>,
    private val verificationMessage: androidx.compose.runtime.MutableState<String>,
    private val isDriverLocked: androidx.compose.runtime.MutableState<Boolean>,
    private val driverLockAccountStatus: androidx.compose.runtime.MutableState<String>,
    private val driverLockVerificationStatus: androidx.compose.runtime.MutableState<String>,
    private val driverLockMessage: androidx.compose.runtime.MutableState<String>,
    private val previewTrip: androidx.compose.runtime.MutableState<TripsApi.TripItem?>,
    private val backendStatusMessage: androidx.compose.runtime.MutableState<String>,
    private val isActiveTripExpanded: androidx.compose.runtime.MutableState<Boolean>,
    private val hasAutoExpandedPickup: androidx.compose.runtime.MutableState<Boolean>,
    private val hasAutoExpandedDropoff: androidx.compose.runtime.MutableState<Boolean>,
    private val isAutoAdvancingPickup: androidx.compose.runtime.MutableState<Boolean>,
    private val isAutoAdvancingDropoff: androidx.compose.runtime.MutableState<Boolean>,
    private val driverUiStage: androidx.compose.runtime.MutableState<DriverUiStage>,
    private val liveTrackingPushTripId: androidx.compose.runtime.MutableState<String?>,
    private val routeInfoTripId: androidx.compose.runtime.MutableState<String?>,
    private val estimatedDistanceKm: androidx.compose.runtime.MutableDoubleState,
    private val estimatedDurationMin: androidx.compose.runtime.MutableDoubleState,
    private val currentRouteSteps: androidx.compose.runtime.MutableState<List<OsrmApi.RouteStep>>,
    private val passengerBanSafetyAlertTripId: androidx.compose.runtime.MutableState<String?>,
    private val passengerBanSafetyAlertMessage: androidx.compose.runtime.MutableState<String?>,
    private val isDriverActive: androidx.compose.runtime.MutableState<Boolean>,
    private val isRecalculatingActiveRoute: androidx.compose.runtime.MutableState<Boolean>,
    private val lastActiveRouteCalcTripId: androidx.compose.runtime.MutableState<String?>,
    private val lastActiveRouteCalcLat: androidx.compose.runtime.MutableState<Double?>,
    private val lastActiveRouteCalcLng: androidx.compose.runtime.MutableState<Double?>,
    private val lastActiveRouteCalcAtMs: androidx.compose.runtime.MutableState<Long>,
    private val activeRouteCalcToken: androidx.compose.runtime.MutableIntState
) {
    // Because this is a suspend operator, an instance is called like a function, as refresh(), and
    // only from inside a coroutine. It then suspends for as long as refreshEverything does. It
    // reads no state itself. The fields hold the state containers, not their values, so
    // refreshEverything sees what each container holds at call time rather than at construction.
    // Example: if driverLat held null when this object was built and was later set to 12.5, the
    // refresh still receives the container now holding 12.5. Each call runs refreshEverything
    // again with the same containers.
    suspend operator fun invoke() {
        // Every argument is passed by name, matching its field's name. This matters because many
        // parameters share a type. For example, lastCameraLat, lastCameraLng, lastCameraZoom,
        // estimatedDistanceKm and estimatedDurationMin are all MutableDoubleState, and several
        // others are MutableState<Boolean> or MutableState<String?>. A positional call would still
        // compile after two of these were swapped, and it would quietly route, say, the camera
        // zoom into a latitude slot. When refreshEverything gains or loses a parameter, this call
        // and the constructor must change together. An unknown name fails to compile, and a new
        // parameter without a default is reported as missing.
        refreshEverything(
            availableTrips = availableTrips,
            context = context,
            driverLocationText = driverLocationText,
            driverLat = driverLat,
            driverLng = driverLng,
            mapView = mapView,
            driverLiveMarker = driverLiveMarker,
            lastDriverMarkerLat = lastDriverMarkerLat,
            lastDriverMarkerLng = lastDriverMarkerLng,
            activeTrip = activeTrip,
            lastDriverMarkerRotation = lastDriverMarkerRotation,
            driverMapFollowPausedByUser = driverMapFollowPausedByUser,
            lastCameraLat = lastCameraLat,
            lastCameraLng = lastCameraLng,
            lastCameraZoom = lastCameraZoom,
            mapCameraPrefs = mapCameraPrefs,
            lastDriverCameraFollowLat = lastDriverCameraFollowLat,
            lastDriverCameraFollowLng = lastDriverCameraFollowLng,
            lastDriverCameraFollowAtMs = lastDriverCameraFollowAtMs,
            hasInitialCameraPositioned = hasInitialCameraPositioned,
            mapCameraMode = mapCameraMode,
            isSessionHydrating = isSessionHydrating,
            driverVerified = driverVerified,
            verificationMessage = verificationMessage,
            isDriverLocked = isDriverLocked,
            driverLockAccountStatus = driverLockAccountStatus,
            driverLockVerificationStatus = driverLockVerificationStatus,
            driverLockMessage = driverLockMessage,
            previewTrip = previewTrip,
            backendStatusMessage = backendStatusMessage,
            isActiveTripExpanded = isActiveTripExpanded,
            hasAutoExpandedPickup = hasAutoExpandedPickup,
            hasAutoExpandedDropoff = hasAutoExpandedDropoff,
            isAutoAdvancingPickup = isAutoAdvancingPickup,
            isAutoAdvancingDropoff = isAutoAdvancingDropoff,
            driverUiStage = driverUiStage,
            liveTrackingPushTripId = liveTrackingPushTripId,
            routeInfoTripId = routeInfoTripId,
            estimatedDistanceKm = estimatedDistanceKm,
            estimatedDurationMin = estimatedDurationMin,
            currentRouteSteps = currentRouteSteps,
            passengerBanSafetyAlertTripId = passengerBanSafetyAlertTripId,
            passengerBanSafetyAlertMessage = passengerBanSafetyAlertMessage,
            isDriverActive = isDriverActive,
            isRecalculatingActiveRoute = isRecalculatingActiveRoute,
            lastActiveRouteCalcTripId = lastActiveRouteCalcTripId,
            lastActiveRouteCalcLat = lastActiveRouteCalcLat,
            lastActiveRouteCalcLng = lastActiveRouteCalcLng,
            lastActiveRouteCalcAtMs = lastActiveRouteCalcAtMs,
            activeRouteCalcToken = activeRouteCalcToken
        )
    }
}
