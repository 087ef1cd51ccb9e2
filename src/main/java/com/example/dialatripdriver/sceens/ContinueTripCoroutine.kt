/*
 * Builds the suspend block behind the Continue Trip buttons but does not run it; the caller
 * launches it. trip and waitingRunning are fixed when the block is built, while
 * driverUiStage.value and isWaitingRunning(trip) are read only when it runs. The block itself
 * changes no state: it picks one of three handlers and forwards the same state holders and scope
 * to it. Arguments are positional and many share a type, so each call has to follow its callee's
 * parameter order. These orders differ from the one CompleteTripAction uses.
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
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * The work behind the Continue Trip buttons, by stage: at a pit stop it ends a running wait, or
 * records the stop without waiting; on the return leg it ends the destination wait when
 * [waitingRunning] and starts the return trip.
 */
internal fun ContinueTripCoroutine(
    waitingRunning: Boolean = false,
    trip: TripsApi.TripItem,
    isUpdatingTrip: MutableState<Boolean>,
    backendStatusMessage: MutableState<String>,
    isActiveTripExpanded: MutableState<Boolean>,
    availableTrips: SnapshotStateList<TripsApi.TripItem>,
    context: Context,
    driverLocationText: MutableState<String>,
    driverLat: MutableState<Double?>,
    driverLng: MutableState<Double?>,
    mapView: MapView?,
    driverLiveMarker: MutableState<Marker?>,
    lastDriverMarkerLat: MutableDoubleState,
    lastDriverMarkerLng: MutableDoubleState,
    activeTrip: MutableState<TripsApi.TripItem?>,
    lastDriverMarkerRotation: MutableState<Float?>,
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
    isSessionHydrating: MutableState<Boolean>,
    driverVerified: MutableState<Boolean?>,
    verificationMessage: MutableState<String>,
    isDriverLocked: MutableState<Boolean>,
    driverLockAccountStatus: MutableState<String>,
    driverLockVerificationStatus: MutableState<String>,
    driverLockMessage: MutableState<String>,
    previewTrip: MutableState<TripsApi.TripItem?>,
    hasAutoExpandedPickup: MutableState<Boolean>,
    hasAutoExpandedDropoff: MutableState<Boolean>,
    isAutoAdvancingPickup: MutableState<Boolean>,
    isAutoAdvancingDropoff: MutableState<Boolean>,
    driverUiStage: MutableState<DriverUiStage>,
    liveTrackingPushTripId: MutableState<String?>,
    routeInfoTripId: MutableState<String?>,
    estimatedDistanceKm: MutableDoubleState,
    estimatedDurationMin: MutableDoubleState,
    currentRouteSteps: MutableState<List<OsrmApi.RouteStep>>,
    passengerBanSafetyAlertTripId: MutableState<String?>,
    passengerBanSafetyAlertMessage: MutableState<String?>,
    isDriverActive: MutableState<Boolean>,
    isRecalculatingActiveRoute: MutableState<Boolean>,
    lastActiveRouteCalcTripId: MutableState<String?>,
    lastActiveRouteCalcLat: MutableState<Double?>,
    lastActiveRouteCalcLng: MutableState<Double?>,
    lastActiveRouteCalcAtMs: MutableState<Long>,
    activeRouteCalcToken: MutableIntState,
    scope: CoroutineScope
): suspend CoroutineScope.() -> Unit = {
    when {
        // This branch must stay ahead of the next one. Both match WAITING_PIT_STOP, and the first
        // true condition wins. When the stage is WAITING_PIT_STOP and isWaitingRunning(trip) is
        // true, this call ends the running wait. If the two branches were swapped, that case would
        // fall into continueFromPitStop and the wait would not be ended here. The waitingRunning
        // parameter plays no part in this choice; only the trip's own state does.
        driverUiStage.value == DriverUiStage.WAITING_PIT_STOP && isWaitingRunning(trip) ->
            endPitStopWaiting(trip, isUpdatingTrip, backendStatusMessage, isActiveTripExpanded,
                availableTrips, context, driverLocationText, driverLat, driverLng, mapView, driverLiveMarker,
                lastDriverMarkerLat, lastDriverMarkerLng, activeTrip, lastDriverMarkerRotation,
                driverMapFollowPausedByUser, lastCameraLat, lastCameraLng, lastCameraZoom, mapCameraPrefs,
                lastDriverCameraFollowLat, lastDriverCameraFollowLng, lastDriverCameraFollowAtMs,
                hasInitialCameraPositioned, mapCameraMode, isSessionHydrating, driverVerified,
                verificationMessage, isDriverLocked, driverLockAccountStatus, driverLockVerificationStatus,
                driverLockMessage, previewTrip, hasAutoExpandedPickup, hasAutoExpandedDropoff,
                isAutoAdvancingPickup, isAutoAdvancingDropoff, driverUiStage, liveTrackingPushTripId,
                routeInfoTripId, estimatedDistanceKm, estimatedDurationMin, currentRouteSteps,
                passengerBanSafetyAlertTripId, passengerBanSafetyAlertMessage, isDriverActive,
                isRecalculatingActiveRoute, lastActiveRouteCalcTripId, lastActiveRouteCalcLat,
                lastActiveRouteCalcLng, lastActiveRouteCalcAtMs, activeRouteCalcToken, scope)
        // Reached only for WAITING_PIT_STOP when isWaitingRunning(trip) is false, so the stop is
        // recorded with no wait to end. Every other stage falls through to continueReturnTrip.
        // That is the only handler that receives waitingRunning, so its argument list begins with
        // that flag, which defaults to false when the caller omits it.
        driverUiStage.value == DriverUiStage.WAITING_PIT_STOP ->
            continueFromPitStop(trip, isUpdatingTrip, backendStatusMessage, isActiveTripExpanded,
                availableTrips, context, driverLocationText, driverLat, driverLng, mapView, driverLiveMarker,
                lastDriverMarkerLat, lastDriverMarkerLng, activeTrip, lastDriverMarkerRotation,
                driverMapFollowPausedByUser, lastCameraLat, lastCameraLng, lastCameraZoom, mapCameraPrefs,
                lastDriverCameraFollowLat, lastDriverCameraFollowLng, lastDriverCameraFollowAtMs,
                hasInitialCameraPositioned, mapCameraMode, isSessionHydrating, driverVerified,
                verificationMessage, isDriverLocked, driverLockAccountStatus, driverLockVerificationStatus,
                driverLockMessage, previewTrip, hasAutoExpandedPickup, hasAutoExpandedDropoff,
                isAutoAdvancingPickup, isAutoAdvancingDropoff, driverUiStage, liveTrackingPushTripId,
                routeInfoTripId, estimatedDistanceKm, estimatedDurationMin, currentRouteSteps,
                passengerBanSafetyAlertTripId, passengerBanSafetyAlertMessage, isDriverActive,
                isRecalculatingActiveRoute, lastActiveRouteCalcTripId, lastActiveRouteCalcLat,
                lastActiveRouteCalcLng, lastActiveRouteCalcAtMs, activeRouteCalcToken, scope)
        else ->
            continueReturnTrip(waitingRunning, trip, isUpdatingTrip, backendStatusMessage,
                isActiveTripExpanded, availableTrips, context, driverLocationText, driverLat, driverLng,
                mapView, driverLiveMarker, lastDriverMarkerLat, lastDriverMarkerLng, activeTrip,
                lastDriverMarkerRotation, driverMapFollowPausedByUser, lastCameraLat, lastCameraLng,
                lastCameraZoom, mapCameraPrefs, lastDriverCameraFollowLat, lastDriverCameraFollowLng,
                lastDriverCameraFollowAtMs, hasInitialCameraPositioned, mapCameraMode, isSessionHydrating,
                driverVerified, verificationMessage, isDriverLocked, driverLockAccountStatus,
                driverLockVerificationStatus, driverLockMessage, previewTrip, hasAutoExpandedPickup,
                hasAutoExpandedDropoff, isAutoAdvancingPickup, isAutoAdvancingDropoff, driverUiStage,
                liveTrackingPushTripId, routeInfoTripId, estimatedDistanceKm, estimatedDurationMin,
                currentRouteSteps, passengerBanSafetyAlertTripId, passengerBanSafetyAlertMessage,
                isDriverActive, isRecalculatingActiveRoute, lastActiveRouteCalcTripId,
                lastActiveRouteCalcLat, lastActiveRouteCalcLng, lastActiveRouteCalcAtMs,
                activeRouteCalcToken, scope)
    }
}
