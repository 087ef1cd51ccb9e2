/*
 * Sends a request to switch Driver Mode on or off to the backend, then brings the screen's Compose
 * state in line with what that call returned. The caller passes in all the state holders. This
 * function writes a few of them and hands most of the rest, unchanged, to refreshEverything when
 * the driver comes online. On success it records the mode, saves it with saveDriverMode and closes
 * the mode dialog. It then either clears the request list and stops the polling service, or starts
 * polling and reloads everything. On failure it leaves the mode state as it was and shows a longer
 * error toast.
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
import com.example.dialatripdriver.notifications.TripPollingService

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * The activating flag is only the requested mode. The mode actually applied comes from the
 * returned Result, so callers should read isDriverActive afterwards rather than assume the request
 * took effect.
 */
private suspend fun updateDriverAvailability(
    activating: Boolean,
    isUpdatingDriverAvailability: MutableState<Boolean>,
    context: Context,
    availableTrips: SnapshotStateList<TripsApi.TripItem>,
    isDriverActive: MutableState<Boolean>,
    showDriverModeDialog: MutableState<Boolean>,
    previewTrip: MutableState<TripsApi.TripItem?>,
    isRequestBrowserExpanded: MutableState<Boolean>,
    driverLocationText: MutableState<String>,
    driverLat: MutableState<Double?>,
    driverLng: MutableState<Double?>,
    mapView: MapView,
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
    isRecalculatingActiveRoute: MutableState<Boolean>,
    lastActiveRouteCalcTripId: MutableState<String?>,
    lastActiveRouteCalcLat: MutableState<Double?>,
    lastActiveRouteCalcLng: MutableState<Double?>,
    lastActiveRouteCalcAtMs: MutableState<Long>,
    activeRouteCalcToken: MutableIntState
) {

    // Suspends until the backend answers. The Result holds either the Boolean mode now in force or
    // the error that stopped the update.
    val result = TripsApi.setDriverAvailability(activating)

    // Cleared before the outcome is checked, so the busy flag drops on both the success and
    // failure paths. Moving it into either branch would leave it stuck at true on the other path.
    isUpdatingDriverAvailability.value = false

    if (result.isSuccess) {
        // getOrThrow cannot throw here because isSuccess was just checked. The returned value, not
        // the activating argument, drives everything below, so asking for true but receiving false
        // takes the offline branch.
        val active = result.getOrThrow()

        isDriverActive.value = active
        // Saved right after the in-memory flag is set, so the stored mode and isDriverActive hold
        // the same value.
        saveDriverMode(context, active)
        showDriverModeDialog.value = false

        // Going offline empties the visible trip list, drops any previewed trip and collapses the
        // request browser, so no old request stays selectable once polling stops.
        if (!active) {
            availableTrips.clear()
            previewTrip.value = null
            isRequestBrowserExpanded.value = false
            TripPollingService.stop(context)
        } else {
            // Polling starts before refreshEverything is called, so the background service is
            // already running while the refresh loads trips, location and session state.
            TripPollingService.start(context)

            // Reload trips, location and session state now that the driver is online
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

        // The message follows the returned mode, so a request to activate that comes back false
        // reports deactivation.
        Toast.makeText(
            context,
            if (active) "Driver Mode activated" else "Driver Mode deactivated",
            Toast.LENGTH_SHORT
        ).show()
    }

    // A Result holds either a value or an exception, so this block runs only when the success
    // block above did not. On this path isDriverActive, the saved mode, the dialog and polling are
    // all left unchanged.
    result.exceptionOrNull()?.let {
        Toast.makeText(
            context,
            "Could not update Driver Mode. Please check your connection and try again.",
            Toast.LENGTH_LONG
        ).show()
    }
}
