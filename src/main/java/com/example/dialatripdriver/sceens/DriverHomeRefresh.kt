/*
 * Loads the home screen's state from the backend and keeps a snapshot of it for offline starts.
 * refreshEverything runs one pass in a fixed order: the session first, then either the saved
 * snapshot when offline or, online, the profile, the open requests, the driver's trips with the
 * active one and its stage, a driving route to the next stop, and a fresh snapshot. Later steps
 * read holders that earlier steps set, so reordering changes what they see. The smaller helpers
 * set or clear the status line, log failures, check the network, store driver mode, and map a trip
 * to its stage.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.dialatripdriver.DriverVerificationApi
import com.example.dialatripdriver.ErrorLoggerApi
import com.example.dialatripdriver.OsrmApi
import com.example.dialatripdriver.SessionManager
import com.example.dialatripdriver.TripsApi
import com.example.dialatripdriver.security.DriverAccessChecker
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/** Trip statuses during which the trip is the driver's active trip. */
private val ACTIVE_TRIP_STATUSES = setOf("accepted", "on_the_way", "arriving", "in_transit", "in_progress", "dropoff_reached")
/**
 * These are the active statuses before pickup. They select WAITING_FOR_PASSENGER and route the
 * driver to the pickup point; every other active status routes to the dropoff.
 */
private val PICKUP_STATUSES = setOf("accepted", "on_the_way", "arriving")

/**
 * Returns an ISO-8601 UTC instant with a trailing Z, used to stamp availability location updates.
 */
internal fun nowIsoString(): String = Instant.now().toString()

/**
 * An empty message hides the status line, which the screen shows only when it is not blank.
 */
internal fun clearBackendStatusMessage(backendStatusMessage: MutableState<String>) {
    backendStatusMessage.value = ""
}

/** Shows a failed update's message on the home screen and logs it. */
internal fun showBackendFailure(
    scope: CoroutineScope,
    context: Context,
    backendStatusMessage: MutableState<String>,
    actionLabel: String,
    error: Throwable,
    fallbackMessage: String
) {
    // A null or blank message falls back, so an error whose message is "  " shows fallbackMessage.
    backendStatusMessage.value = error.message?.takeIf { it.isNotBlank() } ?: fallbackMessage
    // The screen text is set before logging is launched, so it appears without waiting. The log
    // takes the raw message, so a blank one is logged as it is, and the details carry the
    // exception's simple class name.
    scope.launch {
        ErrorLoggerApi.logError(
            "DriverHomeScreen",
            actionLabel,
            error.message ?: fallbackMessage,
            ErrorLoggerApi.buildDetails("exception" to error.javaClass.simpleName)
        )
    }
}

/**
 * A missing manager or no active network gives false.
 */
@Suppress("DEPRECATION")
internal fun isNetworkAvailable(context: Context): Boolean =
    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true

/** Driver mode as TripPollingService reads it. */
internal fun saveDriverMode(context: Context, active: Boolean) {
    // Writes a private preferences file; apply() queues the write asynchronously.
    context.getSharedPreferences("driver_mode_state", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("driver_mode_active", active)
        .apply()
}

/** The restriction panel's title for the account and verification status. */
internal fun driverRestrictionTitle(accountStatus: String, verificationStatus: String): String = when (accountStatus) {
    "suspended" -> "Account Suspended"
    "expired" -> "Account Expired"
    "trial" -> "Trial Ended"
    "active" -> if (verificationStatus == "rejected") "Verification Rejected" else "License Fee Overdue"
    else -> "Account Restricted"
}

/** Hides the v1.5 notice for good. */
internal fun closeV15UpdateDialog(prefs: SharedPreferences, showV15UpdateDialog: MutableState<Boolean>) {
    // The flag is saved before the dialog hides, and the screen reads it at start, so the notice
    // stays closed after a restart.
    prefs.edit().putBoolean("v15_update_seen", true).apply()
    showV15UpdateDialog.value = false
}

/** Fetches the open requests once; a failure is shown unless the screen is still restoring a saved session. */
internal fun refreshOnlineTripsOnce(
    scope: CoroutineScope,
    availableTrips: SnapshotStateList<TripsApi.TripItem>,
    defaultGeoPoint: GeoPoint,
    context: Context,
    isSessionHydrating: Boolean,
    setStatus: (String) -> Unit
) {
    // On success the list is replaced in place by clear then addAll. On failure the old list
    // stays, and the status text is set only when not hydrating.
    scope.launch {
        TripsApi.getAvailableTrips()
            .onSuccess {
                availableTrips.clear()
                availableTrips.addAll(it)
            }
            .onFailure { if (!isSessionHydrating) setStatus(it.message ?: "Could not load trip requests") }
    }
}

/**
 * The stage a refreshed active trip stands at: before pickup the driver waits for the passenger;
 * once under way, an unfinished pit stop, then an unstarted return leg, then payment.
 */
internal fun driverUiStageFor(trip: TripsApi.TripItem?): DriverUiStage = when {
    // The branch order settles overlaps. Status "arriving" with an unfinished pit stop is still
    // WAITING_FOR_PASSENGER. Status "in_transit" with hasPitStop and null pitStopWaitingMinutes
    // gives WAITING_PIT_STOP. The same trip with pitStopWaitingMinutes 5, isReturnTrip and a null
    // returnStartedAt gives WAITING_RETURN.
    trip == null -> DriverUiStage.IDLE
    trip.status in PICKUP_STATUSES -> DriverUiStage.WAITING_FOR_PASSENGER
    trip.hasPitStop && trip.pitStopWaitingMinutes == null -> DriverUiStage.WAITING_PIT_STOP
    trip.isReturnTrip && trip.returnStartedAt == null -> DriverUiStage.WAITING_RETURN
    else -> DriverUiStage.WAITING_PAYMENT
}

/**
 * Reloads the home screen from the backend: the session, the driver's profile with its
 * verification and lock, availability, the open requests, the active trip and its stage, and the
 * route to where the active trip goes next. With no network the last saved session is shown.
 */
internal suspend fun refreshEverything(
    availableTrips: SnapshotStateList<TripsApi.TripItem>,
    context: Context,
    driverLocationText: MutableState<String>,
    driverLat: MutableState<Double?>,
    driverLng: MutableState<Double?>,
    mapView: MapView?,
    driverLiveMarker: MutableState<Marker?>,
    lastDriverMarkerLat: MutableDoubleState,
    lastDriverMarkerLng: MutableDoubleState,
    activeTrip: MutableState<TripsApi.TripItem?>,
    lastDriverMarkerRotation: MutableState<Float?>,
    driverMapFollowPausedByUser: MutableState<Boolean>,
    lastCameraLat: MutableDoubleState,
    lastCameraLng: MutableDoubleState,
    lastCameraZoom: MutableDoubleState,
    mapCameraPrefs: SharedPreferences,
    lastDriverCameraFollowLat: MutableDoubleState,
    lastDriverCameraFollowLng: MutableDoubleState,
    lastDriverCameraFollowAtMs: MutableState<Long>,
    hasInitialCameraPositioned: MutableState<Boolean>,
    mapCameraMode: MutableState<MapCameraMode>,
    isSessionHydrating: MutableState<Boolean>,
    driverVerified: MutableState<Boolean?>,
    verificationMessage: MutableState<String>,
    isDriverLocked: MutableState<Boolean>,
    driverLockAccountStatus: MutableState<String>,
    driverLockVerificationStatus: MutableState<String>,
    driverLockMessage: MutableState<String>,
    previewTrip: MutableState<TripsApi.TripItem?>,
    backendStatusMessage: MutableState<String>,
    isActiveTripExpanded: MutableState<Boolean>,
    hasAutoExpandedPickup: MutableState<Boolean>,
    hasAutoExpandedDropoff: MutableState<Boolean>,
    isAutoAdvancingPickup: MutableState<Boolean>,
    isAutoAdvancingDropoff: MutableState<Boolean>,
    driverUiStage: MutableState<DriverUiStage>,
    liveTrackingPushTripId: MutableState<String?>,
    routeInfoTripId: MutableState<String?>,
    estimatedDistanceKm: MutableDoubleState,
    estimatedDurationMin: MutableDoubleState,
    currentRouteSteps: MutableState<List<OsrmApi.RouteStep>>,
    passengerBanSafetyAlertTripId: MutableState<String?>,
    passengerBanSafetyAlertMessage: MutableState<String?>,
    isDriverActive: MutableState<Boolean>,
    isRecalculatingActiveRoute: MutableState<Boolean>,
    lastActiveRouteCalcTripId: MutableState<String?>,
    lastActiveRouteCalcLat: MutableState<Double?>,
    lastActiveRouteCalcLng: MutableState<Double?>,
    lastActiveRouteCalcAtMs: MutableState<Long>,
    activeRouteCalcToken: MutableIntState
) {
    // The session is reloaded from storage on every pass. A blank email ends the pass here and
    // leaves isSessionHydrating unchanged.
    SessionManager.loadSession(context)
    if (SessionManager.userEmail.isBlank()) return

    // Offline, the saved snapshot stands in for the backend. If no snapshot exists, every holder
    // keeps its current value.
    if (!isNetworkAvailable(context)) {
        DriverSessionStore.load(context)?.let { saved ->
            driverVerified.value = saved.verified
            verificationMessage.value = saved.verificationMessage
            activeTrip.value = saved.activeTrip
            isDriverLocked.value = saved.driverLocked
            driverLockAccountStatus.value = saved.accountStatus
            driverLockVerificationStatus.value = saved.verificationStatus
            driverLockMessage.value = saved.lockMessage
            isDriverActive.value = saved.availability == DriverAvailabilityApi.STATUS_AVAILABLE
            // A stored stage name that matches no constant makes valueOf throw; runCatching turns
            // that into IDLE.
            driverUiStage.value = runCatching { DriverUiStage.valueOf(saved.driverUiStage) }.getOrDefault(DriverUiStage.IDLE)
        }
        // Hydrating ends here as well, so failures on later passes are shown.
        backendStatusMessage.value = "Network unavailable. Showing last saved session"
        isSessionHydrating.value = false
        return
    }

    // If the profile call fails, only the status text changes; the verification, lock and
    // availability holders keep their earlier values.
    val profileResult = DriverVerificationApi.getDriverProfile(SessionManager.userEmail, SessionManager.accessToken)
    profileResult.onSuccess { profile ->
        driverVerified.value = profile?.isVerifiedDriver
        verificationMessage.value = when {
            profile == null -> "Driver profile not found. Complete registration to go live."
            !profile.isVerifiedDriver -> "Complete verification to go live. Under admin review — check back later."
            else -> ""
        }
        isDriverLocked.value = DriverAccessChecker.isLocked(profile)
        // Without a profile, the account counts as "active" with an empty verification status.
        driverLockAccountStatus.value = profile?.accountStatus ?: "active"
        driverLockVerificationStatus.value = profile?.backgroundCheckStatus.orEmpty()
        driverLockMessage.value = if (isDriverLocked.value) DriverAccessChecker.lockMessage(profile) else ""
        // isDriverActive is set here, and the requests step below depends on it.
        isDriverActive.value = profile?.isAvailable == true
    }.onFailure { backendStatusMessage.value = it.message ?: "Could not load driver profile" }

    // Requests are fetched only for an active, unlocked driver; otherwise the list is emptied. A
    // failed fetch keeps the current list and shows no message.
    if (isDriverActive.value && !isDriverLocked.value) {
        TripsApi.getAvailableTrips().onSuccess {
            availableTrips.clear()
            availableTrips.addAll(it)
        }
    } else {
        availableTrips.clear()
    }

    // The first trip with an active status becomes the active trip. A failed fetch keeps the
    // previous one.
    TripsApi.getTripsForDriver(SessionManager.userId, SessionManager.userEmail).onSuccess { trips ->
        val current = trips.firstOrNull { it.status in ACTIVE_TRIP_STATUSES }
        // This runs only when the trip id changes, including to or from null. A new trip opens the
        // expanded panel, an ended one closes it, and routeInfoTripId is cleared so the old
        // route's figures are not shown for the new trip.
        if (current?.id != activeTrip.value?.id) {
            isActiveTripExpanded.value = current != null
            routeInfoTripId.value = null
        }
        activeTrip.value = current
        driverUiStage.value = driverUiStageFor(current)
        liveTrackingPushTripId.value = current?.id
        // An active trip replaces any request preview.
        if (current != null) previewTrip.value = null
    }

    // The route step reads the holders after the trip step, whether their values came from this
    // pass or an earlier one.
    val trip = activeTrip.value
    val fromLat = driverLat.value
    val fromLng = driverLng.value
    // The destination depends on the status: the pickup coordinates before pickup, the dropoff
    // coordinates after.
    val (toLat, toLng) = when {
        trip == null -> null to null
        trip.status in PICKUP_STATUSES -> trip.pickupLat to trip.pickupLng
        else -> trip.dropoffLat to trip.dropoffLng
    }
    // Any null among trip, driver position or destination skips the whole route step.
    if (trip != null && fromLat != null && fromLng != null && toLat != null && toLng != null) {
        isRecalculatingActiveRoute.value = true
        // Each request takes the next token. For example, token 4 becomes 5; if another
        // calculation moves it to 6 before this reply arrives, the reply for 5 is dropped.
        val token = activeRouteCalcToken.intValue + 1
        activeRouteCalcToken.intValue = token
        OsrmApi.getDrivingRoute(fromLat, fromLng, toLat, toLng).onSuccess { route ->
            if (activeRouteCalcToken.intValue == token) {
                // The units are converted for display: 12500 m becomes 12.5 km and 900 s becomes
                // 15.0 min.
                estimatedDistanceKm.doubleValue = route.distanceMeters / 1000.0
                estimatedDurationMin.doubleValue = route.durationSeconds / 60.0
                currentRouteSteps.value = route.steps
                routeInfoTripId.value = trip.id
            }
        }
        // The trip, origin and time of this attempt are recorded whether or not the route call
        // succeeded.
        lastActiveRouteCalcTripId.value = trip.id
        lastActiveRouteCalcLat.value = fromLat
        lastActiveRouteCalcLng.value = fromLng
        lastActiveRouteCalcAtMs.value = System.currentTimeMillis()
        isRecalculatingActiveRoute.value = false
    }

    // The snapshot is saved after every online pass, with an empty history.
    DriverSessionStore.save(
        context = context,
        verified = driverVerified.value,
        verificationMessage = verificationMessage.value,
        activeTrip = activeTrip.value,
        history = emptyList(),
        driverLocked = isDriverLocked.value,
        accountStatus = driverLockAccountStatus.value,
        verificationStatus = driverLockVerificationStatus.value,
        lockMessage = driverLockMessage.value,
        driverLat = driverLat.value,
        driverLng = driverLng.value,
        locationText = driverLocationText.value,
        availability = if (isDriverActive.value) DriverAvailabilityApi.STATUS_AVAILABLE else DriverAvailabilityApi.STATUS_OFFLINE,
        isActiveTripExpanded = isActiveTripExpanded.value,
        hasAutoExpandedPickup = hasAutoExpandedPickup.value,
        hasAutoExpandedDropoff = hasAutoExpandedDropoff.value,
        isAutoAdvancingPickup = isAutoAdvancingPickup.value,
        isAutoAdvancingDropoff = isAutoAdvancingDropoff.value,
        driverUiStage = driverUiStage.value.name,
        liveTrackingPushTripId = liveTrackingPushTripId.value,
        routeInfoTripId = routeInfoTripId.value,
        estimatedDistanceKm = estimatedDistanceKm.doubleValue,
        estimatedDurationMin = estimatedDurationMin.doubleValue,
        currentRouteSteps = currentRouteSteps.value,
        passengerBanSafetyAlertTripId = passengerBanSafetyAlertTripId.value,
        passengerBanSafetyAlertMessage = passengerBanSafetyAlertMessage.value,
        isRecalculatingActiveRoute = isRecalculatingActiveRoute.value,
        lastActiveRouteCalcTripId = lastActiveRouteCalcTripId.value,
        lastActiveRouteCalcLat = lastActiveRouteCalcLat.value,
        lastActiveRouteCalcLng = lastActiveRouteCalcLng.value,
        lastActiveRouteCalcAtMs = lastActiveRouteCalcAtMs.value,
        activeRouteCalcToken = activeRouteCalcToken.intValue
    )
    // Only an online pass that reaches this line clears hydrating.
    isSessionHydrating.value = false
}
