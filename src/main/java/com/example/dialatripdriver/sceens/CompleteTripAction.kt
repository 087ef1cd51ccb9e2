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
 * Click handler that completes the trip. It reads and writes only isUpdatingTrip itself and
 * forwards every other state holder to completeTrip. The trip is fixed when the action is built,
 * so each tap acts on that trip.
 */
internal class CompleteTripAction(
    private val scope: CoroutineScope,
    private val isUpdatingTrip: MutableState<Boolean>,
    private val trip: TripsApi.TripItem,
    private val backendStatusMessage: MutableState<String>,
    private val liveTrackingPushTripId: MutableState<String?>,
    private val postTripSafetyTrackingTripId: MutableState<String?>,
    private val postTripSafetyTrackingUntilMs: MutableState<Long>,
    private val context: Context,
    private val ratingTripId: MutableState<String?>,
    private val showTripRatingDialog: MutableState<Boolean>,
    private val availableTrips: SnapshotStateList<TripsApi.TripItem>,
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
    private val driverUiStage: MutableState<DriverUiStage>,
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
) : () -> Unit {
    override fun invoke() {
        // Ignore taps while a trip update is already in flight.
        if (!isUpdatingTrip.value) {
            // Set synchronously, before launch, so a second tap arriving before the coroutine
            // starts already sees true and is dropped. This class never clears the flag. It is
            // handed to completeTrip, so taps stay ignored until something else sets it back to
            // false.
            isUpdatingTrip.value = true
            // Arguments are positional and many share a type, such as MutableState<String> and
            // MutableDoubleState. Keep this order in step with completeTrip's parameters: a swap
            // of two same-typed entries still compiles but wires the wrong state. The scope is
            // passed along so the job can launch further work.
            scope.launch { completeTrip(
                trip,
                isUpdatingTrip,
                backendStatusMessage,
                liveTrackingPushTripId,
                postTripSafetyTrackingTripId,
                postTripSafetyTrackingUntilMs,
                context,
                ratingTripId,
                showTripRatingDialog,
                availableTrips,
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
                isActiveTripExpanded,
                hasAutoExpandedPickup,
                hasAutoExpandedDropoff,
                isAutoAdvancingPickup,
                isAutoAdvancingDropoff,
                driverUiStage,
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
            )}
        }
    }
}
