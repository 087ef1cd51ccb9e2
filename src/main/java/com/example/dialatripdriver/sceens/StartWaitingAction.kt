/*
 * Turns a tap on the start-waiting control into one background request. invoke checks the shared
 * isUpdatingTripState flag and raises it. It then launches a coroutine in the supplied scope that
 * calls startPitStopWaiting with the captured trip and every map, camera, route, verification,
 * lock and UI-stage state holder. StartWaitingButtonContent reads the same isUpdatingTripState
 * holder, so raising it both blocks repeat taps and switches the button to its busy label. The
 * trip, mapView, context and mapCameraPrefs are fixed when the instance is built, so a tap always
 * acts on the trip item captured at construction, not on whatever activeTrip holds later.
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
 * Click handler for the start-waiting step of a trip. It implements () -> Unit, so an instance can
 * be passed wherever a plain callback is expected. It only holds state holders and references and
 * forwards them; the work happens in startPitStopWaiting.
 */
internal class StartWaitingAction(
    private val scope: CoroutineScope,
    private val isUpdatingTripState: MutableState<Boolean>,
    private val trip: TripsApi.TripItem,
    private val backendStatusMessageState: MutableState<String>,
    private val availableTrips: SnapshotStateList<TripsApi.TripItem>,
    private val context: Context,
    private val driverLocationTextState: MutableState<String>,
    private val driverLatState: MutableState<Double?>,
    private val driverLngState: MutableState<Double?>,
    private val mapView: MapView?,
    private val driverLiveMarkerState: MutableState<Marker?>,
    private val lastDriverMarkerLatState: androidx.compose.runtime.MutableDoubleState,
    private val lastDriverMarkerLngState: androidx.compose.runtime.MutableDoubleState,
    private val activeTripState: MutableState<TripsApi.TripItem?>,
    private val lastDriverMarkerRotationState: MutableState<Float?>,
    private val driverMapFollowPausedByUserState: MutableState<Boolean>,
    private val lastCameraLatState: androidx.compose.runtime.MutableDoubleState,
    private val lastCameraLngState: androidx.compose.runtime.MutableDoubleState,
    private val lastCameraZoomState: androidx.compose.runtime.MutableDoubleState,
    private val mapCameraPrefs: SharedPreferences,
    private val lastDriverCameraFollowLatState: androidx.compose.runtime.MutableDoubleState,
    private val lastDriverCameraFollowLngState: androidx.compose.runtime.MutableDoubleState,
    private val lastDriverCameraFollowAtMsState: MutableState<Long>,
    private val hasInitialCameraPositionedState: MutableState<Boolean>,
    private val mapCameraModeState: MutableState<MapCameraMode>,
    private val isSessionHydratingState: MutableState<Boolean>,
    private val driverVerifiedState: MutableState<Boolean?>,
    private val verificationMessageState: MutableState<String>,
    private val isDriverLockedState: MutableState<Boolean>,
    private val driverLockAccountStatusState: MutableState<String>,
    private val driverLockVerificationStatusState: MutableState<String>,
    private val driverLockMessageState: MutableState<String>,
    private val previewTripState: MutableState<TripsApi.TripItem?>,
    private val isActiveTripExpandedState: MutableState<Boolean>,
    private val hasAutoExpandedPickupState: MutableState<Boolean>,
    private val hasAutoExpandedDropoffState: MutableState<Boolean>,
    private val isAutoAdvancingPickupState: MutableState<Boolean>,
    private val isAutoAdvancingDropoffState: MutableState<Boolean>,
    private val driverUiStageState: MutableState<DriverUiStage>,
    private val liveTrackingPushTripIdState: MutableState<String?>,
    private val routeInfoTripIdState: MutableState<String?>,
    private val estimatedDistanceKmState: androidx.compose.runtime.MutableDoubleState,
    private val estimatedDurationMinState: androidx.compose.runtime.MutableDoubleState,
    private val currentRouteStepsState: MutableState<List<OsrmApi.RouteStep>>,
    private val passengerBanSafetyAlertTripIdState: MutableState<String?>,
    private val passengerBanSafetyAlertMessageState: MutableState<String?>,
    private val isDriverActiveState: MutableState<Boolean>,
    private val isRecalculatingActiveRouteState: MutableState<Boolean>,
    private val lastActiveRouteCalcTripIdState: MutableState<String?>,
    private val lastActiveRouteCalcLatState: MutableState<Double?>,
    private val lastActiveRouteCalcLngState: MutableState<Double?>,
    private val lastActiveRouteCalcAtMsState: MutableState<Long>,
    private val activeRouteCalcTokenState: MutableIntState,
) : () -> Unit {
    // Returns straight away; a tap has effects only through the state holders that the launched
    // block writes. Nothing is returned or thrown to the caller. A tap that arrives while the flag
    // is true is dropped, not queued, so two quick taps lead to a single startPitStopWaiting call
    // unless the flag is cleared between them. Every argument below is passed by name, so the
    // constructor's parameter order does not have to match the callee's.
    override fun invoke() {
        // Ignore taps while a trip update is already in flight.
        if (isUpdatingTripState.value) return
        // The flag is raised synchronously, before launch, because the coroutine may not start
        // running until later. A second invoke that runs after this one returns therefore already
        // sees true and exits. This class never sets the flag back to false. Only the launched
        // block receives the holder, so the flag, and the button's "Please wait..." label, stay in
        // place until something in startPitStopWaiting writes false.
        isUpdatingTripState.value = true
        // The holders themselves are passed, not their current values, so whatever the block
        // writes lands in the same Compose state the screen reads and recomposes on. scope is
        // passed as well, so the block can start further coroutines in this same scope.
        scope.launch { startPitStopWaiting(
                        trip = trip,
                        isUpdatingTrip = isUpdatingTripState,
                        backendStatusMessage = backendStatusMessageState,
                        availableTrips = availableTrips,
                        context = context,
                        driverLocationText = driverLocationTextState,
                        driverLat = driverLatState,
                        driverLng = driverLngState,
                        activeTrip = activeTripState,
                        previewTrip = previewTripState,
                        mapCameraMode = mapCameraModeState,
                        driverMapFollowPausedByUser = driverMapFollowPausedByUserState,
                        liveTrackingPushTripId = liveTrackingPushTripIdState,
                        isActiveTripExpanded = isActiveTripExpandedState,
                        estimatedDistanceKm = estimatedDistanceKmState,
                        estimatedDurationMin = estimatedDurationMinState,
                        currentRouteSteps = currentRouteStepsState,
                        routeInfoTripId = routeInfoTripIdState,
                        mapView = mapView,
                        driverLiveMarker = driverLiveMarkerState,
                        lastDriverMarkerLat = lastDriverMarkerLatState,
                        lastDriverMarkerLng = lastDriverMarkerLngState,
                        lastDriverMarkerRotation = lastDriverMarkerRotationState,
                        lastCameraLat = lastCameraLatState,
                        lastCameraLng = lastCameraLngState,
                        lastCameraZoom = lastCameraZoomState,
                        mapCameraPrefs = mapCameraPrefs,
                        isSessionHydrating = isSessionHydratingState,
                        lastDriverCameraFollowLat = lastDriverCameraFollowLatState,
                        lastDriverCameraFollowLng = lastDriverCameraFollowLngState,
                        lastDriverCameraFollowAtMs = lastDriverCameraFollowAtMsState,
                        hasInitialCameraPositioned = hasInitialCameraPositionedState,
                        driverVerified = driverVerifiedState,
                        verificationMessage = verificationMessageState,
                        isDriverLocked = isDriverLockedState,
                        driverLockAccountStatus = driverLockAccountStatusState,
                        driverLockVerificationStatus = driverLockVerificationStatusState,
                        driverLockMessage = driverLockMessageState,
                        hasAutoExpandedPickup = hasAutoExpandedPickupState,
                        hasAutoExpandedDropoff = hasAutoExpandedDropoffState,
                        isAutoAdvancingPickup = isAutoAdvancingPickupState,
                        isAutoAdvancingDropoff = isAutoAdvancingDropoffState,
                        driverUiStage = driverUiStageState,
                        passengerBanSafetyAlertTripId = passengerBanSafetyAlertTripIdState,
                        passengerBanSafetyAlertMessage = passengerBanSafetyAlertMessageState,
                        isDriverActive = isDriverActiveState,
                        isRecalculatingActiveRoute = isRecalculatingActiveRouteState,
                        lastActiveRouteCalcTripId = lastActiveRouteCalcTripIdState,
                        lastActiveRouteCalcLat = lastActiveRouteCalcLatState,
                        lastActiveRouteCalcLng = lastActiveRouteCalcLngState,
                        lastActiveRouteCalcAtMs = lastActiveRouteCalcAtMsState,
                        activeRouteCalcToken = activeRouteCalcTokenState,
                        scope = scope,
                    ) }
    }
}
