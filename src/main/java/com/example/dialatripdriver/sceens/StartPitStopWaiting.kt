/*
 * Sends one "start_pit_stop" waiting update for a trip to the backend, then acts on the returned
 * Result. Nearly every parameter is caller-owned Compose state, a map object or preferences, and
 * is handed unchanged to refreshEverything so a successful update can refresh the whole screen's
 * state in a single call. The trip is read only for its id, and scope is used only when reporting
 * a failure. The caller's busy flag is lowered once the request returns, before either outcome is
 * handled.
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
 * Starts pit-stop waiting for the trip, then refreshes the screen state on success
 * or reports the backend failure.
 */
suspend fun startPitStopWaiting(
    trip: TripsApi.TripItem,
    isUpdatingTrip: MutableState<Boolean>,
    backendStatusMessage: MutableState<String>,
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
    isActiveTripExpanded: MutableState<Boolean>,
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
) {
    // The call suspends until the backend answers and returns a Kotlin Result, so a failed request
    // comes back as a value rather than being thrown here. The timestamp is taken on the device
    // when the call is made, so it reflects the phone's clock, not the server's.
    val updateResult = TripsApi.updateWaiting(
        tripId = trip.id,
        action = "start_pit_stop",
        timestamp = nowIsoString()
    )

    // This is cleared before any branch and whatever the outcome, so the busy flag drops on
    // success and on failure alike. Moving it into one branch would leave it set after the other
    // outcome.
    isUpdatingTrip.value = false

    // onSuccess runs its block only for a successful Result. Because it is inline, the block runs
    // inside this suspend function. exceptionOrNull is non-null only for a failed Result, so
    // exactly one of the two branches below runs.
    updateResult.onSuccess {
        // The old status message is cleared before the refresh rather than after.
        // refreshEverything also receives backendStatusMessage, so any message it writes there is
        // not wiped by this clear.
        clearBackendStatusMessage(backendStatusMessage)

        // Each argument is forwarded under its own name, so a new piece of screen state must be
        // added both to this function's parameters and to this call. scope, trip and
        // isUpdatingTrip are the only parameters not passed on here.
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

    // On failure the error goes to showBackendFailure together with the action label and a
    // fallback message. The fallback message is presumably meant for errors that carry no usable
    // text of their own. Trip state is not refreshed on this path, so the screen keeps what it
    // showed before the request.
    updateResult.exceptionOrNull()?.let { error ->
        showBackendFailure(
            scope = scope,
            context = context,
            backendStatusMessage = backendStatusMessage,
            actionLabel = "Start pit stop waiting",
            error = error,
            fallbackMessage = "Unable to start pit stop waiting"
        )
    }
}
