/*
 * Renders one page of the driver's trip-request pager. It takes the trip at the page index from
 * the shared availableTrips list, works out the values the request card shows, and passes them
 * with an AcceptTripAction to DriverCyberTripRequestCard. The class holds the screen's Compose
 * state objects and SharedPreferences rather than their values, so each invoke reads current
 * values during composition and recomposes when any state it read changes. Every constructor state
 * is passed unchanged to AcceptTripAction, so the action and this page share the same objects.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.dialatripdriver.OsrmApi
import com.example.dialatripdriver.TripsApi
import kotlinx.coroutines.CoroutineScope
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import kotlin.math.roundToInt

internal class DriverHomeScreenPagerPage(
    private val availableTrips: SnapshotStateList<TripsApi.TripItem>,
    private val offeredTripIds: SnapshotStateList<String>,
    private val isRequestBrowserExpanded: MutableState<Boolean>,
    private val routeInfoTripId: MutableState<String?>,
    private val estimatedDistanceKm: MutableDoubleState,
    private val estimatedDurationMin: MutableDoubleState,
    private val isAcceptingTripId: MutableState<String?>,
    private val passengerFullName: MutableState<String>,
    private val passengerPhotoUrl: MutableState<String?>,
    private val passengerTrustSummary: MutableState<TripsApi.PassengerTrustSummary?>,
    private val scope: CoroutineScope,
    private val isDriverLocked: MutableState<Boolean>,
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
    private val driverLockAccountStatus: MutableState<String>,
    private val driverLockVerificationStatus: MutableState<String>,
    private val driverLockMessage: MutableState<String>,
    private val previewTrip: MutableState<TripsApi.TripItem?>,
    private val backendStatusMessage: MutableState<String>,
    private val isActiveTripExpanded: MutableState<Boolean>,
    private val hasAutoExpandedPickup: MutableState<Boolean>,
    private val hasAutoExpandedDropoff: MutableState<Boolean>,
    private val isAutoAdvancingPickup: MutableState<Boolean>,
    private val isAutoAdvancingDropoff: MutableState<Boolean>,
    private val driverUiStage: MutableState<DriverUiStage>,
    private val liveTrackingPushTripId: MutableState<String?>,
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
) {
    // Must be called from composition with 0 <= pageIndex < availableTrips.size; any other index
    // throws IndexOutOfBoundsException at the list read.
    @Composable
    operator fun invoke(pagerScope: PagerScope, pageIndex: Int) {
        val trip = availableTrips[pageIndex]
        // The total comes from the same snapshot list, so the card's page count follows additions
        // and removals on the next recomposition.
        val total = availableTrips.size
        val expanded = isRequestBrowserExpanded.value
        // roundToInt rounds to the nearest whole number with ties going up, so 149.5 shows as 150
        // and 149.4 as 149; a NaN fare throws.
        val fare = trip.estimatedFare.roundToInt()

        // Route estimates are single values shared by all pages and tagged by routeInfoTripId, and
        // only the page whose trip id matches shows them. With routeInfoTripId "t1", page "t1"
        // might show 12.4 km while page "t2" shows 0.0.
        val distance = if (routeInfoTripId.value == trip.id) estimatedDistanceKm.doubleValue else 0.0
        val duration = if (routeInfoTripId.value == trip.id) estimatedDurationMin.doubleValue else 0.0
        // Only the page whose trip id equals isAcceptingTripId is marked as accepting.
        val accepting = isAcceptingTripId.value == trip.id
        // This membership check reads the snapshot list, so adding or removing this id recomposes
        // the page with the new offered flag.
        val offered = trip.id in offeredTripIds
        // Name, photo and trust summary are not keyed by trip, so every page shows the same
        // current passenger values. The name goes through compactPersonName with "Passenger" as
        // its second argument.
        val passengerName = compactPersonName(passengerFullName.value, "Passenger")
        val passengerPhoto = passengerPhotoUrl.value
        val passengerTrust = passengerTrustSummary.value
        // With no keys, remember keeps one lambda for this page's composition. The lambda reads
        // and flips the state at call time, so it never works on a stale value: false becomes true
        // on the first tap and false again on the second.
        val toggleRequestBrowser: () -> Unit = remember {
            { isRequestBrowserExpanded.value = !isRequestBrowserExpanded.value }
        }
        // A new AcceptTripAction is built on every recomposition and is not remembered, so it
        // always carries the current trip. It receives the same state objects this page holds, so
        // any changes it makes are seen by this page and by the rest of the screen.
        val actions = AcceptTripAction(
            trip = trip,
            scope = scope,
            isDriverLocked = isDriverLocked,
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
            activeRouteCalcToken = activeRouteCalcToken,
        )
        // The arguments are positional, so their order must match the card's parameter list.
        // Swapping distance and duration, which are both Double, would still compile.
        DriverCyberTripRequestCard(
            trip,
            pageIndex,
            total,
            expanded,
            fare,
            distance,
            duration,
            accepting,
            offered,
            passengerName,
            passengerPhoto,
            passengerTrust,
            toggleRequestBrowser,
            actions,
        )
    }
}
