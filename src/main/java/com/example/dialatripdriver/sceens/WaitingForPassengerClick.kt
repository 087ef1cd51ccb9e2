/*
 * Handles one button press on the driver's trip screen, and what it does depends on the driver
 * stage at the time of the press. The handler object holds the trip and the screen's state
 * holders. When invoked, it either starts the trip by launching startTripInTransit on the given
 * coroutine scope, or it opens the cancel-trip dialog with a preset reason. Every state holder is
 * passed to the suspend call unchanged, so the callee reads and writes the same holders the UI
 * observes. The isUpdatingTrip flag is shared between presses and blocks a second launch while it
 * is true.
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
import kotlinx.coroutines.launch
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Bundles the trip and every state holder the start-trip call needs, so the click can be passed
 * around as a plain function value. Because this is a data class, two instances built from the
 * same trip and the same holder objects compare equal.
 */
internal data class WaitingForPassengerClick(
    val scope: CoroutineScope,
    val driverUiStage: MutableState<DriverUiStage>,
    val isUpdatingTrip: MutableState<Boolean>,
    val trip: TripsApi.TripItem,
    val backendStatusMessage: MutableState<String>,
    val isActiveTripExpanded: MutableState<Boolean>,
    val hasAutoExpandedPickup: MutableState<Boolean>,
    val availableTrips: SnapshotStateList<TripsApi.TripItem>,
    val context: Context,
    val driverLocationText: MutableState<String>,
    val driverLat: MutableState<Double?>,
    val driverLng: MutableState<Double?>,
    val mapView: MapView?,
    val driverLiveMarker: MutableState<Marker?>,
    val lastDriverMarkerLat: MutableDoubleState,
    val lastDriverMarkerLng: MutableDoubleState,
    val activeTrip: MutableState<TripsApi.TripItem?>,
    val lastDriverMarkerRotation: MutableState<Float?>,
    val driverMapFollowPausedByUser: MutableState<Boolean>,
    val lastCameraLat: MutableDoubleState,
    val lastCameraLng: MutableDoubleState,
    val lastCameraZoom: MutableDoubleState,
    val mapCameraPrefs: SharedPreferences,
    val lastDriverCameraFollowLat: MutableDoubleState,
    val lastDriverCameraFollowLng: MutableDoubleState,
    val lastDriverCameraFollowAtMs: MutableState<Long>,
    val hasInitialCameraPositioned: MutableState<Boolean>,
    val mapCameraMode: MutableState<MapCameraMode>,
    val isSessionHydrating: MutableState<Boolean>,
    val driverVerified: MutableState<Boolean?>,
    val verificationMessage: MutableState<String>,
    val isDriverLocked: MutableState<Boolean>,
    val driverLockAccountStatus: MutableState<String>,
    val driverLockVerificationStatus: MutableState<String>,
    val driverLockMessage: MutableState<String>,
    val previewTrip: MutableState<TripsApi.TripItem?>,
    val hasAutoExpandedDropoff: MutableState<Boolean>,
    val isAutoAdvancingPickup: MutableState<Boolean>,
    val isAutoAdvancingDropoff: MutableState<Boolean>,
    val liveTrackingPushTripId: MutableState<String?>,
    val routeInfoTripId: MutableState<String?>,
    val estimatedDistanceKm: MutableDoubleState,
    val estimatedDurationMin: MutableDoubleState,
    val currentRouteSteps: MutableState<List<OsrmApi.RouteStep>>,
    val passengerBanSafetyAlertTripId: MutableState<String?>,
    val passengerBanSafetyAlertMessage: MutableState<String?>,
    val isDriverActive: MutableState<Boolean>,
    val isRecalculatingActiveRoute: MutableState<Boolean>,
    val lastActiveRouteCalcTripId: MutableState<String?>,
    val lastActiveRouteCalcLat: MutableState<Double?>,
    val lastActiveRouteCalcLng: MutableState<Double?>,
    val lastActiveRouteCalcAtMs: MutableState<Long>,
    val activeRouteCalcToken: MutableIntState,
    val selectedCancelReason: MutableState<String>,
    val customCancelReason: MutableState<String>,
    val showCancelTripDialog: MutableState<Boolean>
) : () -> Unit {

    // Reads driverUiStage when called, not when built, so one instance switches between starting
    // the trip and offering cancellation as the stage changes.
    override operator fun invoke() {
        if ((driverUiStage.value == DriverUiStage.WAITING_FOR_PASSENGER)) {
            // Drops repeated presses while a start request is already running; for example, a
            // double tap sets the flag on the first tap and returns here on the second.
            if (isUpdatingTrip.value) return
            // Set before the coroutine is launched so the guard above takes effect at once; this
            // handler never clears it, so it stays true until code elsewhere resets it.
            isUpdatingTrip.value = true
            // The trip update runs on the screen's coroutine scope with the captured UI state.
            scope.launch {
                // The holders are passed as references, so any value the callee assigns is what
                // the screen shows next. The arguments are positional, so their order must match
                // the callee's parameter list.
                startTripInTransit(
                    trip,
                    isUpdatingTrip,
                    backendStatusMessage,
                    isActiveTripExpanded,
                    hasAutoExpandedPickup,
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
                    activeRouteCalcToken,
                    scope
                )
            }
        } else {
            // Every stage other than waiting for the passenger takes this branch, which preselects
            // this reason in the dialog.
            selectedCancelReason.value = "Driver ended trip"
            // Clears text typed for an earlier cancellation so it does not carry over into this
            // dialog.
            customCancelReason.value = ""
            // Opening the dialog is the only effect of this branch; no trip request is sent from
            // here.
            showCancelTripDialog.value = true
        }
    }
}
