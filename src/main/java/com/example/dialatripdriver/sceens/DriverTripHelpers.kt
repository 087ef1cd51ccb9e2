/*
 * Helpers for the driver home screen. They cover name and status formatting; intents for WhatsApp,
 * the dialer and navigation; checks on trip waiting; drawing a route preview; post-trip tracking;
 * bookkeeping for a rating left pending; and ending a trip early. Screen state comes in as Compose
 * state holders owned by the caller, and these functions write to them directly, so a change shows
 * on the next recomposition. The pending rating lives under one key ("trip_id") in its own
 * preferences file. `openDriverRatingForTrip` writes it, `reopenPendingDriverRating` reads it back
 * on home, and `clearPendingDriverRatingTrip` removes it only for the matching trip.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.example.dialatripdriver.OsrmApi
import com.example.dialatripdriver.SessionManager
import com.example.dialatripdriver.TripsApi
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * 30 × 60 × 1000 = 1,800,000 ms (30 minutes); the L suffixes keep the arithmetic in Long.
 */
private const val POST_TRIP_SAFETY_TRACKING_MS = 30L * 60L * 1000L
/**
 * Preferences file holding at most one pending trip id, under the key "trip_id".
 */
private const val PENDING_RATING_PREFS = "dialatrip_pending_driver_rating"

/** First name and surname initial ("Thandi M."), or [fallback] for a blank name. */
internal fun compactPersonName(fullName: String?, fallback: String): String {
    // Splitting on runs of whitespace and dropping empties handles extra spaces. "  Thandi
    // Mokoena " gives "Thandi M.", a null or blank name gives the fallback, and middle names are
    // dropped, so "Ana Maria Silva" gives "Ana S.". Only the initial is uppercased.
    val parts = fullName.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    return when (parts.size) {
        0 -> fallback
        1 -> parts[0]
        else -> "${parts.first()} ${parts.last().first().uppercaseChar()}."
    }
}

/**
 * "in_transit" and "in_progress" share one label, "completed" is shown as "PAID", and any status
 * not listed reads "Unknown".
 */
internal fun driverStatusLabel(status: String): String = when (status) {
    "requested" -> "Requested"
    "accepted" -> "Accepted"
    "on_the_way" -> "On the way"
    "arriving" -> "Arriving"
    "in_transit", "in_progress" -> "In transit"
    "dropoff_reached" -> "At destination"
    "completed" -> "PAID"
    "unpaid" -> "UNPAID"
    "cancelled" -> "Cancelled"
    else -> "Unknown"
}

/**
 * Colours follow the same status groups as the labels: the three pre-pickup statuses share one
 * colour, and the in-trip statuses share DriverBlue. Unpaid and cancelled share one colour, and
 * anything else is DriverMuted.
 */
internal fun String.driverStatusColor(): Color = when (this) {
    "accepted", "on_the_way", "arriving" -> Color(0xFFFFC857)
    "in_transit", "in_progress", "dropoff_reached" -> DriverBlue
    "completed" -> Color(0xFF4CD97B)
    "unpaid", "cancelled" -> Color(0xFFFF6B6B)
    else -> DriverMuted
}

/** Opens a WhatsApp chat with this number. */
internal fun String.openWhatsApp(context: Context) {
    // Keeps digits only, since the wa.me link takes a bare number: "+12 345-678" becomes
    // "12345678".
    val number = filter { it.isDigit() }
    // If no app can open the link, the exception is caught and a toast is shown instead of
    // crashing.
    try {
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$number")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
        Toast.makeText(context, "WhatsApp is not available", Toast.LENGTH_SHORT).show()
    }
}

/** Dials the trip's passenger. */
internal fun TripsApi.TripItem.callPassenger(context: Context) {
    // A null phone is treated like a blank one and only produces the toast.
    val phone = passengerPhone.orEmpty()
    if (phone.isBlank()) {
        Toast.makeText(context, "No phone number for this passenger", Toast.LENGTH_SHORT).show()
        return
    }
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Turn-by-turn navigation to where the trip goes next: the pickup before it starts, then the dropoff. */
internal fun openNavigationForTrip(context: Context, trip: TripsApi.TripItem) {
    // Any status outside these four, including unknown ones, sends the driver to the dropoff.
    val beforePickup = trip.status in setOf("requested", "accepted", "on_the_way", "arriving")
    val lat = if (beforePickup) trip.pickupLat else trip.dropoffLat
    val lng = if (beforePickup) trip.pickupLng else trip.dropoffLng
    // Coordinates win when both are present, for example "-26.2,28.04". If either is null, the
    // pickup or dropoff address is URL-encoded and used as a search query.
    val target = if (lat != null && lng != null) "$lat,$lng" else Uri.encode(if (beforePickup) trip.pickupAddress else trip.dropoffAddress)
    // The google.navigation URI is tried first; if starting it throws, a generic geo query with
    // the same target is started instead.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$target")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$target")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** A wait (at the pit stop or the destination) has started and not ended. */
internal fun isWaitingRunning(trip: TripsApi.TripItem): Boolean =
    (trip.pitStopWaitingStartedAt != null && trip.pitStopWaitingMinutes == null) ||
        (trip.destinationWaitingStartedAt != null && trip.destinationWaitingMinutes == null)

/** The wait at the destination has been started, running or not. */
internal fun hasWaitingBeenStarted(trip: TripsApi.TripItem): Boolean = trip.destinationWaitingStartedAt != null

/**
 * Draws the route from the driver to the trip's pickup as a line on the map and keeps its
 * distance, duration and steps for the request card.
 */
internal suspend fun drawPreviewRoute(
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
    context: Context,
    trip: TripsApi.TripItem
) {
    // Returns without drawing while a trip is active, so the preview never overwrites the active
    // trip's route figures or line.
    if (activeTrip.value != null) return
    // Without pickup coordinates there is nothing to route to, so the function returns and leaves
    // all state untouched.
    val pickupLat = trip.pickupLat ?: return
    val pickupLng = trip.pickupLng ?: return
    // The driver's position comes from the location state first, then from the live marker's
    // position; with neither, nothing is drawn.
    val fromLat = driverLat.value ?: driverLiveMarker.value?.position?.latitude ?: return
    val fromLng = driverLng.value ?: driverLiveMarker.value?.position?.longitude ?: return
    // Suspends on the routing request. On failure nothing is written, so the previous figures,
    // steps and line remain.
    OsrmApi.getDrivingRoute(fromLat, fromLng, pickupLat, pickupLng).onSuccess { route ->
        estimatedDistanceKm.doubleValue = route.distanceMeters / 1000.0
        estimatedDurationMin.doubleValue = route.durationSeconds / 60.0
        currentRouteSteps.value = route.steps
        // Set after the figures, so routeInfoTripId tells readers which trip the distance,
        // duration and steps belong to.
        routeInfoTripId.value = trip.id
        // With no map the figures are still kept; only the drawing is skipped.
        val map = mapView ?: return@onSuccess
        // Overlays matched by IsPolylineOverlay are removed first, so repeated previews replace
        // the line instead of stacking new ones.
        map.overlays.removeAll(IsPolylineOverlay)
        // Each route point is destructured as a (lat, lng) pair into a GeoPoint.
        map.overlays.add(Polyline(map).apply { setPoints(route.routePoints.map { (lat, lng) -> GeoPoint(lat, lng) }) })
        // invalidate makes the map redraw with the new overlay.
        map.invalidate()
    }
}

/** Keeps live tracking on for a while after the trip ends, so the driver stays safe on the way out. */
internal fun beginPostTripSafetyTracking(
    liveTrackingPushTripId: MutableState<String?>,
    postTripSafetyTrackingTripId: MutableState<String?>,
    postTripSafetyTrackingUntilMs: MutableState<Long>,
    latestTripId: String
) {
    // Stops the per-trip live tracking push and moves tracking onto the safety window for the
    // finished trip.
    liveTrackingPushTripId.value = null
    postTripSafetyTrackingTripId.value = latestTripId
    // The deadline is an absolute wall-clock time: now + 1,800,000 ms.
    postTripSafetyTrackingUntilMs.value = System.currentTimeMillis() + POST_TRIP_SAFETY_TRACKING_MS
}

/** Opens the passenger rating for a finished trip; the trip stays pending until rated. */
internal fun openDriverRatingForTrip(
    context: Context,
    ratingTripId: MutableState<String?>,
    showTripRatingDialog: MutableState<Boolean>,
    tripId: String
) {
    // The id is saved before the dialog shows, so it survives the app closing before the driver
    // rates. Only one id is kept, so a newer trip overwrites an older one.
    context.getSharedPreferences(PENDING_RATING_PREFS, Context.MODE_PRIVATE).edit().putString("trip_id", tripId).apply()
    ratingTripId.value = tripId
    showTripRatingDialog.value = true
}

/** A rating left for later opens again when home opens. */
internal fun reopenPendingDriverRating(context: Context, ratingTripId: MutableState<String?>, showTripRatingDialog: MutableState<Boolean>) {
    // Reopening goes through openDriverRatingForTrip, which writes the same id again and shows the
    // dialog.
    context.getSharedPreferences(PENDING_RATING_PREFS, Context.MODE_PRIVATE).getString("trip_id", null)
        ?.let { openDriverRatingForTrip(context, ratingTripId, showTripRatingDialog, it) }
}

internal fun clearPendingDriverRatingTrip(context: Context, tripId: String) {
    val prefs = context.getSharedPreferences(PENDING_RATING_PREFS, Context.MODE_PRIVATE)
    // Removal happens only when the stored id matches. Clearing an older trip therefore cannot
    // drop a newer pending rating.
    if (prefs.getString("trip_id", null) == tripId) prefs.edit().remove("trip_id").apply()
}

/** The backend's label for a trip outcome becomes the trip's status on screen. */
internal object TripStateEngine {
    /**
     * Returns a copy with only the status replaced; the status string is taken as given, with no
     * check against known values.
     */
    fun applyBackendStatus(trip: TripsApi.TripItem, status: String): TripsApi.TripItem = trip.copy(status = status)
}

/** Signs the driver out when the backend no longer accepts the session. */
internal object DriverVerificationGate {
    /**
     * Only HTTP 401 counts; any other failure status leaves the session in place.
     */
    fun isForceLogoutError(res: TripsApi.TripOutcomeResult): Boolean = res.status == 401

    /**
     * Clears the stored session and shows the message; no navigation happens here.
     */
    fun forceLogout(context: Context, message: String) {
        SessionManager.clearSession(context)
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}

/**
 * Ends the active trip early with the driver's reason ("Other" takes the typed text): the trip is
 * cancelled on the backend with the reason, and the screen is refreshed.
 */
internal fun submitDriverEndTripReason(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    scope: CoroutineScope,
    activeTrip: MutableState<TripsApi.TripItem?>,
    selectedCancelReason: MutableState<String>,
    customCancelReason: MutableState<String>,
    backendStatusMessage: MutableState<String>,
    showCancelTripDialog: MutableState<Boolean>,
    isUpdatingTrip: MutableState<Boolean>,
    availableTrips: SnapshotStateList<TripsApi.TripItem>,
    context: Context,
    driverLocationText: MutableState<String>,
    driverLat: MutableState<Double?>,
    driverLng: MutableState<Double?>,
    mapView: MapView?,
    driverLiveMarker: MutableState<Marker?>,
    lastDriverMarkerLat: MutableDoubleState,
    lastDriverMarkerLng: MutableDoubleState,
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
    // The keyboard is hidden and focus cleared before the guards, so this happens even when
    // nothing is submitted.
    keyboardController?.hide()
    focusManager.clearFocus()
    // No active trip means nothing to end.
    val trip = activeTrip.value ?: return
    // Drops a second submission while an update is already running.
    if (isUpdatingTrip.value) return
    // "Other" uses the trimmed typed text, falling back to "Other" if that is blank. A blank
    // selection becomes "Driver ended trip".
    val reason = if (selectedCancelReason.value == "Other") {
        customCancelReason.value.trim().ifBlank { "Other" }
    } else {
        selectedCancelReason.value.ifBlank { "Driver ended trip" }
    }
    // Set before launching, so a repeat tap in the same frame already hits the guard above.
    isUpdatingTrip.value = true
    scope.launch {
        val result = TripsApi.updateTripStatus(tripId = trip.id, status = "cancelled", cancellationReason = reason)
        // Reset before the result is handled, so the flag clears on success and failure alike.
        isUpdatingTrip.value = false
        result.onSuccess {
            // On success the cancel dialog closes, any old status message is cleared, and the
            // whole screen state is reloaded through refreshEverything.
            showCancelTripDialog.value = false
            clearBackendStatusMessage(backendStatusMessage)
            refreshEverything(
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
        }.onFailure { error ->
            showBackendFailure(scope, context, backendStatusMessage, "End trip", error, "Unable to end trip")
        }
    }
}
