/*
 * Asks the backend to start the return leg of a trip, then brings the driver screen up to date
 * with the result. The function is a suspend call, so it must run inside a coroutine. It receives
 * the screen's Compose state holders and map objects as parameters. On success it clears the
 * status banner, collapses the active-trip panel and hands nearly all of that state to
 * refreshEverything. On failure it reports the error through showBackendFailure, using the given
 * scope and context.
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
 * Most parameters are not used here and are passed straight through to refreshEverything.
 * isUpdatingTrip, scope and trip are the exceptions: they are used only in this function, and trip
 * is read only for its id.
 */
suspend fun startReturnTripAndRefresh(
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
    // Sends the trip id and the current time from nowIsoString. The outcome comes back as a
    // Result, so a backend failure takes the else branch below rather than leaving this function
    // as an exception.
    val result = TripsApi.startReturnTrip(trip.id, nowIsoString())

    // The busy flag is reset once the call returns, before branching. This clears it after a
    // success and after a failure alike.
    isUpdatingTrip.value = false

    if (result.isSuccess) {
        // Clears any message left by an earlier failed attempt before the refresh runs.
        // refreshEverything also receives backendStatusMessage, so it can still set a new message
        // of its own.
        clearBackendStatusMessage(backendStatusMessage)
        // Collapses the active-trip panel, which was likely opened to start the return trip. The
        // refresh may change which trip is shown there.
        isActiveTripExpanded.value = false

        // Reloads trips, driver location, map camera, verification and lock status, and route
        // state in a single pass. This lets the screen pick up the trip's new return-leg state
        // from the backend instead of patching it locally. The call is awaited inside this suspend
        // function.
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
        // A failed Result always carries its exception, so this block runs on every failure. For
        // example, if the backend rejects the request, showBackendFailure receives the label
        // "Continue return trip" and the fallback text "Unable to start return trip", together
        // with the error it may use for the message.
        result.exceptionOrNull()?.let { error ->
            showBackendFailure(
                scope = scope,
                context = context,
                backendStatusMessage = backendStatusMessage,
                actionLabel = "Continue return trip",
                error = error,
                fallbackMessage = "Unable to start return trip"
            )
        }
    }
}
