/*
 * Turns a button click into a function object: the class implements () -> Unit, so an instance can
 * be passed anywhere a no-argument callback is expected. Its constructor captures a coroutine
 * scope, the trip, many Compose state holders, map objects and shared preferences, and keeps them
 * unchanged. Each invocation checks and sets the shared isUpdatingTrip flag, then launches
 * startWaitingTime in the captured scope, passing every captured value by name. The state holders
 * are shared objects, so anything startWaitingTime writes into them is seen by every composable
 * that reads the same holders.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState
import com.example.dialatripdriver.OsrmApi
import com.example.dialatripdriver.TripsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This class reads only scope and isUpdatingTrip; every other constructor parameter is stored just
 * to be forwarded. isUpdatingTrip is the one holder it both reads and writes. mapView is nullable
 * and is passed on as it is, so the launched call receives null when no map view exists.
 */
internal class StartWaitingClick(
	private val scope: CoroutineScope,
	private val isUpdatingTrip: MutableState<Boolean>,
	private val trip: TripsApi.TripItem,
	private val backendStatusMessage: MutableState<String>,
	private val availableTrips: androidx.compose.runtime.snapshots.SnapshotStateList<TripsApi.TripItem>,
	private val context: android.content.Context,
	private val driverLocationText: MutableState<String>,
	private val driverLat: MutableState<Double?>,
	private val driverLng: MutableState<Double?>,
	private val mapView: org.osmdroid.views.MapView?,
	private val driverLiveMarker: MutableState<org.osmdroid.views.overlay.Marker?>,
	private val lastDriverMarkerLat: androidx.compose.runtime.MutableDoubleState,
	private val lastDriverMarkerLng: androidx.compose.runtime.MutableDoubleState,
	private val activeTrip: MutableState<TripsApi.TripItem?>,
	private val lastDriverMarkerRotation: MutableState<Float?>,
	private val driverMapFollowPausedByUser: MutableState<Boolean>,
	private val lastCameraLat: androidx.compose.runtime.MutableDoubleState,
	private val lastCameraLng: androidx.compose.runtime.MutableDoubleState,
	private val lastCameraZoom: androidx.compose.runtime.MutableDoubleState,
	private val mapCameraPrefs: android.content.SharedPreferences,
	private val lastDriverCameraFollowLat: androidx.compose.runtime.MutableDoubleState,
	private val lastDriverCameraFollowLng: androidx.compose.runtime.MutableDoubleState,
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
	private val estimatedDistanceKm: androidx.compose.runtime.MutableDoubleState,
	private val estimatedDurationMin: androidx.compose.runtime.MutableDoubleState,
	private val currentRouteSteps: MutableState<List<OsrmApi.RouteStep>>,
	private val passengerBanSafetyAlertTripId: MutableState<String?>,
	private val passengerBanSafetyAlertMessage: MutableState<String?>,
	private val isDriverActive: MutableState<Boolean>,
	private val isRecalculatingActiveRoute: MutableState<Boolean>,
	private val lastActiveRouteCalcTripId: MutableState<String?>,
	private val lastActiveRouteCalcLat: MutableState<Double?>,
	private val lastActiveRouteCalcLng: MutableState<Double?>,
	private val lastActiveRouteCalcAtMs: MutableState<Long>,
	private val activeRouteCalcToken: androidx.compose.runtime.MutableIntState,
) : () -> Unit {
	
	// The flag check, the flag set and the launch all run on the calling thread before any
	// suspension. Depending on the scope's dispatcher, the launched body may run only after invoke
	// has returned.
	override fun invoke() {
		// This guards against duplicate taps: while an update is in progress, a click does
		// nothing. For example, with two quick taps the first sets the flag to true, and the
		// second returns here without launching a second call.
		if (isUpdatingTrip.value) return
		
		// The flag is set before the launch, so a click that arrives before the coroutine starts
		// still sees true. This class never clears the flag. Clearing it is left to the code that
		// receives isUpdatingTrip, and until that happens every later invocation returns at the
		// guard above.
		isUpdatingTrip.value = true
		
		// The work is tied to the captured scope, so cancelling that scope also cancels the
		// launched call at its next suspension point.
		scope.launch {
			// The arguments are passed by name, so each holder reaches the parameter of the same
			// name whatever order startWaitingTime declares them in. The scope is passed too, so
			// the callee gets the same scope this click was launched in.
			startWaitingTime(
				trip = trip,
				isUpdatingTrip = isUpdatingTrip,
				backendStatusMessage = backendStatusMessage,
				availableTrips = availableTrips,
				context = context,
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
				activeRouteCalcToken = activeRouteCalcToken,
				scope = scope,
			)
		}
	}
}
