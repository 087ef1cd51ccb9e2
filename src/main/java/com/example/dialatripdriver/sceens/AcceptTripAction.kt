/*
 * Turns a tap on an offered trip into a guarded, asynchronous call to sendTripOffer.
 * AcceptTripAction holds one trip plus a large set of shared Compose state holders, map objects
 * and preferences, and is itself a no-argument function, so it can be passed wherever a () -> Unit
 * handler is expected. On each invocation it checks the lock flag, the session driver id and the
 * in-flight trip id, in that order. It marks the trip as being accepted, then launches a coroutine
 * on the supplied scope that forwards every held object to sendTripOffer under the same parameter
 * names.
 */
package com.example.dialatripdriver.sceens

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.dialatripdriver.OsrmApi
import com.example.dialatripdriver.SessionManager
import com.example.dialatripdriver.TripsApi

import kotlinx.coroutines.launch

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Apart from trip, scope, isDriverLocked and isAcceptingTripId, invoke never reads these
 * constructor values; it only forwards them to sendTripOffer. Because they are references to state
 * holders rather than plain values, any writes made through them reach the same state that other
 * code reading those holders observes. mapView may be null and is passed on as it is.
 */
internal class AcceptTripAction(
    private val trip: TripsApi.TripItem,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val isDriverLocked: androidx.compose.runtime.MutableState<Boolean>,
    private val isAcceptingTripId: androidx.compose.runtime.MutableState<String?>,
    private val offeredTripIds: SnapshotStateList<String>,
    private val context: Context,
    private val availableTrips: SnapshotStateList<TripsApi.TripItem>,
    private val driverLocationText: androidx.compose.runtime.MutableState<String>,
    private val driverLat: androidx.compose.runtime.MutableState<Double?>,
    private val driverLng: androidx.compose.runtime.MutableState<Double?>,
    private val mapView: MapView?,
    private val driverLiveMarker: androidx.compose.runtime.MutableState<Marker?>,
    private val lastDriverMarkerLat: androidx.compose.runtime.MutableDoubleState,
    private val lastDriverMarkerLng: androidx.compose.runtime.MutableDoubleState,
    private val activeTrip: androidx.compose.runtime.MutableState<TripsApi.TripItem?>,
    private val lastDriverMarkerRotation: androidx.compose.runtime.MutableState<Float?>,
    private val driverMapFollowPausedByUser: androidx.compose.runtime.MutableState<Boolean>,
    private val lastCameraLat: androidx.compose.runtime.MutableDoubleState,
    private val lastCameraLng: androidx.compose.runtime.MutableDoubleState,
    private val lastCameraZoom: androidx.compose.runtime.MutableDoubleState,
    private val mapCameraPrefs: android.content.SharedPreferences,
    private val lastDriverCameraFollowLat: androidx.compose.runtime.MutableDoubleState,
    private val lastDriverCameraFollowLng: androidx.compose.runtime.MutableDoubleState,
    private val lastDriverCameraFollowAtMs: androidx.compose.runtime.MutableState<Long>,
    private val hasInitialCameraPositioned: androidx.compose.runtime.MutableState<Boolean>,
    private val mapCameraMode: androidx.compose.runtime.MutableState<MapCameraMode>,
    private val isSessionHydrating: androidx.compose.runtime.MutableState<Boolean>,
    private val driverVerified: androidx.compose.runtime.MutableState<Boolean?>,
    private val verificationMessage: androidx.compose.runtime.MutableState<String>,
    private val driverLockAccountStatus: androidx.compose.runtime.MutableState<String>,
    private val driverLockVerificationStatus: androidx.compose.runtime.MutableState<String>,
    private val driverLockMessage: androidx.compose.runtime.MutableState<String>,
    private val previewTrip: androidx.compose.runtime.MutableState<TripsApi.TripItem?>,
    private val backendStatusMessage: androidx.compose.runtime.MutableState<String>,
    private val isActiveTripExpanded: androidx.compose.runtime.MutableState<Boolean>,
    private val hasAutoExpandedPickup: androidx.compose.runtime.MutableState<Boolean>,
    private val hasAutoExpandedDropoff: androidx.compose.runtime.MutableState<Boolean>,
    private val isAutoAdvancingPickup: androidx.compose.runtime.MutableState<Boolean>,
    private val isAutoAdvancingDropoff: androidx.compose.runtime.MutableState<Boolean>,
    private val driverUiStage: androidx.compose.runtime.MutableState<DriverUiStage>,
    private val liveTrackingPushTripId: androidx.compose.runtime.MutableState<String?>,
    private val routeInfoTripId: androidx.compose.runtime.MutableState<String?>,
    private val estimatedDistanceKm: androidx.compose.runtime.MutableDoubleState,
    private val estimatedDurationMin: androidx.compose.runtime.MutableDoubleState,
    private val currentRouteSteps: androidx.compose.runtime.MutableState<List<OsrmApi.RouteStep>>,
    private val passengerBanSafetyAlertTripId: androidx.compose.runtime.MutableState<String?>,
    private val passengerBanSafetyAlertMessage: androidx.compose.runtime.MutableState<String?>,
    private val isDriverActive: androidx.compose.runtime.MutableState<Boolean>,
    private val isRecalculatingActiveRoute: androidx.compose.runtime.MutableState<Boolean>,
    private val lastActiveRouteCalcTripId: androidx.compose.runtime.MutableState<String?>,
    private val lastActiveRouteCalcLat: androidx.compose.runtime.MutableState<Double?>,
    private val lastActiveRouteCalcLng: androidx.compose.runtime.MutableState<Double?>,
    private val lastActiveRouteCalcAtMs: androidx.compose.runtime.MutableState<Long>,
    private val activeRouteCalcToken: androidx.compose.runtime.MutableIntState,
) : () -> Unit {
    // Returns immediately in the guarded cases; otherwise it returns right after starting the
    // coroutine, before the offer work has run.
    override fun invoke() {
        // A locked driver cannot start an acceptance, and in that case no state is touched.
        if (isDriverLocked.value) return
        // Trimming means a session id of " 42 " is sent as "42", while an id of only spaces
        // becomes empty and is caught by the next check.
        val driverId = SessionManager.userId.trim()
        // Without a driver id there is nothing to send an offer for, so the tap is dropped
        // silently.
        if (driverId.isBlank()) return
        // Ignore repeated taps while this trip is already being accepted
        if (isAcceptingTripId.value == trip.id) return

        // Set before launching rather than inside the coroutine, so a second tap that arrives
        // before the coroutine starts already sees this id and is rejected. Only one id is
        // tracked: if trip A is in flight and trip B is tapped, B proceeds and replaces A here,
        // and a later tap on A then passes the duplicate check. Nothing in this class clears the
        // value; the holder is handed to sendTripOffer with the other state.
        isAcceptingTripId.value = trip.id
        // Runs the offer on the caller's scope, so invoke does not block the caller. If that scope
        // is cancelled, the launched coroutine is cancelled with it.
        scope.launch {
            // The trimmed driverId is passed explicitly, so sendTripOffer uses the id that passed
            // the blank check rather than reading SessionManager again. Every other argument is
            // the matching constructor value under the same name.
            sendTripOffer(
                trip = trip,
                driverId = driverId,
                isAcceptingTripId = isAcceptingTripId,
                offeredTripIds = offeredTripIds,
                context = context,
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
    }
}
