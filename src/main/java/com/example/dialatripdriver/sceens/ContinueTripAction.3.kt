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
 * Click handler for the Continue Trip button. It keeps the screen's state holders so the launched
 * coroutine can write back to them. waitingRunning is a plain Boolean, so it keeps the value it
 * had when this object was built.
 */
internal class ContinueTripAction(
    val scope: CoroutineScope,
    val isUpdatingTrip: MutableState<Boolean>,
    val waitingRunning: Boolean,
    val trip: TripsApi.TripItem,
    val backendStatusMessage: MutableState<String>,
    val isActiveTripExpanded: MutableState<Boolean>,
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
    val driverVerified: MutableState<Boolean>,
    val verificationMessage: MutableState<String>,
    val isDriverLocked: MutableState<Boolean>,
    val driverLockAccountStatus: MutableState<String>,
    val driverLockVerificationStatus: MutableState<String>,
    val driverLockMessage: MutableState<String>,
    val previewTrip: MutableState<TripsApi.TripItem?>,
    val hasAutoExpandedPickup: MutableState<Boolean>,
    val hasAutoExpandedDropoff: MutableState<Boolean>,
    val isAutoAdvancingPickup: MutableState<Boolean>,
    val isAutoAdvancingDropoff: MutableState<Boolean>,
    val driverUiStage: MutableState<DriverUiStage>,
    val liveTrackingPushTripId: MutableState<String?>,
    val routeInfoTripId: MutableState<String?>,
    val estimatedDistanceKm: MutableDoubleState,
    val estimatedDurationMin: MutableDoubleState,
    val currentRouteSteps: MutableState<List<OsrmApi.RouteStep>>,
    val passengerBanSafetyAlertTripId: MutableState<String?>,
    val passengerBanSafetyAlertMessage: MutableState<String>,
    val isDriverActive: MutableState<Boolean>,
    val isRecalculatingActiveRoute: MutableState<Boolean>,
    val lastActiveRouteCalcTripId: MutableState<String?>,
    val lastActiveRouteCalcLat: MutableState<Double?>,
    val lastActiveRouteCalcLng: MutableState<Double?>,
    val lastActiveRouteCalcAtMs: MutableState<Long>,
    val activeRouteCalcToken: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Ignore taps while a trip update is already in flight
        if (isUpdatingTrip.value) return
        // Set before launching so that a second tap arriving before the coroutine starts is
        // already rejected. This class never clears the flag; it is passed to the coroutine along
        // with the rest of the state.
        isUpdatingTrip.value = true

        // These arguments are positional, and many share a type, such as several
        // MutableDoubleState and MutableState<String?> values. A swapped order still compiles, so
        // keep it matching ContinueTripCoroutine's parameter list.
        scope.launch(
            block = ContinueTripCoroutine(
                waitingRunning, trip, isUpdatingTrip, backendStatusMessage, isActiveTripExpanded,
                availableTrips, context, driverLocationText, driverLat, driverLng, mapView,
                driverLiveMarker, lastDriverMarkerLat, lastDriverMarkerLng, activeTrip,
                lastDriverMarkerRotation, driverMapFollowPausedByUser, lastCameraLat,
                lastCameraLng, lastCameraZoom, mapCameraPrefs, lastDriverCameraFollowLat,
                lastDriverCameraFollowLng, lastDriverCameraFollowAtMs, hasInitialCameraPositioned,
                mapCameraMode, isSessionHydrating, driverVerified, verificationMessage,
                isDriverLocked, driverLockAccountStatus, driverLockVerificationStatus,
                driverLockMessage, previewTrip, hasAutoExpandedPickup,
                hasAutoExpandedDropoff, isAutoAdvancingPickup, isAutoAdvancingDropoff,
                driverUiStage, liveTrackingPushTripId, routeInfoTripId, estimatedDistanceKm,
                estimatedDurationMin, currentRouteSteps, passengerBanSafetyAlertTripId,
                passengerBanSafetyAlertMessage, isDriverActive, isRecalculatingActiveRoute,
                lastActiveRouteCalcTripId, lastActiveRouteCalcLat, lastActiveRouteCalcLng,
                lastActiveRouteCalcAtMs, activeRouteCalcToken, scope
            )
        )
    }
}
