/*
 * These two suspend functions tell the trip backend, through TripsApi.updateWaiting, that a
 * driver's pit stop has ended, and then bring the screen's Compose state up to date. Both take the
 * same long list of state holders and read none of them directly: on success they pass every
 * holder unchanged to refreshEverything, and on failure they hand only the context, scope and
 * status message to showBackendFailure. continueFromPitStop sends a start event and then an end
 * event, while endPitStopWaiting sends only the end event. Each resets isUpdatingTrip to false
 * after its backend work finishes, whatever the outcome, and before any refresh or error display.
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
 * Chains two updateWaiting calls and keeps the first error it sees in failure. Tracing the cases:
 * if start fails, failure holds that error, the end event is skipped and the error is shown. If
 * start succeeds but end fails, failure holds the end error and the start event stays recorded on
 * the backend. If both succeed, failure stays null and the screen is refreshed.
 */
internal suspend fun continueFromPitStop(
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
) {
    // The time is read once, before either request, so a slow first request does not push the
    // second event's timestamp later than the first.
    val nowIso = nowIsoString()

    // The pit stop is opened and closed with the same timestamp; the end event is only sent if the start succeeded.
    var failure = TripsApi.updateWaiting(
        tripId = trip.id,
        action = "start_pit_stop",
        timestamp = nowIso
    ).exceptionOrNull()

    // exceptionOrNull turns each Result into its error or null, so null here means the start event
    // was accepted.
    if (failure == null) {
        // Overwriting failure loses nothing, because it is known to be null at this point.
        // Afterwards it holds either the end event's error or still null.
        failure = TripsApi.updateWaiting(
            tripId = trip.id,
            action = "end_pit_stop",
            timestamp = nowIso
        ).exceptionOrNull()
    }

    // The busy flag is cleared on both outcomes and before refreshEverything or showBackendFailure
    // run. The UI therefore stops showing the trip as updating even while a refresh is still in
    // progress.
    isUpdatingTrip.value = false

    // failure is not reassigned after this point, so exactly one of this block and the failure
    // block below runs.
    if (failure == null) {
        // The old status text is cleared only on success, so a failed attempt still leaves a
        // message for showBackendFailure to replace.
        clearBackendStatusMessage(backendStatusMessage)
        // Collapses the active-trip panel before the refresh, so refreshed trip data is not laid
        // out inside a panel that was opened for the pit stop action.
        isActiveTripExpanded.value = false

        // Every state holder is forwarded by name with the same parameter name. scope is the one
        // holder not passed on, and the context goes to both this call and the failure path. Any
        // new parameter added to refreshEverything must be threaded through both functions in this
        // file.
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

    // Kept as a separate check rather than an else branch. It still cannot overlap the success
    // block, because failure is fixed once the requests end.
    if (failure != null) {
        // The same action label and fallback text are used whether the start or the end event
        // failed, so the driver cannot tell from the message which of the two requests went wrong.
        showBackendFailure(
            scope = scope,
            context = context,
            backendStatusMessage = backendStatusMessage,
            actionLabel = "Continue from pit stop",
            error = failure,
            fallbackMessage = "Unable to continue from pit stop"
        )
    }
}

/**
 * Sends only the end event, with no matching start, and uses one Result instead of a chained
 * failure variable. Apart from that, its reset, refresh and error handling mirror
 * continueFromPitStop step for step.
 */
internal suspend fun endPitStopWaiting(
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
) {

    // Here the timestamp is read inline at request time, because there is no second event to keep
    // aligned with. The full Result is kept so the code below can branch on isSuccess and read
    // exceptionOrNull separately.
    val result = TripsApi.updateWaiting(
        tripId = trip.id,
        action = "end_pit_stop",
        timestamp = nowIsoString()
    )

    // As in continueFromPitStop, this runs for both success and failure, before either follow-up,
    // so the busy flag never stays set after the request returns.
    isUpdatingTrip.value = false

    // A Result is either a success or a failure. isSuccess being true therefore means the
    // exceptionOrNull block at the end of this function does nothing.
    if (result.isSuccess) {
        // The status is cleared before the refresh, so any message refreshEverything writes into
        // backendStatusMessage is not wiped by this call afterwards.
        clearBackendStatusMessage(backendStatusMessage)
        // The panel is collapsed here for the same reason as in continueFromPitStop: the refreshed
        // trip state starts out not expanded.
        isActiveTripExpanded.value = false

        // The argument list is identical to the refresh in continueFromPitStop. Both call sites
        // must change together when refreshEverything's signature changes.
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

    // exceptionOrNull is non-null exactly when the request failed, so this block runs only when
    // the success refresh above was skipped. It uses the same label and fallback wording as
    // continueFromPitStop, so both pit stop paths report failures identically to the driver.
    result.exceptionOrNull()?.let { error ->
        showBackendFailure(
            scope = scope,
            context = context,
            backendStatusMessage = backendStatusMessage,
            actionLabel = "Continue from pit stop",
            error = error,
            fallbackMessage = "Unable to continue from pit stop"
        )
    }
}
