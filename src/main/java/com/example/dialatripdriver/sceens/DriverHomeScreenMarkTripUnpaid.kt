/*
 * Marks the driver's current trip as unpaid on the backend, then updates the screen's shared
 * Compose state to match the outcome. Control passes from one status update through TripsApi to
 * one of two branches. On success, the status message is cleared, post-trip safety tracking and
 * the rating dialog are set up for the same trip id, and a full refresh runs. On failure, the
 * error goes to showBackendFailure and no refresh runs. All state lives in holders owned by the
 * caller, and this code only writes into them.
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
 * Suspends during the backend call, so it must be called from a coroutine. The nullable reason is
 * sent as cancellationReason, so a null reason leaves that field to TripsApi. Only the success
 * branch uses most of the state holders, which it passes on to refreshEverything. The scope is
 * used only on the failure path.
 */
internal suspend fun markTripUnpaid(
    currentTrip: TripsApi.TripItem,
    reason: String?,
    isUpdatingTrip: MutableState<Boolean>,
    backendStatusMessage: MutableState<String>,
    liveTrackingPushTripId: MutableState<String?>,
    postTripSafetyTrackingTripId: MutableState<String?>,
    postTripSafetyTrackingUntilMs: MutableState<Long>,
    context: Context,
    ratingTripId: MutableState<String?>,
    showTripRatingDialog: MutableState<Boolean>,
    availableTrips: SnapshotStateList<TripsApi.TripItem>,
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
    // One timestamp serves both completedAt and the fallback dropoffReachedAt. If the trip never
    // recorded a dropoff, both fields carry the identical instant, for example the same ISO string
    // for each.
    val nowIso = nowIsoString()
    // Uses the literal status "unpaid" and keeps an existing dropoffReachedAt instead of
    // overwriting it with now.
    val result = TripsApi.updateTripStatus(
        tripId = currentTrip.id,
        status = "unpaid",
        dropoffReachedAt = currentTrip.dropoffReachedAt ?: nowIso,
        completedAt = nowIso,
        cancellationReason = reason
    )

    // Runs before the branch, so the updating flag is cleared whether the call succeeded or
    // failed. This function never sets the flag to true.
    isUpdatingTrip.value = false

    // Only the success path touches trip, map, session and route state. A failed update leaves all
    // of it as it was.
    if (result.isSuccess) {
        clearBackendStatusMessage(backendStatusMessage)
        // Gets the finished trip's id as latestTripId, along with the live-tracking and post-trip
        // tracking holders. This happens before the refresh runs.
        beginPostTripSafetyTracking(
            liveTrackingPushTripId = liveTrackingPushTripId,
            postTripSafetyTrackingTripId = postTripSafetyTrackingTripId,
            postTripSafetyTrackingUntilMs = postTripSafetyTrackingUntilMs,
            latestTripId = currentTrip.id
        )
        // Points the rating state at this trip id and sets the dialog flag holder. Because this
        // comes before refreshEverything, rating works from currentTrip.id rather than from
        // whatever activeTrip holds after the refresh.
        openDriverRatingForTrip(
            context = context,
            ratingTripId = ratingTripId,
            showTripRatingDialog = showTripRatingDialog,
            tripId = currentTrip.id
        )
        // Runs last and gets nearly every holder, including backendStatusMessage and
        // liveTrackingPushTripId, which the earlier steps have just written. It does not receive
        // currentTrip, reason, scope or the rating and post-trip tracking holders.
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
    } else {
        // Reports a failure only when an exception is attached to the result. The error is passed
        // with the scope, an action label and a fallback message for showBackendFailure to
        // display.
        result.exceptionOrNull()?.let { error ->
            showBackendFailure(
                scope = scope,
                context = context,
                backendStatusMessage = backendStatusMessage,
                actionLabel = "UNPAID action",
                error = error,
                fallbackMessage = "Unable to mark trip as unpaid"
            )
        }
    }
}
