/*
 * Turns a driver's tap into a background job. Each action class is a no-argument function that
 * checks and raises the shared isUpdatingTrip flag, then launches a ContinueTripCoroutine in the
 * given CoroutineScope. The classes add no logic beyond that guard. They carry the trip plus many
 * Compose state holders, map objects and preferences, and pass those same references on to the
 * coroutine, so anything it writes lands in the caller's state. ContinueReturnTripAction also
 * carries a waitingRunning flag, passes it by position as the coroutine's first argument, and
 * exposes its properties publicly.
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
 * Holds references, not copies. The MutableState, MutableDoubleState, MutableIntState and
 * SnapshotStateList objects are shared with whoever built the action, so a write through any of
 * them updates the same state the UI reads. trip is a plain TripItem fixed at construction, so
 * continuing a different trip needs a new action. mapView may be null and is passed on as it is.
 */
internal class ContinueTripAction(
    private val scope: CoroutineScope,
    private val isUpdatingTrip: MutableState<Boolean>,
    private val trip: TripsApi.TripItem,
    private val backendStatusMessage: MutableState<String>,
    private val isActiveTripExpanded: MutableState<Boolean>,
    private val availableTrips: SnapshotStateList<TripsApi.TripItem>,
    private val context: Context,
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
    private val hasAutoExpandedPickup: MutableState<Boolean>,
    private val hasAutoExpandedDropoff: MutableState<Boolean>,
    private val isAutoAdvancingPickup: MutableState<Boolean>,
    private val isAutoAdvancingDropoff: MutableState<Boolean>,
    private val driverUiStage: MutableState<DriverUiStage>,
    private val liveTrackingPushTripId: MutableState<String?>,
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

    // Everything up to the launch runs synchronously on the caller's thread, so the flag is
    // checked and written before invoke returns. A second tap after that sees true and returns
    // without launching, even if the first coroutine has not started yet. Nothing in this class
    // sets the flag back to false. The same holder goes into the coroutine, and until something
    // clears it, every later invoke does nothing.
    override fun invoke() {
        // Guard against double-click / concurrent requests
        if (isUpdatingTrip.value) return
        
        // Set loading state immediately
        isUpdatingTrip.value = true

        // launch takes the coroutine object as its block, so ContinueTripCoroutine has to be
        // usable as a suspending CoroutineScope extension function. Named arguments keep the long
        // mapping explicit, and no waitingRunning is passed here. The scope is also passed in, so
        // the block holds it alongside its own receiver scope. Cancelling that scope cancels the
        // launched job.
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

/**
 * Mirrors ContinueTripAction field for field, plus waitingRunning. waitingRunning is a plain
 * Boolean captured once at construction, so later changes in the caller are not seen; a different
 * value needs a new action. The properties are public vals rather than private, so callers can
 * read back what an action was built with.
 */
internal class ContinueReturnTripAction(
    val scope: CoroutineScope,
    val isUpdatingTrip: MutableState<Boolean>,
    val waitingRunning: Boolean,
    val trip: TripsApi.TripItem,
    val backendStatusMessage: MutableState<String>,
    val isActiveTripExpanded: MutableState<Boolean>,
    val availableTrips: SnapshotStateList<TripsApi.TripItem>,
    val context: Context,
    val driverLocationText: MutableState<String>,
    val driverLat: MutableState<Double?>,
    val driverLng: MutableState<Double?>,
    val mapView: MapView?,
    val driverLiveMarker: MutableState<Marker?>,
    val lastDriverMarkerLat: MutableDoubleState,
    val lastDriverMarkerLng: MutableDoubleState,
    val activeTrip: MutableState<TripsApi.TripItem?>,
    val lastDriverMarkerRotation: MutableState<Float?>,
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
    val isSessionHydrating: MutableState<Boolean>,
    val driverVerified: MutableState<Boolean?>,
    val verificationMessage: MutableState<String>,
    val isDriverLocked: MutableState<Boolean>,
    val driverLockAccountStatus: MutableState<String>,
    val driverLockVerificationStatus: MutableState<String>,
    val driverLockMessage: MutableState<String>,
    val previewTrip: MutableState<TripsApi.TripItem?>,
    val hasAutoExpandedPickup: MutableState<Boolean>,
    val hasAutoExpandedDropoff: MutableState<Boolean>,
    val isAutoAdvancingPickup: MutableState<Boolean>,
    val isAutoAdvancingDropoff: MutableState<Boolean>,
    val driverUiStage: MutableState<DriverUiStage>,
    val liveTrackingPushTripId: MutableState<String?>,
    val routeInfoTripId: MutableState<String?>,
    val estimatedDistanceKm: MutableDoubleState,
    val estimatedDurationMin: MutableDoubleState,
    val currentRouteSteps: MutableState<List<OsrmApi.RouteStep>>,
    val passengerBanSafetyAlertTripId: MutableState<String?>,
    val passengerBanSafetyAlertMessage: MutableState<String?>,
    val isDriverActive: MutableState<Boolean>,
    val isRecalculatingActiveRoute: MutableState<Boolean>,
    val lastActiveRouteCalcTripId: MutableState<String?>,
    val lastActiveRouteCalcLat: MutableState<Double?>,
    val lastActiveRouteCalcLng: MutableState<Double?>,
    val lastActiveRouteCalcAtMs: MutableState<Long>,
    val activeRouteCalcToken: MutableIntState,
) : () -> Unit {
    // Same guard as ContinueTripAction.invoke. Both classes use whatever isUpdatingTrip holder
    // they are given, so if a caller hands the same holder to both, a tap on either blocks the
    // other until the flag is cleared.
    override fun invoke() {
        // Ignore taps while a trip update is already in flight
        if (isUpdatingTrip.value) return
        // Raised before launching, not inside the coroutine, so no tap can slip past the check
        // between the launch call and the coroutine's first run.
        isUpdatingTrip.value = true

        // Arguments are positional, with waitingRunning first and scope last, and they bind by
        // order alone. Reordering or inserting constructor parameters with compatible types would
        // silently pair the wrong holders. For example, swapping lastCameraLat and lastCameraLng,
        // both MutableDoubleState, would still compile.
        scope.launch(
            block = ContinueTripCoroutine(
                waitingRunning, trip, isUpdatingTrip, backendStatusMessage, isActiveTripExpanded,
                availableTrips, context, driverLocationText, driverLat, driverLng, mapView,
                driverLiveMarker, lastDriverMarkerLat, lastDriverMarkerLng, activeTrip,
                lastDriverMarkerRotation, driverMapFollowPausedByUser, lastCameraLat,
                lastCameraLng, lastCameraZoom, mapCameraPrefs, lastDriverCameraFollowLat,
                lastDriverCameraFollowLng, lastDriverCameraFollowAtMs, hasInitialCameraPositioned,
                mapCameraMode, isSessionHydrating, driverVerified, verificationMessage,
                isDriverLocked, driverLockAccountStatus, driverLockVerificationStatus,
                driverLockMessage, previewTrip, hasAutoExpandedPickup,
                hasAutoExpandedDropoff, isAutoAdvancingPickup, isAutoAdvancingDropoff,
                driverUiStage, liveTrackingPushTripId, routeInfoTripId, estimatedDistanceKm,
                estimatedDurationMin, currentRouteSteps, passengerBanSafetyAlertTripId,
                passengerBanSafetyAlertMessage, isDriverActive, isRecalculatingActiveRoute,
                lastActiveRouteCalcTripId, lastActiveRouteCalcLat, lastActiveRouteCalcLng,
                lastActiveRouteCalcAtMs, activeRouteCalcToken, scope
            )
        )
    }
}
