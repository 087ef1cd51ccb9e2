/*
 * Adapts the end-trip submission to the form Compose expects for a keyboard action. The class is
 * itself a (KeyboardActionScope) -> Unit, so an instance can be handed to a KeyboardActions
 * callback such as onDone. The constructor captures the keyboard controller, focus manager,
 * coroutine scope, context, map view and a long list of Compose state holders shared with the
 * screen. invoke passes every one of them straight to submitDriverEndTripReason. Nothing is
 * computed or checked here, and the class keeps no state beyond these references, so all reads and
 * writes go through the holders it shares with the rest of the screen.
 */
package com.example.dialatripdriver.sceens

import android.content.Context

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.dialatripdriver.OsrmApi
import com.example.dialatripdriver.TripsApi

import kotlinx.coroutines.CoroutineScope

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/** Keyboard action that submits the end-trip reason. */
internal class EndTripEnterAction(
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
) : (androidx.compose.foundation.text.KeyboardActionScope) -> Unit {
    // Runs once each time the keyboard action fires and forwards unconditionally, so how a
    // repeated action is handled while a request is still pending depends entirely on
    // submitDriverEndTripReason. The fields are state holders rather than plain values, so the
    // callee sees whatever they contain at the moment of the keypress, not at construction. Its
    // writes land in the same holders the screen reads.
    override fun invoke(actionScope: androidx.compose.foundation.text.KeyboardActionScope) {
        // The arguments are positional and must follow the parameter order of
        // submitDriverEndTripReason exactly. Many neighbours share a type, so a swap still
        // compiles without error. For example, lastCameraLat, lastCameraLng and lastCameraZoom are
        // all MutableDoubleState, and exchanging the first and third would pass the zoom holder
        // where the latitude holder belongs. The nullable keyboardController and mapView are
        // passed as they are, null included. EndTripKeyListener repeats the same list, so a change
        // to this signature must be made in both classes.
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
    }
}
