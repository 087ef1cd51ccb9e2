/*
 * Draws the trip action buttons for the driver's current UI stage inside a column that the caller
 * supplies. One class holds all the shared screen state as constructor parameters. For each button
 * it builds a click-action object and passes that object the state it needs, positionally, so the
 * actions can change stage, map, camera, route and dialog state themselves. The buttons shown are
 * chosen at composition time from driverUiStage and from waiting helpers run against the fixed
 * trip. Every button reads the same isUpdatingTrip flag, so one update in flight disables them all
 * together.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.dialatripdriver.OsrmApi
import com.example.dialatripdriver.TripsApi
import kotlinx.coroutines.CoroutineScope
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Holds references to state objects that the caller owns, not copies, so any action built here
 * writes straight into the caller's state. The trip is fixed for each instance, and a different
 * trip needs a new instance. Parameter order matters because every action below is called
 * positionally. Many neighbouring parameters share a type, such as the MutableDoubleState holders
 * or the MutableState<String?> holders, so two swapped arguments would still compile.
 */
internal class DriverPassengerTripActions(
    private val trip: TripsApi.TripItem,
    private val driverUiStage: MutableState<DriverUiStage>,
    private val scope: CoroutineScope,
    private val isUpdatingTrip: MutableState<Boolean>,
    private val backendStatusMessage: MutableState<String>,
    private val availableTrips: SnapshotStateList<TripsApi.TripItem>,
    private val context: Context,
    private val driverLocationText: MutableState<String>,
    private val driverLat: MutableState<Double?>,
    private val driverLng: MutableState<Double?>,
    private val mapView: MapView?,
    private val driverLiveMarker: MutableState<Marker?>,
    private val lastDriverMarkerLat: MutableDoubleState,
    private val lastDriverMarkerLng: MutableDoubleState,
    private val activeTrip: MutableState<TripsApi.TripItem?>,
    private val lastDriverMarkerRotation: MutableState<Float?>,
    private val driverMapFollowPausedByUser: MutableState<Boolean>,
    private val lastCameraLat: MutableDoubleState,
    private val lastCameraLng: MutableDoubleState,
    private val lastCameraZoom: MutableDoubleState,
    private val mapCameraPrefs: SharedPreferences,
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
    private val activeRouteCalcToken: MutableIntState,
    private val postTripSafetyTrackingTripId: MutableState<String?>,
    private val postTripSafetyTrackingUntilMs: MutableState<Long>,
    private val ratingTripId: MutableState<String?>,
    private val showTripRatingDialog: MutableState<Boolean>,
    private val selectedUnpaidReason: MutableState<String>,
    private val customUnpaidReason: MutableState<String>,
    private val showUnpaidDialog: MutableState<Boolean>
) {
    // This is an operator extension on ColumnScope. It can only be called where a ColumnScope
    // receiver and this instance are both in scope, and it puts its buttons straight into that
    // column. Reading driverUiStage.value and isUpdatingTrip.value here subscribes this
    // composition to both. A stage change therefore swaps the set of buttons, and the buttons
    // switch between enabled and disabled as updates start and finish, with no extra wiring.
    @Composable
    operator fun ColumnScope.invoke() {
        // Only four stages produce buttons. Every other stage reaches the final branch and emits
        // nothing, so the column is left unchanged.
        when (driverUiStage.value) {
            DriverUiStage.WAITING_FOR_PASSENGER -> {
                // No buttons here.
            }
            // While the pit-stop timer is not running, this stage shows Start and Continue side by
            // side. Once the timer runs, it shows a single full-width Continue.
            DriverUiStage.WAITING_PIT_STOP -> {
                // Computed from the trip held by this instance. It is worked out again only when
                // this branch recomposes, not on its own.
                val isRunning = isWaitingRunning(trip)
                if (!isRunning) {
                    // Each button gets Modifier.weight(1f), so the two split the width equally
                    // after the 8dp gap. On a 360dp-wide row, each button is (360 - 8) / 2 = 176dp
                    // wide. Top alignment keeps both tops level if one label wraps onto more
                    // lines.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // A new action object is built on every recomposition from the current
                        // state holders; only the Unpaid action further down is cached with
                        // remember. The content lambda runs with the Button's RowScope as its
                        // receiver. A 999dp corner radius exceeds half of any button height, and
                        // RoundedCornerShape limits it to half, which gives a pill shape.
                        Button(
                            onClick = StartWaitingAction(
                                scope, isUpdatingTrip, trip, backendStatusMessage, availableTrips, context, driverLocationText,
                                driverLat, driverLng, mapView, driverLiveMarker, lastDriverMarkerLat, lastDriverMarkerLng,
                                activeTrip, lastDriverMarkerRotation, driverMapFollowPausedByUser, lastCameraLat, lastCameraLng,
                                lastCameraZoom, mapCameraPrefs, lastDriverCameraFollowLat, lastDriverCameraFollowLng,
                                lastDriverCameraFollowAtMs, hasInitialCameraPositioned, mapCameraMode, isSessionHydrating,
                                driverVerified, verificationMessage, isDriverLocked, driverLockAccountStatus,
                                driverLockVerificationStatus, driverLockMessage, previewTrip, isActiveTripExpanded,
                                hasAutoExpandedPickup, hasAutoExpandedDropoff, isAutoAdvancingPickup, isAutoAdvancingDropoff,
                                driverUiStage, liveTrackingPushTripId, routeInfoTripId, estimatedDistanceKm,
                                estimatedDurationMin, currentRouteSteps, passengerBanSafetyAlertTripId,
                                passengerBanSafetyAlertMessage, isDriverActive, isRecalculatingActiveRoute,
                                lastActiveRouteCalcTripId, lastActiveRouteCalcLat, lastActiveRouteCalcLng,
                                lastActiveRouteCalcAtMs, activeRouteCalcToken
                            ),
                            modifier = Modifier.weight(1f),
                            enabled = !isUpdatingTrip.value,
                            shape = RoundedCornerShape(999.dp)
                        ) { StartWaitingButtonContent(isUpdatingTrip)(this) }

                        // This argument list puts isActiveTripExpanded right after
                        // backendStatusMessage. The start-waiting actions take it after
                        // previewTrip instead. Keep each list in its own constructor's order when
                        // adding or removing state.
                        Button(
                            onClick = ContinueTripAction(
                                scope, isUpdatingTrip, trip, backendStatusMessage, isActiveTripExpanded, availableTrips, context, driverLocationText,
                                driverLat, driverLng, mapView, driverLiveMarker, lastDriverMarkerLat, lastDriverMarkerLng,
                                activeTrip, lastDriverMarkerRotation, driverMapFollowPausedByUser, lastCameraLat, lastCameraLng,
                                lastCameraZoom, mapCameraPrefs, lastDriverCameraFollowLat, lastDriverCameraFollowLng,
                                lastDriverCameraFollowAtMs, hasInitialCameraPositioned, mapCameraMode, isSessionHydrating,
                                driverVerified, verificationMessage, isDriverLocked, driverLockAccountStatus,
                                driverLockVerificationStatus, driverLockMessage, previewTrip, hasAutoExpandedPickup,
                                hasAutoExpandedDropoff, isAutoAdvancingPickup, isAutoAdvancingDropoff, driverUiStage,
                                liveTrackingPushTripId, routeInfoTripId, estimatedDistanceKm, estimatedDurationMin,
                                currentRouteSteps, passengerBanSafetyAlertTripId, passengerBanSafetyAlertMessage,
                                isDriverActive, isRecalculatingActiveRoute, lastActiveRouteCalcTripId,
                                lastActiveRouteCalcLat, lastActiveRouteCalcLng, lastActiveRouteCalcAtMs,
                                activeRouteCalcToken
                            ),
                            modifier = Modifier.weight(1f),
                            enabled = !isUpdatingTrip.value,
                            shape = RoundedCornerShape(999.dp)
                        ) { ContinueTripButtonText(isUpdatingTrip) }
                    }
                } else {
                    // This is the running-timer branch. With no start button, Continue uses
                    // fillMaxWidth instead of a weighted half of a Row.
                    Button(
                        onClick = ContinueTripAction(
                            scope, isUpdatingTrip, trip, backendStatusMessage, isActiveTripExpanded, availableTrips, context, driverLocationText,
                            driverLat, driverLng, mapView, driverLiveMarker, lastDriverMarkerLat, lastDriverMarkerLng,
                            activeTrip, lastDriverMarkerRotation, driverMapFollowPausedByUser, lastCameraLat, lastCameraLng,
                            lastCameraZoom, mapCameraPrefs, lastDriverCameraFollowLat, lastDriverCameraFollowLng,
                            lastDriverCameraFollowAtMs, hasInitialCameraPositioned, mapCameraMode, isSessionHydrating,
                            driverVerified, verificationMessage, isDriverLocked, driverLockAccountStatus,
                            driverLockVerificationStatus, driverLockMessage, previewTrip, hasAutoExpandedPickup,
                            hasAutoExpandedDropoff, isAutoAdvancingPickup, isAutoAdvancingDropoff, driverUiStage,
                            liveTrackingPushTripId, routeInfoTripId, estimatedDistanceKm, estimatedDurationMin,
                            currentRouteSteps, passengerBanSafetyAlertTripId, passengerBanSafetyAlertMessage,
                            isDriverActive, isRecalculatingActiveRoute, lastActiveRouteCalcTripId, lastActiveRouteCalcLat,
                            lastActiveRouteCalcLng, lastActiveRouteCalcAtMs, activeRouteCalcToken
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isUpdatingTrip.value,
                        shape = RoundedCornerShape(999.dp)
                    ) { ContinueTripButtonText(isUpdatingTrip) }
                }
            }

            // This stage branches on whether waiting has ever started, not on whether it is
            // running. A timer that was started and is no longer running still shows only the
            // single continue-return button.
            DriverUiStage.WAITING_RETURN -> {
                // The helper reads the trip held by this instance. Together with isRunning below,
                // it decides both the layout and the value handed to the return action.
                val hasStarted = hasWaitingBeenStarted(trip)
                // Only used in the started branch, where it is passed into
                // ContinueReturnTripAction. In the unstarted branch it is computed but never read.
                val isRunning = isWaitingRunning(trip)
                // In the not-started case, this uses the same two-button layout as the stopped
                // pit-stop case, with an 8dp gap and equal weights.
                if (!hasStarted) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // This stage uses StartWaitingClick rather than the StartWaitingAction
                        // used at pit stops. Both get the same arguments in the same order, so a
                        // change to the shared state list must be made to both calls.
                        Button(
                            onClick = StartWaitingClick(
                                scope, isUpdatingTrip, trip, backendStatusMessage, availableTrips, context, driverLocationText,
                                driverLat, driverLng, mapView, driverLiveMarker, lastDriverMarkerLat, lastDriverMarkerLng,
                                activeTrip, lastDriverMarkerRotation, driverMapFollowPausedByUser, lastCameraLat, lastCameraLng,
                                lastCameraZoom, mapCameraPrefs, lastDriverCameraFollowLat, lastDriverCameraFollowLng,
                                lastDriverCameraFollowAtMs, hasInitialCameraPositioned, mapCameraMode, isSessionHydrating,
                                driverVerified, verificationMessage, isDriverLocked, driverLockAccountStatus,
                                driverLockVerificationStatus, driverLockMessage, previewTrip, isActiveTripExpanded,
                                hasAutoExpandedPickup, hasAutoExpandedDropoff, isAutoAdvancingPickup, isAutoAdvancingDropoff,
                                driverUiStage, liveTrackingPushTripId, routeInfoTripId, estimatedDistanceKm,
                                estimatedDurationMin, currentRouteSteps, passengerBanSafetyAlertTripId,
                                passengerBanSafetyAlertMessage, isDriverActive, isRecalculatingActiveRoute,
                                lastActiveRouteCalcTripId, lastActiveRouteCalcLat, lastActiveRouteCalcLng,
                                lastActiveRouteCalcAtMs, activeRouteCalcToken
                            ),
                            modifier = Modifier.weight(1f),
                            enabled = !isUpdatingTrip.value,
                            shape = RoundedCornerShape(999.dp)
                        ) { StartWaitingButtonContent(isUpdatingTrip)(this) }

                        // This Continue is built the same way as in the pit-stop stage, with the
                        // same arguments and the same ordering quirk around isActiveTripExpanded.
                        Button(
                            onClick = ContinueTripAction(
                                scope, isUpdatingTrip, trip, backendStatusMessage, isActiveTripExpanded, availableTrips, context, driverLocationText,
                                driverLat, driverLng, mapView, driverLiveMarker, lastDriverMarkerLat, lastDriverMarkerLng,
                                activeTrip, lastDriverMarkerRotation, driverMapFollowPausedByUser, lastCameraLat, lastCameraLng,
                                lastCameraZoom, mapCameraPrefs, lastDriverCameraFollowLat, lastDriverCameraFollowLng,
                                lastDriverCameraFollowAtMs, hasInitialCameraPositioned, mapCameraMode, isSessionHydrating,
                                driverVerified, verificationMessage, isDriverLocked, driverLockAccountStatus,
                                driverLockVerificationStatus, driverLockMessage, previewTrip, hasAutoExpandedPickup,
                                hasAutoExpandedDropoff, isAutoAdvancingPickup, isAutoAdvancingDropoff, driverUiStage,
                                liveTrackingPushTripId, routeInfoTripId, estimatedDistanceKm, estimatedDurationMin,
                                currentRouteSteps, passengerBanSafetyAlertTripId, passengerBanSafetyAlertMessage,
                                isDriverActive, isRecalculatingActiveRoute, lastActiveRouteCalcTripId,
                                lastActiveRouteCalcLat, lastActiveRouteCalcLng, lastActiveRouteCalcAtMs,
                                activeRouteCalcToken
                            ),
                            modifier = Modifier.weight(1f),
                            enabled = !isUpdatingTrip.value,
                            shape = RoundedCornerShape(999.dp)
                        ) { ContinueTripButtonText(isUpdatingTrip) }
                    }
                } else {
                    // The only action that receives isRunning. Because it is a Boolean passed by
                    // value, the action sees the running state from when this button was last
                    // composed, not from when it is clicked. A later change reaches it only when
                    // this branch recomposes and builds a new action.
                    Button(
                        onClick = ContinueReturnTripAction(
                            scope, isUpdatingTrip, isRunning, trip, backendStatusMessage, isActiveTripExpanded, availableTrips, context, driverLocationText,
                            driverLat, driverLng, mapView, driverLiveMarker, lastDriverMarkerLat, lastDriverMarkerLng,
                            activeTrip, lastDriverMarkerRotation, driverMapFollowPausedByUser, lastCameraLat, lastCameraLng,
                            lastCameraZoom, mapCameraPrefs, lastDriverCameraFollowLat, lastDriverCameraFollowLng,
                            lastDriverCameraFollowAtMs, hasInitialCameraPositioned, mapCameraMode, isSessionHydrating,
                            driverVerified, verificationMessage, isDriverLocked, driverLockAccountStatus,
                            driverLockVerificationStatus, driverLockMessage, previewTrip, hasAutoExpandedPickup,
                            hasAutoExpandedDropoff, isAutoAdvancingPickup, isAutoAdvancingDropoff, driverUiStage,
                            liveTrackingPushTripId, routeInfoTripId, estimatedDistanceKm, estimatedDurationMin,
                            currentRouteSteps, passengerBanSafetyAlertTripId, passengerBanSafetyAlertMessage,
                            isDriverActive, isRecalculatingActiveRoute, lastActiveRouteCalcTripId, lastActiveRouteCalcLat,
                            lastActiveRouteCalcLng, lastActiveRouteCalcAtMs, activeRouteCalcToken
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isUpdatingTrip.value,
                        shape = RoundedCornerShape(999.dp)
                    ) { ContinueTripButtonText(isUpdatingTrip) }
                }
            }

            // The payment stage always shows Paid and Unpaid side by side. Both use DriverBlue
            // with DriverWhite content, while the buttons in the other stages keep the theme's
            // default button colours.
            DriverUiStage.WAITING_PAYMENT -> {
                // The gap here is 10dp instead of 8dp. On a 360dp row, each button is (360 - 10) /
                // 2 = 175dp wide.
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Only CompleteTripAction receives postTripSafetyTrackingTripId,
                    // postTripSafetyTrackingUntilMs, ratingTripId and showTripRatingDialog, and it
                    // does not take the three unpaid-reason holders. Its label object is brought
                    // into scope with with(), and its invoke() is called inside the Button's
                    // RowScope. The label gets isUpdatingTrip so it can reflect an update in
                    // flight.
                    Button(
                        onClick = CompleteTripAction(
                            scope, isUpdatingTrip, trip, backendStatusMessage, liveTrackingPushTripId,
                            postTripSafetyTrackingTripId, postTripSafetyTrackingUntilMs, context, ratingTripId,
                            showTripRatingDialog, availableTrips, driverLocationText, driverLat,
                            driverLng, mapView, driverLiveMarker, lastDriverMarkerLat, lastDriverMarkerLng,
                            activeTrip, lastDriverMarkerRotation, driverMapFollowPausedByUser, lastCameraLat,
                            lastCameraLng, lastCameraZoom, mapCameraPrefs, lastDriverCameraFollowLat,
                            lastDriverCameraFollowLng, lastDriverCameraFollowAtMs, hasInitialCameraPositioned,
                            mapCameraMode, isSessionHydrating, driverVerified, verificationMessage, isDriverLocked,
                            driverLockAccountStatus, driverLockVerificationStatus, driverLockMessage, previewTrip,
                            isActiveTripExpanded, hasAutoExpandedPickup, hasAutoExpandedDropoff,
                            isAutoAdvancingPickup, isAutoAdvancingDropoff, driverUiStage,
                            routeInfoTripId, estimatedDistanceKm, estimatedDurationMin, currentRouteSteps,
                            passengerBanSafetyAlertTripId, passengerBanSafetyAlertMessage, isDriverActive,
                            isRecalculatingActiveRoute, lastActiveRouteCalcTripId, lastActiveRouteCalcLat,
                            lastActiveRouteCalcLng, lastActiveRouteCalcAtMs, activeRouteCalcToken
                        ),
                        modifier = Modifier.weight(1f),
                        enabled = !isUpdatingTrip.value,
                        shape = RoundedCornerShape(999.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = DriverBlue,
                            contentColor = DriverWhite
                        )
                    ) { with(PaidButtonLabel(isUpdatingTrip)) { invoke() } }

                    // The Unpaid action gets only the three unpaid-reason holders, with no trip,
                    // coroutine scope or backend message holder. Its label is the fixed text
                    // UNPAID and does not react to isUpdatingTrip. The button itself is still
                    // disabled along with Paid while an update is running.
                    Button(
                        onClick = remember {
                            // remember with no keys keeps the first instance for as long as this
                            // call site stays in composition. That instance holds the three state
                            // objects passed the first time. If this class is later built with
                            // different holders, this button keeps using the earlier ones until
                            // the payment branch leaves composition.
                            OpenUnpaidReasonDialogAction(selectedUnpaidReason, customUnpaidReason, showUnpaidDialog)
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !isUpdatingTrip.value,
                        shape = RoundedCornerShape(999.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = DriverBlue,
                            contentColor = DriverWhite
                        )
                    ) { Text("UNPAID") }
                }
            }

            else -> Unit
        }
    }

}
