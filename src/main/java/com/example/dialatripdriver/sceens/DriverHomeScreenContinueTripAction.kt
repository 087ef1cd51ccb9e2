/*
 * Sends a "continue" outcome for one trip to the backend when invoked as a click handler, then
 * writes the reply into shared Compose state. Implementing () -> Unit lets an instance be passed
 * straight to a button as its callback. The isUpdatingTrip flag blocks overlapping submissions and
 * is cleared on every exit path. The request runs on Dispatchers.IO, and the results are applied
 * back in the launching scope's context. Session-expiry or force-logout replies trigger a forced
 * logout, other failures set backendStatusMessage, and success replaces activeTrip using the
 * backend's riderFeedbackLabel.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * The trip is fixed at construction, so each trip needs its own instance. The state holders are
 * shared with the screen, so writes made here update its UI directly.
 */
internal class DriverHomeScreenContinueTripAction(
    private val scope: CoroutineScope,
    private val isUpdatingTrip: MutableState<Boolean>,
    private val trip: TripsApi.TripItem,
    private val backendStatusMessage: MutableState<String>,
    private val isActiveTripExpanded: MutableState<Boolean>,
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
    private val mapCameraPrefs: SharedPreferences?,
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
    private val activeRouteCalcToken: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // A tap while a request is still in flight is ignored, so only one outcome request runs at
        // a time.
        if (isUpdatingTrip.value) return
        // The flag is set before launching, so repeated invokes that arrive before the coroutine
        // starts are rejected and the label switches at once.
        isUpdatingTrip.value = true
        scope.launch {
            try {
                val res = withContext(Dispatchers.IO) { TripsApi.setTripOutcomeSuspend(trip.id, "continue") }
                // Session expiry can arrive as the top-level error, the body's error, or the
                // body's code, and any one of them counts.
                val expiredForDriver = res.error == "identity_session_expired" ||
                    res.body?.optString("error") == "identity_session_expired" ||
                    res.body?.optString("code") == "identity_session_expired"
                // Returning skips all later state updates, and the finally block still clears the
                // updating flag.
                if (expiredForDriver || DriverVerificationGate.isForceLogoutError(res)) {
                    DriverVerificationGate.forceLogout(context, "Your account has been logged out")
                    return@launch
                }
                // A pending-review lock only records a message and does not stop processing, so
                // the status checks below still run. The default text is used when the body has no
                // message key.
                if (res.body?.optString("lockReason") == "pending_admin_review") {
                    verificationMessage.value = res.body.optString("message", "Complete verification to go live. Under admin review — check back later.")
                }
                // A 409 is allowed through to the label check, while a 404 or a 500 stops here
                // with an error message. Statuses below 400 also continue.
                if (res.status >= 400 && res.status != 409) {
                    backendStatusMessage.value = res.userMessage("Failed to update trip outcome.")
                    return@launch
                }
                val status = res.body?.optString("riderFeedbackLabel")
                // On a non-null body, optString returns an empty string for a missing key, so this
                // check covers both a null body and an absent label.
                if (status.isNullOrBlank()) {
                    backendStatusMessage.value = res.userMessage("Unable to update trip right now.")
                    return@launch
                }
                // The label is applied to the trip captured at construction, not to whatever
                // activeTrip currently holds.
                activeTrip.value = TripStateEngine.applyBackendStatus(trip, status)
                isActiveTripExpanded.value = true
                // A null body falls back to an empty string, which clears any earlier error text.
                backendStatusMessage.value = res.body?.optString("message") ?: ""
            } catch (_: Exception) {
                // Any thrown exception, including a network failure, ends with this generic
                // message.
                backendStatusMessage.value = "Failed to update trip outcome."
            } finally {
                // This runs after every path, including the early returns, so the button label
                // returns to "Continue Trip".
                isUpdatingTrip.value = false
            }
        }
    }
}
