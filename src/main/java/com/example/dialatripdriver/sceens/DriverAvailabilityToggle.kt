/*
 * Switches the driver's shift on or off. When invoked, it asks DriverAvailabilityApi for the
 * available or offline status, then applies the server's answer to the shared Compose state it was
 * built with. On success it starts or stops TripPollingService and resets the trip list and map
 * artifacts. It also seeds a default camera when none is stored, saves a snapshot through
 * DriverSessionStore, clears the active-route calculation fields and refreshes the online trip
 * list. On failure it rolls back the request browser and reports the error. A busy flag blocks
 * overlapping requests and is cleared once either branch has run.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.dialatripdriver.OsrmApi
import com.example.dialatripdriver.TripsApi
import com.example.dialatripdriver.notifications.TripPollingService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Built with the screen's state holders. The plain constructor parameters only back the delegated
 * properties below, while scope, context, mapView, availableTrips and mapCameraPrefs are used
 * directly. activating chooses the requested status, but the state applied afterwards follows the
 * Boolean the server returns.
 */
internal class DriverAvailabilityToggle(
    private val scope: CoroutineScope,
    isUpdatingDriverAvailabilityState: MutableState<Boolean>,
    private val activating: Boolean,
    private val context: Context,
    private val availableTrips: SnapshotStateList<TripsApi.TripItem>,
    isDriverActiveState: MutableState<Boolean>,
    showDriverModeDialogState: MutableState<Boolean>,
    previewTripState: MutableState<TripsApi.TripItem?>,
    isRequestBrowserExpandedState: MutableState<Boolean>,
    driverLocationTextState: MutableState<String>,
    driverLatState: MutableState<Double?>,
    driverLngState: MutableState<Double?>,
    private val mapView: MapView,
    driverLiveMarkerState: MutableState<Marker?>,
    lastDriverMarkerLatState: MutableDoubleState,
    lastDriverMarkerLngState: MutableDoubleState,
    activeTripState: MutableState<TripsApi.TripItem?>,
    lastDriverMarkerRotationState: MutableState<Float?>,
    driverMapFollowPausedByUserState: MutableState<Boolean>,
    lastCameraLatState: MutableDoubleState,
    lastCameraLngState: MutableDoubleState,
    lastCameraZoomState: MutableDoubleState,
    private val mapCameraPrefs: SharedPreferences,
    lastDriverCameraFollowLatState: MutableDoubleState,
    lastDriverCameraFollowLngState: MutableDoubleState,
    lastDriverCameraFollowAtMsState: MutableState<Long>,
    hasInitialCameraPositionedState: MutableState<Boolean>,
    mapCameraModeState: MutableState<MapCameraMode>,
    isSessionHydratingState: MutableState<Boolean>,
    driverVerifiedState: MutableState<Boolean?>,
    verificationMessageState: MutableState<String>,
    isDriverLockedState: MutableState<Boolean>,
    driverLockAccountStatusState: MutableState<String>,
    driverLockVerificationStatusState: MutableState<String>,
    driverLockMessageState: MutableState<String>,
    backendStatusMessageState: MutableState<String>,
    isActiveTripExpandedState: MutableState<Boolean>,
    hasAutoExpandedPickupState: MutableState<Boolean>,
    hasAutoExpandedDropoffState: MutableState<Boolean>,
    isAutoAdvancingPickupState: MutableState<Boolean>,
    isAutoAdvancingDropoffState: MutableState<Boolean>,
    driverUiStageState: MutableState<DriverUiStage>,
    liveTrackingPushTripIdState: MutableState<String?>,
    routeInfoTripIdState: MutableState<String?>,
    estimatedDistanceKmState: MutableDoubleState,
    estimatedDurationMinState: MutableDoubleState,
    currentRouteStepsState: MutableState<List<OsrmApi.RouteStep>>,
    passengerBanSafetyAlertTripIdState: MutableState<String?>,
    passengerBanSafetyAlertMessageState: MutableState<String?>,
    isRecalculatingActiveRouteState: MutableState<Boolean>,
    lastActiveRouteCalcTripIdState: MutableState<String?>,
    lastActiveRouteCalcLatState: MutableState<Double?>,
    lastActiveRouteCalcLngState: MutableState<Double?>,
    lastActiveRouteCalcAtMsState: MutableState<Long>,
    activeRouteCalcTokenState: MutableIntState,
) : () -> Unit {
    // Each property delegates to its MutableState, so reads see the current shared value and
    // writes go straight into Compose state and trigger recomposition; the val ones are only read
    // here, the var ones are also written.
    private var isUpdatingDriverAvailability by isUpdatingDriverAvailabilityState
    private var isDriverActive by isDriverActiveState
    private var showDriverModeDialog by showDriverModeDialogState
    private var previewTrip by previewTripState
    private var isRequestBrowserExpanded by isRequestBrowserExpandedState
    private var driverLocationText by driverLocationTextState
    private var driverLat by driverLatState
    private var driverLng by driverLngState
    private var driverLiveMarker by driverLiveMarkerState
    private var lastDriverMarkerLat by lastDriverMarkerLatState
    private var lastDriverMarkerLng by lastDriverMarkerLngState
    private var activeTrip by activeTripState
    private var lastDriverMarkerRotation by lastDriverMarkerRotationState
    private var driverMapFollowPausedByUser by driverMapFollowPausedByUserState
    private var lastCameraLat by lastCameraLatState
    private var lastCameraLng by lastCameraLngState
    private var lastCameraZoom by lastCameraZoomState
    private var hasInitialCameraPositioned by hasInitialCameraPositionedState
    private var mapCameraMode by mapCameraModeState
    private val isSessionHydrating by isSessionHydratingState
    private val driverVerified by driverVerifiedState
    private val verificationMessage by verificationMessageState
    private val isDriverLocked by isDriverLockedState
    private val driverLockAccountStatus by driverLockAccountStatusState
    private val driverLockVerificationStatus by driverLockVerificationStatusState
    private val driverLockMessage by driverLockMessageState
    private var backendStatusMessage by backendStatusMessageState
    private val isActiveTripExpanded by isActiveTripExpandedState
    private val hasAutoExpandedPickup by hasAutoExpandedPickupState
    private val hasAutoExpandedDropoff by hasAutoExpandedDropoffState
    private val isAutoAdvancingPickup by isAutoAdvancingPickupState
    private val isAutoAdvancingDropoff by isAutoAdvancingDropoffState
    private val driverUiStage by driverUiStageState
    private val liveTrackingPushTripId by liveTrackingPushTripIdState
    private val routeInfoTripId by routeInfoTripIdState
    private val estimatedDistanceKm by estimatedDistanceKmState
    private val estimatedDurationMin by estimatedDurationMinState
    private val currentRouteSteps by currentRouteStepsState
    private val passengerBanSafetyAlertTripId by passengerBanSafetyAlertTripIdState
    private val passengerBanSafetyAlertMessage by passengerBanSafetyAlertMessageState
    private var isRecalculatingActiveRoute by isRecalculatingActiveRouteState
    private var lastActiveRouteCalcTripId by lastActiveRouteCalcTripIdState
    private var lastActiveRouteCalcLat by lastActiveRouteCalcLatState
    private var lastActiveRouteCalcLng by lastActiveRouteCalcLngState
    private var lastActiveRouteCalcAtMs by lastActiveRouteCalcAtMsState
    private var activeRouteCalcToken by activeRouteCalcTokenState

    override fun invoke() {
                        // Ignore repeated taps while an update is in flight
                        if (isUpdatingDriverAvailability) return
                        // Set synchronously, before the coroutine launches, so a second tap that
                        // arrives before the request starts is already rejected by the check
                        // above.
                        isUpdatingDriverAvailability = true

                        scope.launch {
                            // The request comes from activating, e.g. activating = true sends
                            // STATUS_AVAILABLE; the success branch then works from the reported
                            // isAvailable rather than from activating.
                            val targetStatus = if (activating) {
                                DriverAvailabilityApi.STATUS_AVAILABLE
                            } else {
                                DriverAvailabilityApi.STATUS_OFFLINE
                            }

                            // updateAvailability returns a Result whose Boolean success value is
                            // the shift state that everything in onSuccess applies.
                            DriverAvailabilityApi.updateAvailability(targetStatus)
                                .onSuccess { isAvailable ->
                                    isDriverActive = isAvailable
                                    // Saved where TripPollingService reads it; the service polls
                                    // in the background only while the shift is on.
                                    saveDriverMode(context, isAvailable)
                                    if (isAvailable) TripPollingService.start(context) else TripPollingService.stop(context)
                                    showDriverModeDialog = false
                                    // Going offline empties the trip list and the preview and
                                    // collapses the browser; going online expands the request
                                    // browser instead.
                                    if (!isAvailable) {
                                        availableTrips.clear()
                                        previewTrip = null
                                        isRequestBrowserExpanded = false
                                    } else {
                                        isRequestBrowserExpanded = true
                                    }
                                    // The location text carries the shift label here and is
                                    // written into the session snapshot below.
                                    driverLocationText = if (isAvailable) {
                                        "Shift Active"
                                    } else {
                                        "Shift Stopped"
                                    }

                                    // If going offline, completely wipe map artifacts
                                    if (!isAvailable) {
                                        // The marker is removed from the overlay list before its
                                        // reference is dropped; nulling it first would leave it
                                        // drawn with no reference left to remove it by.
                                        if (driverLiveMarker != null) {
                                            mapView.overlays.remove(driverLiveMarker)
                                            driverLiveMarker = null
                                        }
                                        // NaN marks that no marker position is known.
                                        lastDriverMarkerLat = Double.NaN
                                        lastDriverMarkerLng = Double.NaN
                                        // Cleared before the session save below, so the saved
                                        // snapshot holds no active trip after going offline.
                                        activeTrip = null
                                        lastDriverMarkerRotation = null
                                        driverMapFollowPausedByUser = false
                                        driverLat = null
                                        driverLng = null
                                        // Redraws so the removed overlay disappears at once.
                                        mapView.invalidate()
                                    } else {
                                        // Only when any of the three camera values is NaN is the
                                        // map recentred on a fixed default point at zoom 15.5; if
                                        // all three hold numbers, the camera stays where it is.
                                        if (
                                            lastCameraLat.isNaN() ||
                                            lastCameraLng.isNaN() ||
                                            lastCameraZoom.isNaN()
                                        ) {
                                            // The same fixed point is built again for the map sync
                                            // and the trip refresh further down.
                                            val defaultGeoPoint = GeoPoint(-6.1630, 35.7516)
                                            lastCameraLat = defaultGeoPoint.latitude
                                            lastCameraLng = defaultGeoPoint.longitude
                                            lastCameraZoom = 15.5
                                            mapView.controller.setZoom(lastCameraZoom)
                                            mapView.controller.setCenter(defaultGeoPoint)
                                            mapView.invalidate()

                                            // Mirrors the seeded camera into SharedPreferences as
                                            // floats, so the stored values keep fewer digits than
                                            // the doubles; apply() writes asynchronously and
                                            // reports no result.
                                            mapCameraPrefs.edit()
                                                .putFloat(
                                                    PREF_MAP_CAMERA_LAT,
                                                    lastCameraLat.toFloat()
                                                )
                                                .putFloat(
                                                    PREF_MAP_CAMERA_LNG,
                                                    lastCameraLng.toFloat()
                                                )
                                                .putFloat(
                                                    PREF_MAP_CAMERA_ZOOM,
                                                    lastCameraZoom.toFloat()
                                                )
                                                .apply()

                                            // FREE is set here, but when
                                            // hasInitialCameraPositioned is still false the block
                                            // below switches the mode to FOLLOW in the same pass.
                                            mapCameraMode = MapCameraMode.FREE

                                        }
                                    }

                                    // Saves the state as it stands after the updates above, with
                                    // an empty history and the availability the server reported.
                                    // The route-calculation values saved are the ones from before
                                    // the reset that follows this call.
                                    DriverSessionStore.save(
                                        context = context,
                                        verified = driverVerified,
                                        verificationMessage = verificationMessage,
                                        activeTrip = activeTrip,
                                        history = emptyList(),
                                        driverLocked = isDriverLocked,
                                        accountStatus = driverLockAccountStatus,
                                        verificationStatus = driverLockVerificationStatus,
                                        lockMessage = driverLockMessage,
                                        driverLat = driverLat,
                                        driverLng = driverLng,
                                        locationText = driverLocationText,
                                        availability = if (isAvailable) DriverAvailabilityApi.STATUS_AVAILABLE else DriverAvailabilityApi.STATUS_OFFLINE,
                                        isActiveTripExpanded = isActiveTripExpanded,
                                        hasAutoExpandedPickup = hasAutoExpandedPickup,
                                        hasAutoExpandedDropoff = hasAutoExpandedDropoff,
                                        isAutoAdvancingPickup = isAutoAdvancingPickup,
                                        isAutoAdvancingDropoff = isAutoAdvancingDropoff,
                                        driverUiStage = driverUiStage.name,
                                        liveTrackingPushTripId = liveTrackingPushTripId,
                                        routeInfoTripId = routeInfoTripId,
                                        estimatedDistanceKm = estimatedDistanceKm,
                                        estimatedDurationMin = estimatedDurationMin,
                                        currentRouteSteps = currentRouteSteps,
                                        passengerBanSafetyAlertTripId = passengerBanSafetyAlertTripId,
                                        passengerBanSafetyAlertMessage = passengerBanSafetyAlertMessage,
                                        isRecalculatingActiveRoute = isRecalculatingActiveRoute,
                                        lastActiveRouteCalcTripId = lastActiveRouteCalcTripId,
                                        lastActiveRouteCalcLat = lastActiveRouteCalcLat,
                                        lastActiveRouteCalcLng = lastActiveRouteCalcLng,
                                        lastActiveRouteCalcAtMs = lastActiveRouteCalcAtMs,
                                        activeRouteCalcToken = activeRouteCalcToken
                                    )

                                    // Clears the active-route calculation tracking on every
                                    // successful toggle, in both directions; the token returns to
                                    // 0 and the timestamp to 0L.
                                    activeRouteCalcToken = 0
                                    lastActiveRouteCalcAtMs = 0L
                                    lastActiveRouteCalcLat = null
                                    lastActiveRouteCalcLng = null
                                    lastActiveRouteCalcTripId = null
                                    isRecalculatingActiveRoute = false

                                    // Runs once for the shared flag. Example: flag false, network
                                    // up, isAvailable true gives FOLLOW, the map sync runs and the
                                    // flag becomes true. Flag false with no network gives FOLLOW
                                    // and a status message unless hydrating, and the flag still
                                    // becomes true. Later toggles skip this block.
                                    if (!hasInitialCameraPositioned) {
                                        mapCameraMode = MapCameraMode.FOLLOW
                                        if (isNetworkAvailable(context)) {
                                            if (isAvailable) {
                                                // Receives plain values read at this moment,
                                                // including hasInitialCameraPositioned while it is
                                                // still false, and a freshly built default point.
                                                syncDriverMapStateWithDb(
                                                    scope = this@launch,
                                                    context = context,
                                                    mapView = mapView,
                                                    hasInitialCameraPositioned = hasInitialCameraPositioned,
                                                    defaultGeoPoint = GeoPoint(-6.1630, 35.7516),
                                                    driverVerified = driverVerified,
                                                    verificationMessage = verificationMessage,
                                                    activeTrip = activeTrip,
                                                    driverLat = driverLat,
                                                    driverLng = driverLng,
                                                    driverLocationText = driverLocationText,
                                                    driverAvailability = DriverAvailabilityApi.STATUS_AVAILABLE
                                                )
                                            }
                                        } else if (!isSessionHydrating) {
                                            // Skipped while isSessionHydrating is true.
                                            backendStatusMessage =
                                                "Network unavailable. Showing last saved session"
                                        }
                                        // Set even when no sync ran, for example when there is no
                                        // network or the driver has just gone off shift.
                                        hasInitialCameraPositioned = true
                                    }

                                    // Runs after both online and offline transitions; any status
                                    // it reports is written back through setStatus into
                                    // backendStatusMessage.
                                    refreshOnlineTripsOnce(
                                        scope = this@launch,
                                        availableTrips = availableTrips,
                                        defaultGeoPoint = GeoPoint(-6.1630, 35.7516),
                                        context = context,
                                        isSessionHydrating = isSessionHydrating,
                                        setStatus = { backendStatusMessage = it }
                                    )
                                }
                                .onFailure { error ->
                                    // A missing driver record drops the driver back to offline
                                    if (error.message?.contains("Driver not found", ignoreCase = true) == true) {
                                        // Treated as going offline whatever was requested: the
                                        // list, preview and browser are cleared, isDriverActive
                                        // becomes false and the shift text is reset.
                                        availableTrips.clear()
                                        previewTrip = null
                                        isRequestBrowserExpanded = false
                                        isDriverActive = false
                                        driverLocationText = "Shift Stopped"

                                        // A child coroutine of the launching scope sends the
                                        // offline status. Its Result is ignored and this branch
                                        // does not wait for it, so the busy flag below can be
                                        // cleared before it completes.
                                        launch {
                                            DriverAvailabilityApi.updateAvailability(DriverAvailabilityApi.STATUS_OFFLINE)
                                        }
                                    } else if (activating) {
                                        // Other failures while activating also clear the trip list
                                        // and collapse the browser; a failed deactivation leaves
                                        // the lists and isDriverActive as they were.
                                        availableTrips.clear()
                                        previewTrip = null
                                        isRequestBrowserExpanded = false
                                    }

                                    // Shows the server's error text, or a fallback chosen by the
                                    // requested direction when the error carries no message.
                                    backendStatusMessage = error.message
                                        ?: if (activating) "Failed to activate driver mode" else "Failed to stop shift status"
                                }

                            // Reached after whichever Result handler ran, letting the next tap
                            // through.
                            isUpdatingDriverAvailability = false
                        }

    }
}
