/*
 * Marks a trip as completed on the backend, then updates the driver screen's shared Compose state
 * depending on the outcome. The call to TripsApi.updateTripStatus is the only request made here,
 * and its Result decides which path runs. On success, a chain of helpers runs: the status message
 * is cleared, post-trip safety tracking starts, the rating dialog opens and a full refresh runs.
 * On failure, a single reporter runs instead. The caller owns every state holder and passes it in,
 * so every change made here, and by these helpers, lands in those same objects. The updating flag
 * is cleared before either path, so the screen leaves that state whichever way the request ends.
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
 * Only trip.id is read from the trip. Most of the long parameter list is forwarded unchanged to
 * refreshEverything, so giving that refresh another piece of state means adding a matching
 * parameter here as well. scope is used only when the request fails.
 */
internal suspend fun completeTrip(
    trip: TripsApi.TripItem,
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
    scope: CoroutineScope,
) {
    // The request combines the status string, a timestamp from nowIsoString and a null
    // cancellation reason. The call suspends until it returns a Result, whose success or failure
    // picks the branch below.
    val result = TripsApi.updateTripStatus(
        tripId = trip.id,
        status = "completed",
        completedAt = nowIsoString(),
        cancellationReason = null,
    )

    // This is reset before the outcome is checked, so both branches see the flag as off. If the
    // reset were moved into one branch, the screen would stay marked as updating whenever the
    // other branch ran.
    isUpdatingTrip.value = false

    // onSuccess returns the same Result, which is what lets onFailure chain onto it, so exactly
    // one of the two lambdas runs for a given result. On failure, only showBackendFailure runs,
    // with its fixed label and fallback text, and none of the success steps happen.
    result
        .onSuccess {
            // This runs first so that an earlier failure message is not left on screen during the
            // completed-trip steps that follow.
            clearBackendStatusMessage(backendStatusMessage)

            // Keep tracking the completed trip for post-trip safety alerts.
            beginPostTripSafetyTracking(
                liveTrackingPushTripId = liveTrackingPushTripId,
                postTripSafetyTrackingTripId = postTripSafetyTrackingTripId,
                postTripSafetyTrackingUntilMs = postTripSafetyTrackingUntilMs,
                latestTripId = trip.id,
            )

            // Open the rating flow once the backend confirms that the trip is completed.
            openDriverRatingForTrip(
                context = context,
                ratingTripId = ratingTripId,
                showTripRatingDialog = showTripRatingDialog,
                tripId = trip.id,
            )

            // This runs after the tracking and rating steps and receives the same
            // liveTrackingPushTripId and backendStatusMessage holders they may have just written,
            // so it sees those values when it runs. Because it sits inside onSuccess, a failed
            // completion leaves the active trip, map camera and route state exactly as they were.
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
                activeRouteCalcToken = activeRouteCalcToken,
            )
        }
        .onFailure { error ->
            showBackendFailure(
                scope = scope,
                context = context,
                backendStatusMessage = backendStatusMessage,
                actionLabel = "PAID action",
                error = error,
                fallbackMessage = "Unable to complete trip",
            )
        }
}
