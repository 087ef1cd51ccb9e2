/*
 * Starts the return leg of a trip through the backend, first ending any running destination
 * waiting period, then either reloads the driver screen state or reports the failure. The single
 * function holds no state of its own: it works through the Compose state holders it is given. It
 * clears isUpdatingTrip once the backend calls finish, whatever their outcome.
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
 * Most parameters are not read here and are passed unchanged to refreshEverything on success.
 * Scope and context also go to showBackendFailure when a call fails.
 */
internal suspend fun continueReturnTrip(
    waitingRunning: Boolean,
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
    // Captured once and used as the timestamp for the waiting end, or for the return start when no
    // waiting is running.
    val now = nowIsoString()

    // While waiting is running, end it at the destination first, then start the return trip
    val returnResult = if (waitingRunning) {
        // The end_destination action closes the waiting period at the destination, stamped with
        // now.
        val waitingResult = TripsApi.updateWaiting(trip.id, "end_destination", now)
        if (waitingResult.isSuccess) {
            // Takes a fresh timestamp rather than reusing now, so the return start is stamped
            // after the waiting call has returned, not at the earlier moment captured in now.
            TripsApi.startReturnTrip(trip.id, nowIsoString())
        } else {
            // A failed waiting end becomes the overall result, so the return trip is not started.
            // The failure is then reported below under the return-trip label, even though the
            // waiting call is what failed.
            waitingResult
        }
    } else {
        // With no waiting in progress, a single backend call starts the return trip at the
        // captured time.
        TripsApi.startReturnTrip(trip.id, now)
    }

    // Cleared before either branch runs, so the busy flag drops on success and failure alike, and
    // before refreshEverything starts.
    isUpdatingTrip.value = false

    // Whichever call produced returnResult, success leads to a refresh and failure to
    // showBackendFailure. That call uses the label Continue return trip and the fallback text
    // Unable to start return trip.
    returnResult
        .onSuccess {
            // Removes any earlier error text, since the status change went through.
            clearBackendStatusMessage(backendStatusMessage)
            // Collapses the active trip panel before the refresh repopulates state.
            isActiveTripExpanded.value = false
            // Hands every state holder over so the screen can be reloaded after the status change.
            // The arguments are positional, so their order must match refreshEverything's
            // parameter list exactly.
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
        .onFailure { error ->
            showBackendFailure(
                scope,
                context,
                backendStatusMessage,
                "Continue return trip",
                error,
                "Unable to start return trip"
            )
        }
}
