/*
 * Builds the expanded card for the trip in progress and hands it to
 * DriverExpandedPassengerTripCard. The card gets plain display values worked out from the trip,
 * the driver UI stage and the route-estimate holders. Distance and duration are shown only when
 * the stored estimate was made for this same trip. The driver stage picks the primary button
 * label, the payment flag and waiting mode. Taps on advance, end and the route area create
 * WaitingForPassengerClick, CompleteTripAction and DriverPassengerTripActions with overlapping
 * sets of the shared holders, and the unpaid tap clears two reason fields before it raises its
 * dialog flag.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.animation.AnimatedVisibilityScope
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

// Expanded passenger card for the active trip, shown inside an AnimatedVisibility.
@Composable
internal fun AnimatedVisibilityScope.ActiveTripExpandedContent(
    trip: TripsApi.TripItem,
    whatsappNumber: String,
    roundedFare: Int,
    expandedEtaText: String,
    expandedRemainingText: String,
    expandedWaitingText: String,
    passengerFullName: MutableState<String>,
    passengerPhone: MutableState<String>,
    passengerPhotoUrl: MutableState<String?>,
    passengerTrustSummary: MutableState<TripsApi.PassengerTrustSummary?>,
    routeInfoTripId: MutableState<String?>,
    estimatedDistanceKm: MutableDoubleState,
    estimatedDurationMin: MutableDoubleState,
    isUpdatingTrip: MutableState<Boolean>,
    driverUiStage: MutableState<DriverUiStage>,
    isActiveTripExpanded: MutableState<Boolean>,
    context: Context,
    scope: CoroutineScope,
    backendStatusMessage: MutableState<String>,
    hasAutoExpandedPickup: MutableState<Boolean>,
    availableTrips: SnapshotStateList<TripsApi.TripItem>,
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
    hasAutoExpandedDropoff: MutableState<Boolean>,
    isAutoAdvancingPickup: MutableState<Boolean>,
    isAutoAdvancingDropoff: MutableState<Boolean>,
    liveTrackingPushTripId: MutableState<String?>,
    currentRouteSteps: MutableState<List<OsrmApi.RouteStep>>,
    passengerBanSafetyAlertTripId: MutableState<String?>,
    passengerBanSafetyAlertMessage: MutableState<String?>,
    isDriverActive: MutableState<Boolean>,
    isRecalculatingActiveRoute: MutableState<Boolean>,
    lastActiveRouteCalcTripId: MutableState<String?>,
    lastActiveRouteCalcLat: MutableState<Double?>,
    lastActiveRouteCalcLng: MutableState<Double?>,
    lastActiveRouteCalcAtMs: MutableState<Long>,
    activeRouteCalcToken: MutableIntState,
    selectedCancelReason: MutableState<String>,
    customCancelReason: MutableState<String>,
    showCancelTripDialog: MutableState<Boolean>,
    postTripSafetyTrackingTripId: MutableState<String?>,
    postTripSafetyTrackingUntilMs: MutableState<Long>,
    ratingTripId: MutableState<String?>,
    showTripRatingDialog: MutableState<Boolean>,
    selectedUnpaidReason: MutableState<String>,
    customUnpaidReason: MutableState<String>,
    showUnpaidDialog: MutableState<Boolean>
) {
    // Most holders are passed on unread so that CompleteTripAction, WaitingForPassengerClick and
    // DriverPassengerTripActions can write to them. Only the .value reads in this function
    // make this card recompose when those states change.
    // "Passenger" is the fallback handed to compactPersonName along with the stored full name.
    val passengerName = compactPersonName(passengerFullName.value, "Passenger")
    // ifBlank replaces an empty or whitespace-only phone with "No phone", so the card always gets
    // a non-blank string here. A phone of "   " shows as "No phone", while "0812" passes through
    // unchanged.
    val passengerPhoneValue = passengerPhone.value
        .ifBlank { "No phone" }
    // The photo URL stays nullable and gets no fallback here, unlike the name and the phone. Null
    // goes on to the card as it is.
    val passengerPhotoUrlValue = passengerPhotoUrl.value
    // The trust summary is also passed as it is, so it can still be null. Reading .value here is
    // what makes the card recompose when a summary arrives.
    val trustSummaryValue = passengerTrustSummary.value
    // The label and the colour both come from the same trip.status, so they always describe the
    // same status. The label is built by driverStatusLabel, and the colour by the
    // driverStatusColor extension on that status.
    val statusText = driverStatusLabel(trip.status)
    val statusColor = trip.status.driverStatusColor()
    // The estimate holders are shared and can still hold numbers from another trip, so they are
    // used only when routeInfoTripId matches this trip's id. For example, with routeInfoTripId
    // "t1" and estimatedDistanceKm 4.2, trip "t1" shows 4.2 but trip "t2" shows 0.0.
    val distanceKm = when {
        // doubleValue is read only on the matching branch, so the estimate holder is read only
        // while the ids match.
        routeInfoTripId.value == trip.id -> estimatedDistanceKm.doubleValue
        else -> 0.0
    }
    // Duration uses the same id check as distance. The two therefore show real numbers together,
    // or both fall back to 0.0 together; for a mismatched trip the card never pairs a real
    // distance with a zero duration.
    val durationMinutes = when {
        // With routeInfoTripId "t1", estimatedDurationMin 12.5 and trip "t1", this yields 12.5.
        // Any other trip id gives 0.0.
        routeInfoTripId.value == trip.id -> estimatedDurationMin.doubleValue
        else -> 0.0
    }
    // This is the value at composition time. The card redraws when isUpdatingTrip flips, because
    // it is read here. CompleteTripAction and WaitingForPassengerClick both receive the same
    // holder, which is how an in-flight update can reach the card.
    val isUpdating = isUpdatingTrip.value
    // This is true only in WAITING_PAYMENT. That stage is also one of the three in waitingMode
    // below, so paymentWaiting being true always means waitingMode is true as well.
    val paymentWaiting = driverUiStage.value == DriverUiStage.WAITING_PAYMENT

    // Only WAITING_FOR_PASSENGER gets "Start Trip". Every other stage gets "End Trip", including
    // the pit-stop, return and payment waits. Only the label depends on the stage here;
    // onAdvanceTrip and onEndTrip are passed as separate callbacks whatever the stage.
    val primaryAction = if (driverUiStage.value == DriverUiStage.WAITING_FOR_PASSENGER) {
        "Start Trip"
    } else {
        "End Trip"
    }
    // waitingMode is true for exactly three stages: WAITING_PIT_STOP, WAITING_RETURN and
    // WAITING_PAYMENT. WAITING_FOR_PASSENGER is not in the list. Before pickup, waitingMode is
    // therefore false while the label reads "Start Trip".
    val waitingMode = driverUiStage.value in listOf(
        DriverUiStage.WAITING_PIT_STOP,
        DriverUiStage.WAITING_RETURN,
        DriverUiStage.WAITING_PAYMENT
    )
    // remember has no keys, so the same lambda is kept across recompositions and the card sees a
    // stable callback. The lambda reads isActiveTripExpanded.value at tap time, so it always
    // toggles the current value. However, it keeps the holder instance from the first composition,
    // so callers must keep passing the same holder.
    val toggleTripDetails = remember {
        { isActiveTripExpanded.value = !isActiveTripExpanded.value }
    }
    // This lambda is not remembered, so it is created again on every composition. It captures the
    // whatsappNumber of that composition, and the openWhatsApp extension on that string does the
    // work when tapped.
    val openWhatsAppAction: () -> Unit = { whatsappNumber.openWhatsApp(context) }
    // This is also recreated each composition, so a tap uses the trip and context of the latest
    // composition. The work is done by the callPassenger extension on the trip.
    val callPassengerAction: () -> Unit = { trip.callPassenger(context) }
    // CompleteTripAction(...) returns a function, and the trailing () runs it at once. Because
    // both happen inside this lambda, nothing is built until the driver taps. The call passes the
    // rating-dialog and post-trip safety-tracking holders but none of the cancel or unpaid reason
    // holders. It also gets the map marker, camera, route-calculation and lock holders, so ending
    // a trip can touch all of that state.
    val endTripAction: () -> Unit = {
        CompleteTripAction(
            scope = scope,
            isUpdatingTrip = isUpdatingTrip,
            trip = trip,
            backendStatusMessage = backendStatusMessage,
            liveTrackingPushTripId = liveTrackingPushTripId,
            postTripSafetyTrackingTripId = postTripSafetyTrackingTripId,
            postTripSafetyTrackingUntilMs = postTripSafetyTrackingUntilMs,
            context = context,
            ratingTripId = ratingTripId,
            showTripRatingDialog = showTripRatingDialog,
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
            isActiveTripExpanded = isActiveTripExpanded,
            hasAutoExpandedPickup = hasAutoExpandedPickup,
            hasAutoExpandedDropoff = hasAutoExpandedDropoff,
            isAutoAdvancingPickup = isAutoAdvancingPickup,
            isAutoAdvancingDropoff = isAutoAdvancingDropoff,
            driverUiStage = driverUiStage,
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
        )()
    }

    // onAdvanceTrip uses the same build-then-invoke pattern as ending. WaitingForPassengerClick
    // gets the cancel-reason holders and the cancel-dialog flag, but no rating holders.
    // routeContent builds a new DriverPassengerTripActions each time it runs, then calls its
    // invoke() through with. That object is the only callee here that receives the holders for
    // both the unpaid dialog and the rating dialog.
    DriverExpandedPassengerTripCard(
        trip = trip,
        passengerName = passengerName,
        passengerPhone = passengerPhoneValue,
        whatsAppMobile = whatsappNumber,
        passengerPhotoUrl = passengerPhotoUrlValue,
        trustSummary = trustSummaryValue,
        statusText = statusText,
        statusColor = statusColor,
        fare = roundedFare,
        distanceKm = distanceKm,
        durationMinutes = durationMinutes,
        eta = expandedEtaText,
        remaining = expandedRemainingText,
        wait = expandedWaitingText,
        isUpdating = isUpdating,
        paymentWaiting = paymentWaiting,
        primaryAction = primaryAction,
        waitingMode = waitingMode,
        onToggleTripDetails = toggleTripDetails,
        onOpenWhatsApp = openWhatsAppAction,
        onCallPassenger = callPassengerAction,
        onAdvanceTrip = {
            WaitingForPassengerClick(
                scope = scope,
                driverUiStage = driverUiStage,
                isUpdatingTrip = isUpdatingTrip,
                trip = trip,
                backendStatusMessage = backendStatusMessage,
                isActiveTripExpanded = isActiveTripExpanded,
                hasAutoExpandedPickup = hasAutoExpandedPickup,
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
                hasAutoExpandedDropoff = hasAutoExpandedDropoff,
                isAutoAdvancingPickup = isAutoAdvancingPickup,
                isAutoAdvancingDropoff = isAutoAdvancingDropoff,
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
                selectedCancelReason = selectedCancelReason,
                customCancelReason = customCancelReason,
                showCancelTripDialog = showCancelTripDialog
            )()
        },
        onEndTrip = endTripAction,
        onShowUnpaidDialog = remember {
            {
                // This lambda is remembered without keys, like the toggle, so it keeps the reason
                // holders from the first composition. The selected reason is cleared first, so an
                // earlier choice is never carried into a new unpaid dialog.
                selectedUnpaidReason.value = ""
                // Any typed custom reason from a previous attempt is cleared too. This way the
                // dialog opens with both fields empty, even if the last attempt was dismissed
                // halfway.
                customUnpaidReason.value = ""
                // The flag is raised only after both resets. Any composition that sees the dialog
                // as shown therefore also sees the cleared reason values.
                showUnpaidDialog.value = true
            }
        },
        routeContent = {
            with(DriverPassengerTripActions(
                trip = trip,
                driverUiStage = driverUiStage,
                scope = scope,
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
                postTripSafetyTrackingTripId = postTripSafetyTrackingTripId,
                postTripSafetyTrackingUntilMs = postTripSafetyTrackingUntilMs,
                ratingTripId = ratingTripId,
                showTripRatingDialog = showTripRatingDialog,
                selectedUnpaidReason = selectedUnpaidReason,
                customUnpaidReason = customUnpaidReason,
                showUnpaidDialog = showUnpaidDialog
            )) { invoke() }
        }
    )
}
