package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.dialatripdriver.OsrmApi
import com.example.dialatripdriver.TripsApi
import kotlinx.coroutines.launch

/**
 * Tap handler for continuing one trip, usable anywhere a () -> Unit is expected. It holds the
 * screen's state holders rather than their values, so writes made during the update show up on
 * screen. The trip is fixed when the handler is built, so a handler created for one trip always
 * continues that trip.
 */
internal class ContinueTripAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val isUpdatingTrip: MutableState<Boolean>,
    private val trip: TripsApi.TripItem,
    private val backendStatusMessage: MutableState<String>,
    private val isActiveTripExpanded: MutableState<Boolean>,
    private val availableTrips: SnapshotStateList<TripsApi.TripItem>,
    private val context: android.content.Context,
    private val driverLocationText: MutableState<String>,
    private val driverLat: MutableState<Double>,
    private val driverLng: MutableState<Double>,
    private val mapView: org.osmdroid.views.MapView,
    private val driverLiveMarker: MutableState<org.osmdroid.views.overlay.Marker?>,
    private val lastDriverMarkerLat: androidx.compose.runtime.MutableDoubleState,
    private val lastDriverMarkerLng: androidx.compose.runtime.MutableDoubleState,
    private val activeTrip: MutableState<TripsApi.TripItem?>,
    private val lastDriverMarkerRotation: MutableState<Float?>,
    private val driverMapFollowPausedByUser: MutableState<Boolean>,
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
    private val driverVerified: androidx.compose.runtime.MutableState<Boolean>,
    private val verificationMessage: androidx.compose.runtime.MutableState<String>,
    private val isDriverLocked: androidx.compose.runtime.MutableState<Boolean>,
    private val driverLockAccountStatus: androidx.compose.runtime.MutableState<String>,
    private val driverLockVerificationStatus: androidx.compose.runtime.MutableState<String>,
    private val driverLockMessage: androidx.compose.runtime.MutableState<String>,
    private val previewTrip: androidx.compose.runtime.MutableState<TripsApi.TripItem?>,
    private val hasAutoExpandedPickup: androidx.compose.runtime.MutableState<Boolean>,
    private val hasAutoExpandedDropoff: androidx.compose.runtime.MutableState<Boolean>,
    private val isAutoAdvancingPickup: androidx.compose.runtime.MutableState<Boolean>,
    private val isAutoAdvancingDropoff: androidx.compose.runtime.MutableState<Boolean>,
    private val driverUiStage: androidx.compose.runtime.MutableState<DriverUiStage>,
    private val liveTrackingPushTripId: androidx.compose.runtime.MutableState<String>,
    private val routeInfoTripId: MutableState<String>,
    private val estimatedDistanceKm: MutableDoubleState,
    private val estimatedDurationMin: MutableDoubleState,
    private val currentRouteSteps: MutableState<List<OsrmApi.RouteStep>>,
    private val passengerBanSafetyAlertTripId: MutableState<String>,
    private val passengerBanSafetyAlertMessage: MutableState<String>,
    private val isDriverActive: MutableState<Boolean>,
    private val isRecalculatingActiveRoute: MutableState<Boolean>,
    private val lastActiveRouteCalcTripId: MutableState<String>,
    private val lastActiveRouteCalcLat: MutableState<Double>,
    private val lastActiveRouteCalcLng: MutableState<Double>,
    private val lastActiveRouteCalcAtMs: MutableState<Long>,
    private val activeRouteCalcToken: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Ignore taps while a trip update is already in flight
        if (isUpdatingTrip.value) return
        // The flag is raised here, before launching, not inside the coroutine. A second tap that
        // arrives before the coroutine first runs is then still rejected. This class never lowers
        // the flag. ContinueTripCoroutine gets the same state object and must reset it on every
        // exit path, including failures, or every later tap is ignored.
        isUpdatingTrip.value = true

        // Every state holder is passed through unchanged, so the coroutine updates the same
        // objects the UI reads. The scope is passed too, so follow-up work the coroutine starts
        // lives and is cancelled with this one.
        scope.launch(block = ContinueTripCoroutine(
            trip = trip,
            isUpdatingTrip = isUpdatingTrip,
            backendStatusMessage = backendStatusMessage,
            isActiveTripExpanded = isActiveTripExpanded,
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
            activeRouteCalcToken = activeRouteCalcToken,
            scope = scope
        ))
    }
}
