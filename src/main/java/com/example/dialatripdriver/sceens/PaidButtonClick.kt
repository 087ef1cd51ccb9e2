/*
 * Handles a tap on the PAID button by closing a busy flag, then launching one coroutine in the
 * given scope that calls completeTrip. The handler holds the trip plus every piece of trip, map,
 * camera, route, verification and dialog state that completeTrip needs. The same isUpdatingTrip
 * state acts as a lock here and is passed on to completeTrip, so whatever shares that flag sees
 * the update as running from the tap onward. Nothing in this handler sets the flag back to false.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.dialatripdriver.OsrmApi
import com.example.dialatripdriver.TripsApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Click handler for the PAID button. It blocks repeat taps, then hands every piece of screen state
 * it holds to completeTrip. Because it is a () -> Unit, it can be passed directly where a
 * click callback is expected.
 */
private class PaidButtonClick(
    private val scope: CoroutineScope,
    private val isUpdatingTrip: MutableState<Boolean>,
    private val trip: TripsApi.TripItem,
    private val backendStatusMessage: MutableState<String>,
    private val liveTrackingPushTripId: MutableState<String?>,
    private val postTripSafetyTrackingTripId: MutableState<String?>,
    private val postTripSafetyTrackingUntilMs: MutableState<Long>,
    private val context: Context,
    private val ratingTripId: MutableState<String?>,
    private val showTripRatingDialog: MutableState<Boolean>,
    private val availableTrips: SnapshotStateList<TripsApi.TripItem>,
    private val driverLocationText: MutableState<String>,
    private val driverLat: MutableState<Double?>,
    private val driverLng: MutableState<Double?>,
    private val mapView: MapView?,
    private val driverLiveMarker: MutableState<Marker?>,
    private val lastDriverMarkerLat: MutableDoubleState,
    private val lastDriverMarkerLng: MutableDoubleState,
    private val activeTrip: MutableState<TripsApi.TripItem?>,
    private val lastDriverMarkerRotation: MutableState<Float?>,
    private val driverMapFollowPausedByUser: MutableState<Boolean>,
    private val lastCameraLat: MutableDoubleState,
    private val lastCameraLng: MutableDoubleState,
    private val lastCameraZoom: MutableDoubleState,
    private val mapCameraPrefs: SharedPreferences,
    private val lastDriverCameraFollowLat: MutableDoubleState,
    private val lastDriverCameraFollowLng: MutableDoubleState,
    private val lastDriverCameraFollowAtMs: MutableState<Long>,
    private val hasInitialCameraPositioned: MutableState<Boolean>,
    private val mapCameraMode: MutableState<MapCameraMode>,
    private val isSessionHydrating: MutableState<Boolean>,
    private val driverVerified: MutableState<Boolean?>,
    private val verificationMessage: MutableState<String>,
    private val isDriverLocked: MutableState<Boolean>,
    private val driverLockAccountStatus: MutableState<String>,
    private val driverLockVerificationStatus: MutableState<String>,
    private val driverLockMessage: MutableState<String>,
    private val previewTrip: MutableState<TripsApi.TripItem?>,
    private val isActiveTripExpanded: MutableState<Boolean>,
    private val hasAutoExpandedPickup: MutableState<Boolean>,
    private val hasAutoExpandedDropoff: MutableState<Boolean>,
    private val isAutoAdvancingPickup: MutableState<Boolean>,
    private val isAutoAdvancingDropoff: MutableState<Boolean>,
    private val driverUiStage: MutableState<DriverUiStage>,
    private val routeInfoTripId: MutableState<String?>,
    private val estimatedDistanceKm: MutableDoubleState,
    private val estimatedDurationMin: MutableDoubleState,
    private val currentRouteSteps: MutableState<List<OsrmApi.RouteStep>>,
    private val passengerBanSafetyAlertTripId: MutableState<String?>,
    private val passengerBanSafetyAlertMessage: MutableState<String?>,
    private val isDriverActive: MutableState<Boolean>,
    private val isRecalculatingActiveRoute: MutableState<Boolean>,
    private val lastActiveRouteCalcTripId: MutableState<String?>,
    private val lastActiveRouteCalcLat: MutableState<Double?>,
    private val lastActiveRouteCalcLng: MutableState<Double?>,
    private val lastActiveRouteCalcAtMs: MutableState<Long>,
    private val activeRouteCalcToken: MutableIntState,
) : () -> Unit {
    // Runs in the tap callback. The busy check and the flag write both happen before launch, with
    // no suspension between them, so a second tap sees the flag as true even if the coroutine has
    // not started yet.
    override fun invoke() {
        // Ignore taps while a trip update is already running
        if (isUpdatingTrip.value) return
        // Setting the flag before launch closes the guard at once. Any composable reading this
        // same state, such as PaidButtonLabel, can show the busy text on its next recomposition.
        // If this write moved inside the coroutine, a quick double tap could start two
        // completeTrip calls for the same trip.
        isUpdatingTrip.value = true
        // The callback returns at once and the work runs in the supplied scope. If that scope is
        // cancelled, the launched completeTrip call is cancelled with it, and the busy flag stays
        // at whatever value it had at that point.
        scope.launch {
            // Every argument is passed by name, so the order of the fields does not have to match
            // completeTrip's parameter order. The trip passed in is the one captured when this
            // handler was built, not the current value of activeTrip. If activeTrip changes before
            // the tap, the handler still completes the captured trip. A nullable mapView is
            // forwarded as it is. A new parameter on completeTrip needs a matching constructor
            // field and argument here.
            completeTrip(
                trip = trip,
                isUpdatingTrip = isUpdatingTrip,
                backendStatusMessage = backendStatusMessage,
                liveTrackingPushTripId = liveTrackingPushTripId,
                postTripSafetyTrackingTripId = postTripSafetyTrackingTripId,
                postTripSafetyTrackingUntilMs = postTripSafetyTrackingUntilMs,
                context = context,
                ratingTripId = ratingTripId,
                showTripRatingDialog = showTripRatingDialog,
                availableTrips = availableTrips,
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
                isActiveTripExpanded = isActiveTripExpanded,
                hasAutoExpandedPickup = hasAutoExpandedPickup,
                hasAutoExpandedDropoff = hasAutoExpandedDropoff,
                isAutoAdvancingPickup = isAutoAdvancingPickup,
                isAutoAdvancingDropoff = isAutoAdvancingDropoff,
                driverUiStage = driverUiStage,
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
                scope = scope,
            )
        }
    }
}
