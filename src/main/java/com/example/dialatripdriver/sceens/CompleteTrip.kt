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
 * Marks the trip completed on the backend, then either starts the post-trip flow or reports the
 * failure. Every piece of screen state is passed in because the success path resets the whole
 * driver screen through refreshEverything.
 */
private suspend fun completeTrip(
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
    scope: CoroutineScope
) {
    // The completion time comes from the device clock when the request is sent. No banned-driver
    // id is sent with a plain completion.
    val result = TripsApi.updateTripStatus(
        tripId = trip.id,
        status = "completed",
        passengerBannedDriverId = null,
        completedAt = nowIsoString()
    )

    // Cleared on both outcomes, before branching, so the updating flag is never left set after the
    // backend call returns.
    isUpdatingTrip.value = false

    if (result.isSuccess) {
        // Cleared before the refresh, so any message refreshEverything writes to the same state is
        // not wiped afterwards.
        clearBackendStatusMessage(backendStatusMessage)
        // Uses the id from the trip argument rather than activeTrip, which the refresh below is
        // given and may replace.
        beginPostTripSafetyTracking(liveTrackingPushTripId, postTripSafetyTrackingTripId, postTripSafetyTrackingUntilMs, trip.id)
        // The rating dialog opens before the refresh so it is tied to this trip's id, not to
        // whatever trip the refresh loads.
        openDriverRatingForTrip(context, ratingTripId, showTripRatingDialog, trip.id)
        refreshEverything(
            availableTrips,
            context,
            driverLocationText,
            driverLat,
            driverLng,
            mapView,
            driverLiveMarker,
            lastDriverMarkerLat,
            lastDriverMarkerLng,
            activeTrip,
            lastDriverMarkerRotation,
            driverMapFollowPausedByUser,
            lastCameraLat,
            lastCameraLng,
            lastCameraZoom,
            mapCameraPrefs,
            lastDriverCameraFollowLat,
            lastDriverCameraFollowLng,
            lastDriverCameraFollowAtMs,
            hasInitialCameraPositioned,
            mapCameraMode,
            isSessionHydrating,
            driverVerified,
            verificationMessage,
            isDriverLocked,
            driverLockAccountStatus,
            driverLockVerificationStatus,
            driverLockMessage,
            previewTrip,
            backendStatusMessage,
            isActiveTripExpanded,
            hasAutoExpandedPickup,
            hasAutoExpandedDropoff,
            isAutoAdvancingPickup,
            isAutoAdvancingDropoff,
            driverUiStage,
            liveTrackingPushTripId,
            routeInfoTripId,
            estimatedDistanceKm,
            estimatedDurationMin,
            currentRouteSteps,
            passengerBanSafetyAlertTripId,
            passengerBanSafetyAlertMessage,
            isDriverActive,
            isRecalculatingActiveRoute,
            lastActiveRouteCalcTripId,
            lastActiveRouteCalcLat,
            lastActiveRouteCalcLng,
            lastActiveRouteCalcAtMs,
            activeRouteCalcToken
        )
    }

    // exceptionOrNull is null on success, so this runs only when the update failed and never
    // together with the branch above.
    result.exceptionOrNull()?.let { error ->
        showBackendFailure(
            scope = scope,
            context = context,
            backendStatusMessage = backendStatusMessage,
            label = "PAID action",
            error = error,
            fallbackMessage = "Unable to complete trip"
        )
    }
}
