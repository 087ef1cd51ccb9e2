/*
 * Sends a driver's offer on an open trip to the backend, then brings the driver screen back in
 * line with the server. The single suspend function submits the offer with the current time and
 * releases the in-progress marker for the trip. On success it records the trip as offered, shows a
 * short notice, and hands nearly all of the screen's Compose state to refreshEverything so trips,
 * map camera, driver status and route data are reloaded together. On failure it shows the error
 * text instead and leaves the rest of that state as it was.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.dialatripdriver.OsrmApi
import com.example.dialatripdriver.TripsApi

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Receives every state holder it forwards so that refreshEverything can update them in place; the
 * caller owns these holders, and apart from what refreshEverything changes, this function writes
 * only isAcceptingTripId and offeredTripIds itself.
 */
internal suspend fun sendTripOffer(
    trip: TripsApi.TripItem,
    driverId: String,
    isAcceptingTripId: MutableState<String?>,
    offeredTripIds: SnapshotStateList<String>,
    context: Context,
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
    backendStatusMessage: MutableState<String>,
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
) {
    // The requestedAt value is read here, once per call, so each send carries its own time of
    // sending.
    val result = TripsApi.submitTripOffer(
        tripId = trip.id,
        driverId = driverId,
        requestedAt = nowIsoString(),
    )

    // Cleared before the outcome is checked so the trip's pending state ends whether the offer
    // succeeded or failed; anything keyed on this id stops treating the trip as in progress.
    isAcceptingTripId.value = null
    if (result.isSuccess) {
        // The contains check keeps the list free of duplicates, so a second successful offer for
        // the same trip id still leaves a single entry.
        if (!offeredTripIds.contains(trip.id)) {
            offeredTripIds.add(trip.id)
        }
        Toast.makeText(context, "Offer sent. Waiting for passenger selection.", Toast.LENGTH_SHORT).show()
        // The refresh runs only after a successful offer. Every argument is passed straight
        // through by name, so adding state to refreshEverything means adding it to this function's
        // parameters and to every caller too.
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
    // Runs only when the result holds an exception; nothing is added to offeredTripIds and no
    // refresh happens, so the offered list and screen data keep their previous values.
    result.exceptionOrNull()?.let { e ->
        isAcceptingTripId.value = null
        // Uses the exception's own message when it has one, else the fixed fallback text, and
        // shows it for the long duration so errors stay up longer than the success notice.
        Toast.makeText(context, e.message ?: "Send offer failed", Toast.LENGTH_LONG).show()
    }
}
