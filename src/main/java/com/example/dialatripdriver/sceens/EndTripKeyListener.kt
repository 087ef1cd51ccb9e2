/*
 * Turns a key event into the same end-trip submission, for use as a Compose key-event callback
 * such as Modifier.onKeyEvent, where the Boolean result tells the framework whether the event was
 * consumed. It holds the same collaborators and shared state holders as EndTripEnterAction and
 * forwards them unchanged to submitDriverEndTripReason. Unlike the keyboard action, this listener
 * filters first: a release of the Enter key triggers a submission and is consumed, while every
 * other event passes through untouched. Because the fields are references to state holders, the
 * callee reads their current values when the key is released.
 */
package com.example.dialatripdriver.sceens

import android.content.Context

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.example.dialatripdriver.OsrmApi
import com.example.dialatripdriver.TripsApi

import kotlinx.coroutines.CoroutineScope

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/** Submits the end-trip reason when Enter is released; the key event is consumed only in that case. */
internal class EndTripKeyListener(
    private val keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val scope: CoroutineScope,
    private val activeTrip: MutableState<TripsApi.TripItem?>,
    private val selectedCancelReason: MutableState<String>,
    private val customCancelReason: MutableState<String>,
    private val backendStatusMessage: MutableState<String>,
    private val showCancelTripDialog: MutableState<Boolean>,
    private val isUpdatingTrip: MutableState<Boolean>,
    private val availableTrips: androidx.compose.runtime.snapshots.SnapshotStateList<TripsApi.TripItem>,
    private val context: Context,
    private val driverLocationText: MutableState<String>,
    private val driverLat: MutableState<Double?>,
    private val driverLng: MutableState<Double?>,
    private val mapView: MapView?,
    private val driverLiveMarker: MutableState<Marker?>,
    private val lastDriverMarkerLat: MutableDoubleState,
    private val lastDriverMarkerLng: MutableDoubleState,
    private val lastDriverMarkerRotation: MutableState<Float?>,
    private val driverMapFollowPausedByUser: MutableState<Boolean>,
    private val lastCameraLat: MutableDoubleState,
    private val lastCameraLng: MutableDoubleState,
    private val lastCameraZoom: MutableDoubleState,
    private val mapCameraPrefs: android.content.SharedPreferences,
    private val lastDriverCameraFollowLat: MutableDoubleState,
    private val lastDriverCameraFollowLng: MutableDoubleState,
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
    private val liveTrackingPushTripId: MutableState<String?>,
    private val routeInfoTripId: MutableState<String?>,
    private val estimatedDistanceKm: MutableDoubleState,
    private val estimatedDurationMin: MutableDoubleState,
    private val currentRouteSteps: MutableState<List<OsrmApi.RouteStep>>,
    private val passengerBanSafetyAlertTripId: MutableState<String?>,
    private val passengerBanSafetyAlertMessage: MutableState<String?>,
    private val isDriverActive: MutableState<Boolean>,
    private val isRecalculatingActiveRoute: MutableState<Boolean>,
    private val lastActiveRouteCalcTripId: MutableState<String?>,
    private val lastActiveRouteCalcLat: MutableState<Double?>,
    private val lastActiveRouteCalcLng: MutableState<Double?>,
    private val lastActiveRouteCalcAtMs: MutableState<Long>,
    private val activeRouteCalcToken: MutableIntState
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    // Called for every key event delivered to the node, presses and releases alike, so a single
    // tap of any key arrives here at least twice.
    override fun invoke(keyEvent: androidx.compose.ui.input.key.KeyEvent): Boolean {
        // Matching on KeyUp rather than KeyDown gives one submission per physical press, because
        // Android reports a held key as repeated key-down events followed by a single key-up.
        // Key.Enter is a different key from Key.NumPadEnter, so the keypad Enter falls through to
        // false. For example, Enter down returns false, Enter up submits and returns true, and Tab
        // up returns false.
        if (keyEvent.key == Key.Enter && keyEvent.type == KeyEventType.KeyUp) {
    // These positional arguments mirror the call in EndTripEnterAction and must stay in the
    // parameter order of submitDriverEndTripReason. Adjacent parameters of the same type, such as
    // lastDriverMarkerLat and lastDriverMarkerLng, would still compile if swapped, but each would
    // then receive the other's holder.
    submitDriverEndTripReason(
        keyboardController,
        focusManager,
        scope,
        activeTrip,
        selectedCancelReason,
        customCancelReason,
        backendStatusMessage,
        showCancelTripDialog,
        isUpdatingTrip,
        availableTrips,
        context,
        driverLocationText,
        driverLat,
        driverLng,
        mapView,
        driverLiveMarker,
        lastDriverMarkerLat,
        lastDriverMarkerLng,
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
            // Returning true reports the Enter release as consumed, so other key handlers later in
            // the dispatch do not also react to it. The value is returned only after
            // submitDriverEndTripReason has returned.
            return true
        }
        // Every other event, including the key-down half of an Enter press, is left unconsumed so
        // other handlers can still process it.
        return false
    }
}
