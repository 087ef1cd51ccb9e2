/*
 * Shows a route preview for the trip on the request pager's current page. It picks that trip from
 * the available list and puts the screen into the expanded, idle browsing state with the camera
 * mode set to HOLD. It then passes the trip and the shared route, marker and driver-position state
 * to drawPreviewRoute.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.dialatripdriver.OsrmApi
import com.example.dialatripdriver.TripsApi
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

suspend fun previewFirstTripRoute(
    availableTrips: SnapshotStateList<TripsApi.TripItem>,
    requestPagerState: PagerState,
    previewTrip: MutableState<TripsApi.TripItem?>,
    isRequestBrowserExpanded: MutableState<Boolean>,
    driverUiStage: MutableState<DriverUiStage>,
    mapCameraMode: MutableState<MapCameraMode>,
    mapView: MapView?,
    routeInfoTripId: MutableState<String?>,
    estimatedDistanceKm: MutableDoubleState,
    estimatedDurationMin: MutableDoubleState,
    currentRouteSteps: MutableState<List<OsrmApi.RouteStep>>,
    activeTrip: MutableState<TripsApi.TripItem?>,
    driverLiveMarker: MutableState<Marker?>,
    driverLat: MutableState<Double?>,
    driverLng: MutableState<Double?>,
    lastDriverMarkerRotation: MutableState<Float?>,
    context: Context
) {
    // With no trips there is nothing to preview, and coerceIn(0, -1) would throw because lastIndex
    // would be -1.
    if (availableTrips.isEmpty()) return

    // The pager page can outrun a list that has shrunk; clamping keeps it valid, so page 5 with 3
    // trips previews index 2.
    val previewIndex = requestPagerState.currentPage.coerceIn(
        0,
        availableTrips.lastIndex
    )
    val trip = availableTrips[previewIndex]

    // UI state is set before drawPreviewRoute is called.
    previewTrip.value = trip
    isRequestBrowserExpanded.value = true
    driverUiStage.value = DriverUiStage.IDLE
    mapCameraMode.value = MapCameraMode.HOLD

    drawPreviewRoute(
        mapView = mapView,
        routeInfoTripId = routeInfoTripId,
        estimatedDistanceKm = estimatedDistanceKm,
        estimatedDurationMin = estimatedDurationMin,
        currentRouteSteps = currentRouteSteps,
        activeTrip = activeTrip,
        driverLiveMarker = driverLiveMarker,
        driverLat = driverLat,
        driverLng = driverLng,
        lastDriverMarkerRotation = lastDriverMarkerRotation,
        context = context,
        trip = trip
    )
}
