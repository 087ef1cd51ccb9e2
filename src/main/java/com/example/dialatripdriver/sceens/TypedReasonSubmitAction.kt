/*
 * Turns each edit of the typed cancel-reason text into a state update, and into a submission when
 * the edit contains a newline. Its (String) -> Unit shape fits a text field's value-change
 * callback. Every call rewrites newlines as spaces, strips leading whitespace, stores the result
 * in customCancelReason and clears backendStatusMessage. Only when the raw input held a newline
 * and the cleaned text is not blank does it forward all captured holders, by name, to
 * submitDriverEndTripReason. That is the same routine EndTripReasonKeyboardAction calls.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.dialatripdriver.TripsApi

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Holds the same set of holders and references as EndTripReasonKeyboardAction, with
 * customCancelReason and backendStatusMessage listed first because invoke writes them directly.
 * Holder fields are read live by the callee. mapView, keyboardController, focusManager, scope,
 * context and mapCameraPrefs stay as they were when the object was constructed.
 */
internal class TypedReasonSubmitAction(
    private val customCancelReason: MutableState<String>,
    private val backendStatusMessage: MutableState<String>,
    private val keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val activeTrip: MutableState<TripsApi.TripItem?>,
    private val selectedCancelReason: MutableState<String>,
    private val showCancelTripDialog: MutableState<Boolean>,
    private val isUpdatingTrip: MutableState<Boolean>,
    private val availableTrips: SnapshotStateList<TripsApi.TripItem>,
    private val context: android.content.Context,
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
    private val currentRouteSteps: MutableState<List<com.example.dialatripdriver.OsrmApi.RouteStep>>,
    private val passengerBanSafetyAlertTripId: MutableState<String?>,
    private val passengerBanSafetyAlertMessage: MutableState<String?>,
    private val isDriverActive: MutableState<Boolean>,
    private val isRecalculatingActiveRoute: MutableState<Boolean>,
    private val lastActiveRouteCalcTripId: MutableState<String?>,
    private val lastActiveRouteCalcLat: MutableState<Double?>,
    private val lastActiveRouteCalcLng: MutableState<Double?>,
    private val lastActiveRouteCalcAtMs: MutableState<Long>,
    private val activeRouteCalcToken: MutableIntState
) : (String) -> Unit {
    // Called with the field's full new text, not a single keystroke, so the newline check looks at
    // the whole string. Example: "  late pickup\n" becomes "  late pickup ", then "late pickup "
    // after trimStart. That value is stored, and because the raw text had a newline and "late
    // pickup" is not blank, the submit runs. A lone "\n" becomes " ", then "", and no submit
    // happens.
    override fun invoke(typedReason: String) {
        // Normalize newline and keep live state synced.
        val normalizedWithNewline = typedReason.replace("\n", " ")
        // Only leading whitespace is removed, so the driver can type spaces between and after
        // words. A space that replaced a trailing newline also stays, as in "late pickup ".
        val safeTyped = normalizedWithNewline.trimStart()
        // Written before any submit call, so submitDriverEndTripReason sees the newline-free text
        // in customCancelReason rather than the raw input.
        customCancelReason.value = safeTyped
        // Every edit clears any earlier message. Because this happens before the submit call, a
        // message set during that call is not wiped by this invocation.
        backendStatusMessage.value = ""

        // Trigger submit when Enter is pressed (newline present).
        if (typedReason.contains("\n") && safeTyped.trim().isNotBlank()) {
            // The newline test uses the raw typedReason, since the cleaned text no longer contains
            // newlines. Text that is only whitespace never submits.
            submitDriverEndTripReason(
                keyboardController = keyboardController,
                focusManager = focusManager,
                scope = scope,
                activeTrip = activeTrip,
                selectedCancelReason = selectedCancelReason,
                customCancelReason = customCancelReason,
                backendStatusMessage = backendStatusMessage,
                showCancelTripDialog = showCancelTripDialog,
                isUpdatingTrip = isUpdatingTrip,
                availableTrips = availableTrips,
                context = context,
                driverLocationText = driverLocationText,
                driverLat = driverLat,
                driverLng = driverLng,
                mapView = mapView,
                driverLiveMarker = driverLiveMarker,
                lastDriverMarkerLat = lastDriverMarkerLat,
                lastDriverMarkerLng = lastDriverMarkerLng,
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
    }
}
