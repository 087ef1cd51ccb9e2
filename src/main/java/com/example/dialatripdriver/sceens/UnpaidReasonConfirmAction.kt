/*
 * Turns a confirm tap in the unpaid-trip dialog into one call to markTripUnpaid. On invoke it
 * reads the active trip and works out the reason string from the selected and custom reason
 * states. Still on the calling thread, it closes the dialog and raises the busy flag. It then
 * launches a coroutine in the given scope that forwards the trip, the reason and every held state
 * object. The reason is read once, at tap time, so later edits to selectedUnpaidReason or
 * customUnpaidReason do not reach a launch that has already started.
 */
package com.example.dialatripdriver.sceens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.dialatripdriver.OsrmApi
import com.example.dialatripdriver.TripsApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Confirm handler for the unpaid-trip dialog, typed as a plain () -> Unit so it can be passed as a
 * click callback. It holds references to the screen's state objects, not snapshots, and hands them
 * all to markTripUnpaid, so that call writes directly into the live screen state.
 */
internal class UnpaidReasonConfirmAction(
    private val scope: CoroutineScope,
    private val activeTrip: MutableState<TripsApi.TripItem?>,
    private val selectedUnpaidReason: MutableState<String>,
    private val customUnpaidReason: MutableState<String>,
    private val showUnpaidDialog: MutableState<Boolean>,
    private val isUpdatingTrip: MutableState<Boolean>,
    private val backendStatusMessage: MutableState<String>,
    private val liveTrackingPushTripId: MutableState<String?>,
    private val postTripSafetyTrackingTripId: MutableState<String?>,
    private val postTripSafetyTrackingUntilMs: MutableState<Long>,
    private val context: Context,
    private val ratingTripId: MutableState<String?>,
    private val showTripRatingDialog: MutableState<Boolean>,
    private val availableTrips: androidx.compose.runtime.snapshots.SnapshotStateList<TripsApi.TripItem>,
    private val driverLocationText: MutableState<String>,
    private val driverLat: MutableState<Double?>,
    private val driverLng: MutableState<Double?>,
    private val mapView: MapView?,
    private val driverLiveMarker: MutableState<Marker?>,
    private val lastDriverMarkerLat: androidx.compose.runtime.MutableDoubleState,
    private val lastDriverMarkerLng: androidx.compose.runtime.MutableDoubleState,
    private val lastDriverMarkerRotation: MutableState<Float?>,
    private val driverMapFollowPausedByUser: MutableState<Boolean>,
    private val lastCameraLat: androidx.compose.runtime.MutableDoubleState,
    private val lastCameraLng: androidx.compose.runtime.MutableDoubleState,
    private val lastCameraZoom: androidx.compose.runtime.MutableDoubleState,
    private val mapCameraPrefs: android.content.SharedPreferences,
    private val lastDriverCameraFollowLat: androidx.compose.runtime.MutableDoubleState,
    private val lastDriverCameraFollowLng: androidx.compose.runtime.MutableDoubleState,
    private val lastDriverCameraFollowAtMs: MutableState<Long>,
    private val hasInitialCameraPositioned: MutableState<Boolean>,
    private val mapCameraMode: MutableState<MapCameraMode>,
    private val isSessionHydrating: MutableState<Boolean>,
    private val driverVerified: MutableState<Boolean?>,
    private val verificationMessage: MutableState<String>,
    private val isDriverLocked: MutableState<Boolean>,
    private val driverLockAccountStatus: MutableState<String>,
    private val driverLockVerificationStatus: MutableState<String>,
    private val driverLockMessage: MutableState<String>,
    private val previewTrip: MutableState<TripsApi.TripItem?>,
    private val isActiveTripExpanded: MutableState<Boolean>,
    private val hasAutoExpandedPickup: MutableState<Boolean>,
    private val hasAutoExpandedDropoff: MutableState<Boolean>,
    private val isAutoAdvancingPickup: MutableState<Boolean>,
    private val isAutoAdvancingDropoff: MutableState<Boolean>,
    private val driverUiStage: MutableState<DriverUiStage>,
    private val routeInfoTripId: MutableState<String?>,
    private val estimatedDistanceKm: androidx.compose.runtime.MutableDoubleState,
    private val estimatedDurationMin: androidx.compose.runtime.MutableDoubleState,
    private val currentRouteSteps: MutableState<List<OsrmApi.RouteStep>>,
    private val passengerBanSafetyAlertTripId: MutableState<String?>,
    private val passengerBanSafetyAlertMessage: MutableState<String?>,
    private val isDriverActive: MutableState<Boolean>,
    private val isRecalculatingActiveRoute: MutableState<Boolean>,
    private val lastActiveRouteCalcTripId: MutableState<String?>,
    private val lastActiveRouteCalcLat: MutableState<Double?>,
    private val lastActiveRouteCalcLng: MutableState<Double?>,
    private val lastActiveRouteCalcAtMs: MutableState<Long>,
    private val activeRouteCalcToken: androidx.compose.runtime.MutableIntState
) : () -> Unit {
    // Returns nothing. Its effect is the state changes made below and inside markTripUnpaid. The
    // steps run in a fixed order: resolve the trip, build the reason, update the dialog and busy
    // flags, then launch. An early exit at the first step therefore leaves the UI exactly as it
    // was.
    override fun invoke() {
        // With no active trip the tap does nothing at all: the dialog stays open, isUpdatingTrip
        // keeps its value and no coroutine starts. The trip is captured here as a plain value. If
        // activeTrip changes before the coroutine runs, markTripUnpaid still receives this trip as
        // currentTrip, while the activeTrip state itself is passed separately.
        val trip = activeTrip.value ?: return
        // A blank custom reason falls back to the plain "Other" label
        val reason = if (selectedUnpaidReason.value == "Other") {
            // For example, with "Other" selected, a custom text of three spaces yields "Other",
            // while " Passenger left " is sent unchanged with its spaces. ifBlank returns the
            // original string whenever it is not blank and never trims it.
            customUnpaidReason.value.ifBlank { "Other" }
        } else {
            // Any other choice is sent as it stands, including a blank one when no reason has been
            // picked.
            selectedUnpaidReason.value
        }
        // The dialog is hidden and the busy flag raised synchronously, before the coroutine runs,
        // so the UI changes on the same tap even if the update is slow. This class never clears
        // isUpdatingTrip; resetting it is left to markTripUnpaid, which receives it below.
        showUnpaidDialog.value = false
        // isUpdatingTrip is not read before it is set, so invoke itself does not stop a second
        // call from launching another coroutine.
        isUpdatingTrip.value = true
        // The Job returned by launch is discarded, so this class neither waits for the update nor
        // cancels it. If the scope is already cancelled, markTripUnpaid does not run. Nothing in
        // this class then resets the busy flag raised above.
        scope.launch {
            // The same scope is passed along, so anything markTripUnpaid launches on it
            // runs in this screen's scope.
            markTripUnpaid(
                currentTrip = trip,
                reason = reason,
                isUpdatingTrip = isUpdatingTrip,
                backendStatusMessage = backendStatusMessage,
                liveTrackingPushTripId = liveTrackingPushTripId,
                postTripSafetyTrackingTripId = postTripSafetyTrackingTripId,
                postTripSafetyTrackingUntilMs = postTripSafetyTrackingUntilMs,
                context = context,
                ratingTripId = ratingTripId,
                showTripRatingDialog = showTripRatingDialog,
                availableTrips = availableTrips,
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
                isActiveTripExpanded = isActiveTripExpanded,
                hasAutoExpandedPickup = hasAutoExpandedPickup,
                hasAutoExpandedDropoff = hasAutoExpandedDropoff,
                isAutoAdvancingPickup = isAutoAdvancingPickup,
                isAutoAdvancingDropoff = isAutoAdvancingDropoff,
                driverUiStage = driverUiStage,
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
                scope = scope
            )
        }
    }
}
