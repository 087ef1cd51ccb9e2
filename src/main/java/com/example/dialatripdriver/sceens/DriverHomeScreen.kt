/*
 * Composes the driver's home screen and owns all of its state. Remembered holders, some seeded
 * from SharedPreferences (the camera, the v1.5 flag, a running emergency), are created once and
 * passed by reference to the map helpers, the refresh wrapper and the action objects, which change
 * them from callbacks and coroutines. One MapView is built up front. A location listener, a touch
 * listener and a refresh loop keep it current, and two effects track the passenger shown and the
 * request previewed. The layout stacks the map, a top bar, a bottom area with either the active
 * trip or the request pager, and a restriction panel; each dialog after the Box appears only while
 * its own flag is true.
 */
package com.example.dialatripdriver.sceens

import android.Manifest
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import java.util.Locale
import kotlin.math.roundToInt
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.view.MotionEvent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.example.dialatripdriver.OsrmApi
import com.example.dialatripdriver.TripsApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * This is the pause between passes of the refresh loop. It starts after each permissionRefresh()
 * call returns, so passes are at least 8 s apart.
 */
private const val HOME_REFRESH_INTERVAL_MS = 8_000L

/**
 * The driver's home: the live map, the shift toggle, the menu and its panels, the restriction
 * panel for a locked account, and the exit and v1.5 dialogs. It owns every state holder the
 * pieces in this package take and hands them on.
 */
@SuppressLint("MissingPermission")
@Composable
fun DriverHomeScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The preferences are opened inside remember, so each file is fetched once per composition and
    // not on every recomposition.
    val mapCameraPrefs = remember { context.getSharedPreferences("dialatrip_map_camera", Context.MODE_PRIVATE) }
    // Holds only the v15_update_seen flag, read once for showV15UpdateDialog below.
    val v15UpdatePrefs = remember { context.getSharedPreferences("dialatrip_v15_update", Context.MODE_PRIVATE) }

    // ── Screen state (the holders refreshEverything and the actions take) ──
    val availableTrips = remember { mutableStateListOf<TripsApi.TripItem>() }
    // This placeholder stays in the top bar until a position replaces it, or until the GPS check
    // below writes "Enable GPS".
    val driverLocationText = remember { mutableStateOf("Locating...") }
    val driverLat = remember { mutableStateOf<Double?>(null) }
    val driverLng = remember { mutableStateOf<Double?>(null) }
    val driverLiveMarker = remember { mutableStateOf<Marker?>(null) }
    // NaN means the marker has no recorded position yet.
    val lastDriverMarkerLat = remember { mutableDoubleStateOf(Double.NaN) }
    val lastDriverMarkerLng = remember { mutableDoubleStateOf(Double.NaN) }
    val activeTrip = remember { mutableStateOf<TripsApi.TripItem?>(null) }
    val lastDriverMarkerRotation = remember { mutableStateOf<Float?>(null) }
    val driverMapFollowPausedByUser = remember(calculation = DriverMapFollowPausedByUserState)
    val lastDriverManualMapMoveAtMs = remember(calculation = LastDriverManualMapMoveAtMsState)
    val lastCameraLat = remember { mutableDoubleStateOf(mapCameraPrefs.getFloat(PREF_MAP_CAMERA_LAT, Float.NaN).toDouble()) }
    val lastCameraLng = remember { mutableDoubleStateOf(mapCameraPrefs.getFloat(PREF_MAP_CAMERA_LNG, Float.NaN).toDouble()) }
    val lastCameraZoom = remember { mutableDoubleStateOf(mapCameraPrefs.getFloat(PREF_MAP_CAMERA_ZOOM, Float.NaN).toDouble()) }
    // These stay NaN and 0 until the camera first follows the driver.
    val lastDriverCameraFollowLat = remember { mutableDoubleStateOf(Double.NaN) }
    val lastDriverCameraFollowLng = remember { mutableDoubleStateOf(Double.NaN) }
    val lastDriverCameraFollowAtMs = remember { mutableStateOf(0L) }
    val hasInitialCameraPositioned = remember(calculation = HasInitialCameraPositionedState)
    // The camera starts in FOLLOW, so positions recentre it until the driver pans.
    val mapCameraMode = remember { mutableStateOf(MapCameraMode.FOLLOW) }
    // Stays true until a refresh pass finishes. While it is true, refreshOnlineTripsOnce does not
    // show failures.
    val isSessionHydrating = remember { mutableStateOf(true) }
    // Null until the profile is read, and stays null when no profile was found.
    val driverVerified = remember { mutableStateOf<Boolean?>(null) }
    val verificationMessage = remember { mutableStateOf("") }
    val isDriverLocked = remember { mutableStateOf(false) }
    val driverLockAccountStatus = remember { mutableStateOf("") }
    val driverLockVerificationStatus = remember { mutableStateOf("") }
    val driverLockMessage = remember { mutableStateOf("") }
    // A request shown on the map while no trip is active. The refresh clears it once a trip
    // becomes active.
    val previewTrip = remember { mutableStateOf<TripsApi.TripItem?>(null) }
    // The status line's text. Blank hides it both in the top bar and inside the emergency and
    // report dialogs.
    val backendStatusMessage = remember { mutableStateOf("") }
    // Set by the refresh when the active trip's id changes, and toggled by the Trip/Hide button.
    val isActiveTripExpanded = remember { mutableStateOf(false) }
    // These four flags are kept across restarts through the session snapshot that
    // refreshEverything saves.
    val hasAutoExpandedPickup = remember { mutableStateOf(false) }
    val hasAutoExpandedDropoff = remember { mutableStateOf(false) }
    val isAutoAdvancingPickup = remember { mutableStateOf(false) }
    val isAutoAdvancingDropoff = remember { mutableStateOf(false) }
    // Stays IDLE until the refresh derives the stage from the active trip with driverUiStageFor.
    val driverUiStage = remember { mutableStateOf(DriverUiStage.IDLE) }
    // Set to the active trip's id by the refresh, or null when no trip is active.
    val liveTrackingPushTripId = remember { mutableStateOf<String?>(null) }
    // Id of the trip that the distance, duration and steps below belong to. The expanded panel
    // shows its ETA and distance only when this matches the active trip.
    val routeInfoTripId = remember { mutableStateOf<String?>(null) }
    val estimatedDistanceKm = remember { mutableDoubleStateOf(0.0) }
    val estimatedDurationMin = remember { mutableDoubleStateOf(0.0) }
    // Turn-by-turn steps of the last accepted route reply.
    val currentRouteSteps = remember { mutableStateOf<List<OsrmApi.RouteStep>>(emptyList()) }
    val passengerBanSafetyAlertTripId = remember { mutableStateOf<String?>(null) }
    val passengerBanSafetyAlertMessage = remember { mutableStateOf<String?>(null) }
    // Mirrors the backend's availability. It gates the request list, the preview effect and the
    // shift button's wording.
    val isDriverActive = remember { mutableStateOf(false) }
    // Set and cleared within a single route step of the refresh, and saved in the snapshot.
    val isRecalculatingActiveRoute = remember { mutableStateOf(false) }
    val lastActiveRouteCalcTripId = remember { mutableStateOf<String?>(null) }
    val lastActiveRouteCalcLat = remember { mutableStateOf<Double?>(null) }
    val lastActiveRouteCalcLng = remember { mutableStateOf<Double?>(null) }
    val lastActiveRouteCalcAtMs = remember { mutableStateOf(0L) }
    // Generation counter for route requests. A reply is kept only when the counter still holds the
    // value its request took.
    val activeRouteCalcToken = remember { mutableIntStateOf(0) }

    // ── Requests and the active trip ──
    val offeredTripIds = remember { mutableStateListOf<String>() }
    // Id of the request currently being accepted, or null.
    val isAcceptingTripId = remember { mutableStateOf<String?>(null) }
    // Filled from the active trip or the preview by the effect below; empty when neither has the
    // value.
    val passengerFullName = remember { mutableStateOf("") }
    val passengerPhone = remember { mutableStateOf("") }
    val passengerPhotoUrl = remember { mutableStateOf<String?>(null) }
    // Passed to both the pager pages and the expanded trip panel.
    val passengerTrustSummary = remember { mutableStateOf<TripsApi.PassengerTrustSummary?>(null) }
    // Disables the end-trip confirm button while a trip update runs.
    val isUpdatingTrip = remember { mutableStateOf(false) }
    // Id and end time of the safety tracking after a trip. The unpaid action and the expanded
    // panel receive both.
    val postTripSafetyTrackingTripId = remember { mutableStateOf<String?>(null) }
    val postTripSafetyTrackingUntilMs = remember { mutableStateOf(0L) }
    // Together with showTripRatingDialog, decides when the rating dialog appears. A pending rating
    // is reopened on start by reopenPendingDriverRating.
    val ratingTripId = remember { mutableStateOf<String?>(null) }
    val showTripRatingDialog = remember { mutableStateOf(false) }
    val isSubmittingTripRating = remember { mutableStateOf(false) }
    // Ids of trips already rated, kept as an immutable Set that gets replaced, not changed in
    // place.
    val ratedTripIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // The chosen end-trip reason. The free text is used only when it is "Other".
    val selectedCancelReason = remember { mutableStateOf("") }
    val customCancelReason = remember { mutableStateOf("") }
    val showCancelTripDialog = remember { mutableStateOf(false) }
    val selectedUnpaidReason = remember { mutableStateOf("") }
    val customUnpaidReason = remember { mutableStateOf("") }
    val showUnpaidDialog = remember { mutableStateOf(false) }
    // The page-count lambda reads availableTrips.size each time it is called, so the pager follows
    // the list as refreshes replace its contents.
    val requestPagerState = rememberPagerState { availableTrips.size }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // ── Emergency tracking and reports ──
    val emergencyPrefs = remember { context.getSharedPreferences("dialatrip_emergency", Context.MODE_PRIVATE) }
    // These three flags drive the SOS confirmation: an activation in progress, the confirm dialog,
    // and the dialog asking for an emergency contact.
    val isActivatingEmergency = remember { mutableStateOf(false) }
    val showEmergencyConfirmDialog = remember { mutableStateOf(false) }
    val showEmergencyMissingContactDialog = remember { mutableStateOf(false) }
    // A running emergency is restored from preferences at start, so it continues after the screen
    // is left. An end time of 0 means there is no tracking window.
    val activeEmergencyEventId = remember { mutableStateOf(emergencyPrefs.getString("driver_active_emergency_id", null)) }
    val activeEmergencyTrackingUntilMs = remember { mutableStateOf(emergencyPrefs.getLong("driver_active_emergency_until_ms", 0L)) }
    // The cancel dialog, the dialog asking for a PIN first, and the cancel-in-progress flag.
    val showEmergencyCancelDialog = remember { mutableStateOf(false) }
    val showEmergencyPinRequiredDialog = remember { mutableStateOf(false) }
    val isCancellingEmergency = remember { mutableStateOf(false) }
    // The PIN typed in the cancel dialog. PinInputHandler updates it and the validation error
    // together.
    val emergencyCancelPin = remember { mutableStateOf("") }
    // The reason step's choice, the free text for "Other", and the validation message shown under
    // both steps.
    val emergencyValidationError = remember { mutableStateOf("") }
    val emergencySelectedReason = remember { mutableStateOf("") }
    val emergencyOtherDescription = remember { mutableStateOf("") }
    // False shows the PIN step of the cancel dialog; true shows the reason step.
    val showEmergencyReasonPopup = remember { mutableStateOf(false) }
    // The report dialog's visibility, its text, and the flag that disables Submit during a send.
    val showReportIssueDialog = remember { mutableStateOf(false) }
    val reportIssueText = remember { mutableStateOf("") }
    val isSubmittingReportIssue = remember { mutableStateOf(false) }

    // ── Panels and dialogs ──
    val menuExpanded = remember { mutableStateOf(false) }
    // The menu's two full-screen panels. Each closes through its own onBack.
    val showLicenseFeeScreen = remember { mutableStateOf(false) }
    val showContactScreen = remember { mutableStateOf(false) }
    val showDriverModeDialog = remember { mutableStateOf(false) }
    // True during an availability change; it disables the shift dialog's confirm button.
    val isUpdatingDriverAvailability = remember { mutableStateOf(false) }
    // Passed to the preview effect, the pager pages and the availability toggle.
    val isRequestBrowserExpanded = remember { mutableStateOf(false) }
    val showExitDialog = remember { mutableStateOf(false) }
    // Stays true until v15_update_seen is true, which is the flag that closeV15UpdateDialog
    // writes.
    val showV15UpdateDialog = remember { mutableStateOf(!v15UpdatePrefs.getBoolean("v15_update_seen", false)) }

    // One MapView lives for the whole composition. The AndroidView below returns this same
    // instance instead of creating a new one.
    val mapView = remember {
        MapView(context).apply {
            setMultiTouchControls(true)
            // The saved camera is used only when all three values exist. For example, a saved
            // latitude and longitude with a NaN zoom give restored = false, so zoom 15.5 and the
            // fixed default centre are both used.
            val restored = !lastCameraLat.doubleValue.isNaN() && !lastCameraLng.doubleValue.isNaN() && !lastCameraZoom.doubleValue.isNaN()
            controller.setZoom(if (restored) lastCameraZoom.doubleValue else 15.5)
            controller.setCenter(if (restored) GeoPoint(lastCameraLat.doubleValue, lastCameraLng.doubleValue) else GeoPoint(-6.1630, 35.7516))
        }
    }

    // Built once around the same state holders. The permission result and the refresh loop both
    // invoke it.
    val permissionRefresh = remember {
        DriverHomeScreenPermissionRefresh(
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
    }

    // ── Location: the live fix moves the marker and, in FOLLOW mode, the camera ──
    val hasLocationPermission = remember {
        // The initial value checks only the fine-location grant; the launcher result below can
        // change it.
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Any granted entry counts, so coarse location alone sets the flag to true. A refresh follows
    // whether or not anything was granted.
    val locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        hasLocationPermission.value = grants.values.any { it }
        scope.launch { permissionRefresh() }
    }
    // The result goes to NotificationPermissionResultHandler; nothing on this screen waits for it.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        NotificationPermissionResultHandler
    )
    // Runs once when the screen enters composition. A pending rating is reopened first, then any
    // missing permissions are requested.
    LaunchedEffect(Unit) {
        reopenPendingDriverRating(context, ratingTripId, showTripRatingDialog)
        if (!hasLocationPermission.value) {
            locationPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip this request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // Keyed on the permission flag. When it changes, the previous dispose result runs and a new
    // listener is set up under the new permission state.
    DisposableEffect(hasLocationPermission.value) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // The listener receives the same holders applyDriverLocation takes, except the position
        // itself.
        val listener = DriverLocationListener(
            driverLocationText, driverLat, driverLng, mapView, driverLiveMarker, lastDriverMarkerLat,
            lastDriverMarkerLng, activeTrip, lastDriverMarkerRotation, context, driverMapFollowPausedByUser,
            lastCameraLat, lastCameraLng, lastCameraZoom, mapCameraPrefs, lastDriverCameraFollowLat,
            lastDriverCameraFollowLng, lastDriverCameraFollowAtMs, hasInitialCameraPositioned, mapCameraMode
        )
        // Without permission or a location service nothing is registered, but a dispose result is
        // still returned.
        if (hasLocationPermission.value && locationManager != null) {
            // Both providers are asked for updates every 3 s or 3 m. runCatching drops a provider
            // whose request throws, so the other one still registers.
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                runCatching { locationManager.requestLocationUpdates(provider, 3_000L, 3f, listener) }
            }
            // With GPS off only the text changes; network positions can still arrive and replace
            // it.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) driverLocationText.value = "Enable GPS"
        }
        // DisposableEffect must end with a dispose result. This one is built with the manager,
        // which may be null, and the listener.
        DriverLocationListenerRemover(locationManager, listener)
    }

    // A pan by the driver pauses follow mode; the map keeps the touch for itself.
    DisposableEffect(mapView) {
        // Only ACTION_MOVE counts, so a plain tap does not pause following. Each move also stamps
        // lastDriverManualMapMoveAtMs.
        mapView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_MOVE) {
                driverMapFollowPausedByUser.value = true
                lastDriverManualMapMoveAtMs.value = System.currentTimeMillis()
            }
            false
        }
        // This object is the dispose result for the touch listener set above.
        DriverMapTouchListenerDisposable(mapView)
    }
    // A second effect on the same key returns DriverMapCameraSaveDisposable. It is built with the
    // same camera holders and preferences that saveCurrentMapCamera takes.
    DisposableEffect(mapView) {
        DriverMapCameraSaveDisposable(mapView, lastCameraLat, lastCameraLng, lastCameraZoom, mapCameraPrefs)
    }

    // The saved session shows first; then the backend's view replaces it, and is fetched again
    // every few seconds.
    LaunchedEffect(Unit) {
        // The loop never exits on its own; it stops only when the LaunchedEffect is cancelled as
        // the screen leaves composition.
        while (true) {
            permissionRefresh()
            delay(HOME_REFRESH_INTERVAL_MS)
        }
    }

    // The passenger shown is the active trip's, else the previewed request's.
    LaunchedEffect(activeTrip.value?.id, previewTrip.value?.id) {
        // Keyed on both ids, so it reruns when either trip changes. A missing name or phone shows
        // as an empty string.
        val shown = activeTrip.value ?: previewTrip.value
        passengerFullName.value = shown?.passengerFullName.orEmpty()
        passengerPhone.value = shown?.passengerPhone.orEmpty()
    }
    // The request on the pager's page is previewed with its route on the map.
    LaunchedEffect(availableTrips.size, requestPagerState.currentPage, activeTrip.value == null) {
        // isDriverActive is read here but is not a key. The effect reruns when the list size, the
        // current page, or the presence of an active trip changes.
        if (activeTrip.value == null && isDriverActive.value) {
            previewFirstTripRoute(
                availableTrips = availableTrips,
                requestPagerState = requestPagerState,
                previewTrip = previewTrip,
                isRequestBrowserExpanded = isRequestBrowserExpanded,
                driverUiStage = driverUiStage,
                mapCameraMode = mapCameraMode,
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
                context = context
            )
        }
    }

    // Back is intercepted and only opens the exit dialog.
    BackHandler { showExitDialog.value = true }

    // Children draw in order (map, top column, bottom column, restriction panel, then the menu
    // panels), each over the ones before it.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF070B12))) {
        // The factory hands over the remembered view; the update step is MapViewInvalidator.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize(), update = MapViewInvalidator)

        // Top column: the bar, the menu, the safety row and the status lines, 8 dp apart and kept
        // below the status bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The bar's backdrop colour and shape are the same ones the status lines use below.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xE6081224), RoundedCornerShape(16.dp))
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The menu content receives menuExpanded as well, so it can close itself.
                IconButton(onClick = { menuExpanded.value = !menuExpanded.value }) {
                    Icon(Icons.Default.Menu, contentDescription = "Menu", tint = DriverWhite)
                }
                // The shift label takes the remaining width; the location text below it is the
                // same string the location updates write.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = if (isDriverActive.value) "On shift" else "Off shift",
                        color = if (isDriverActive.value) DriverBlue else DriverMuted,
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp
                    )
                    Text(text = driverLocationText.value, color = DriverMuted, fontSize = 11.sp)
                }
                // Going online or offline always passes through the confirmation dialog, which
                // reads isDriverActive to decide the direction.
                Button(
                    onClick = { showDriverModeDialog.value = true },
                    colors = ButtonDefaults.buttonColors(containerColor = if (isDriverActive.value) Color(0xFFB3261E) else DriverBlue)
                ) {
                    Text(if (isDriverActive.value) "Go Offline" else "Go Online", fontWeight = FontWeight.Bold)
                }
            }
            // The menu receives the camera holders and preferences that saveCurrentMapCamera
            // takes, along with the flags for its two panels.
            if (menuExpanded.value) {
                DriverHamburgerMenuContent(
                    navController = navController,
                    mapView = mapView,
                    lastCameraLat = lastCameraLat,
                    lastCameraLng = lastCameraLng,
                    lastCameraZoom = lastCameraZoom,
                    mapCameraPrefs = mapCameraPrefs,
                    menuExpanded = menuExpanded,
                    showLicenseFeeScreen = showLicenseFeeScreen,
                    context = context,
                    showContactScreen = showContactScreen
                )
            }
            // Safety: emergency tracking during a trip, and reporting an issue.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both conditions must hold: an id whose end time has passed no longer shows the
                // emergency button.
                val trackingEmergency = activeEmergencyEventId.value != null &&
                    activeEmergencyTrackingUntilMs.value > System.currentTimeMillis()
                // Priority order: a running emergency, else SOS while a trip is active, else no
                // red button. Report appears in every case.
                if (trackingEmergency) {
                    // A tap while tracking runs checkEmergencyPin in a coroutine with the
                    // cancel-dialog, status and PIN-required flags.
                    Button(
                        onClick = { scope.launch { checkEmergencyPin(showEmergencyCancelDialog, backendStatusMessage, showEmergencyPinRequiredDialog) } },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB3261E))
                    ) { Text("Emergency active") }
                } else if (activeTrip.value != null) {
                    // SOS only opens the confirmation dialog; activation happens from there.
                    Button(
                        onClick = { showEmergencyConfirmDialog.value = true },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB3261E))
                    ) { Text("SOS") }
                }
                // The button's content is the reportLabel composable from
                // ComposableSingletonsDriverHomeScreen.
                OutlinedButton(onClick = { showReportIssueDialog.value = true }, content = ComposableSingletonsDriverHomeScreen.reportLabel)
            }
            // Status lines sit on the top bar's dark backdrop so they stay readable over the map.
            val statusBackdrop = Modifier.background(Color(0xE6081224), RoundedCornerShape(16.dp)).padding(horizontal = 12.dp, vertical = 6.dp)
            // Blank strings hide their line, so clearBackendStatusMessage removes the backend
            // message from view.
            if (verificationMessage.value.isNotBlank()) {
                Text(verificationMessage.value, color = DriverWhite, fontSize = 12.sp, modifier = statusBackdrop)
            }
            if (backendStatusMessage.value.isNotBlank()) {
                Text(backendStatusMessage.value, color = Color(0xFFFFB4AB), fontSize = 12.sp, modifier = statusBackdrop)
            }
        }

        // Bottom: the active trip, or the open requests while on shift.
        Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = 16.dp)) {
            // Read once into a local, so every branch below uses the same trip.
            val trip = activeTrip.value
            if (trip != null) {
                // A floating info row over the map, aligned right above the expanded panel. Its
                // click goes to DriverFloatingTripInfoPanelClick.
                Row(
                    modifier = Modifier
                        .align(Alignment.End)
                        .padding(end = 12.dp, bottom = 6.dp)
                        .background(Color(0xE6081224), RoundedCornerShape(14.dp))
                        .clickable(onClick = DriverFloatingTripInfoPanelClick)
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // DriverEtaIconDrawer and DestinationFlagDrawer paint the two 22 dp icons.
                    Canvas(modifier = Modifier.size(22.dp), onDraw = DriverEtaIconDrawer)
                    // The duration is rounded, so 14.6 shows as 15 min. Unlike the expanded panel,
                    // this text does not check routeInfoTripId.
                    Text(" ${estimatedDurationMin.doubleValue.roundToInt()} min  ", color = DriverWhite, fontSize = 12.sp)
                    Canvas(modifier = Modifier.size(22.dp), onDraw = DestinationFlagDrawer)
                    // The Navigate action is built from this trip and the context.
                    TextButton(onClick = NavigateToTripFromActiveAction(trip, context)) { Text("Navigate") }
                    // One button alternates: while expanded it collapses and reads Hide; otherwise
                    // it expands and reads Trip.
                    TextButton(
                        onClick = if (isActiveTripExpanded.value) CollapseActiveTripAction(isActiveTripExpanded) else ExpandActiveTripAction(isActiveTripExpanded)
                    ) { Text(if (isActiveTripExpanded.value) "Hide" else "Trip") }
                }
                // The expanded panel receives nearly every holder, because its actions can change
                // the trip, the route and the saved session.
                AnimatedVisibility(visible = isActiveTripExpanded.value) {
                    ActiveTripExpandedContent(
                        trip = trip,
                        whatsappNumber = passengerPhone.value,
                        roundedFare = trip.estimatedFare.roundToInt(),
                        expandedEtaText = if (routeInfoTripId.value == trip.id) "ETA ${estimatedDurationMin.doubleValue.roundToInt()} min" else "",
                        expandedRemainingText = if (routeInfoTripId.value == trip.id) String.format(Locale.US, "%.1f km to go", estimatedDistanceKm.doubleValue) else "",
                        expandedWaitingText = if (isWaitingRunning(trip)) "Waiting time running" else "",
                        passengerFullName = passengerFullName,
                        passengerPhone = passengerPhone,
                        passengerPhotoUrl = passengerPhotoUrl,
                        passengerTrustSummary = passengerTrustSummary,
                        routeInfoTripId = routeInfoTripId,
                        estimatedDistanceKm = estimatedDistanceKm,
                        estimatedDurationMin = estimatedDurationMin,
                        isUpdatingTrip = isUpdatingTrip,
                        driverUiStage = driverUiStage,
                        isActiveTripExpanded = isActiveTripExpanded,
                        context = context,
                        scope = scope,
                        backendStatusMessage = backendStatusMessage,
                        hasAutoExpandedPickup = hasAutoExpandedPickup,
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
                        hasAutoExpandedDropoff = hasAutoExpandedDropoff,
                        isAutoAdvancingPickup = isAutoAdvancingPickup,
                        isAutoAdvancingDropoff = isAutoAdvancingDropoff,
                        liveTrackingPushTripId = liveTrackingPushTripId,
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
                        showCancelTripDialog = showCancelTripDialog,
                        postTripSafetyTrackingTripId = postTripSafetyTrackingTripId,
                        postTripSafetyTrackingUntilMs = postTripSafetyTrackingUntilMs,
                        ratingTripId = ratingTripId,
                        showTripRatingDialog = showTripRatingDialog,
                        selectedUnpaidReason = selectedUnpaidReason,
                        customUnpaidReason = customUnpaidReason,
                        showUnpaidDialog = showUnpaidDialog
                    )
                }
            } else if (isDriverActive.value && !isDriverLocked.value && availableTrips.isNotEmpty()) {
                // When a request is being previewed, this button opens navigation to it.
                previewTrip.value?.let { preview ->
                    TextButton(onClick = NavigateToTripAction(preview, context), modifier = Modifier.padding(start = 12.dp)) {
                        Text("Navigate to pickup")
                    }
                }
                // DriverHomeScreenPagerPage returns a composable lambda, which is called here with
                // the pager scope and the page index.
                HorizontalPager(state = requestPagerState) { page ->
                    DriverHomeScreenPagerPage(
                        availableTrips = availableTrips,
                        offeredTripIds = offeredTripIds,
                        isRequestBrowserExpanded = isRequestBrowserExpanded,
                        routeInfoTripId = routeInfoTripId,
                        estimatedDistanceKm = estimatedDistanceKm,
                        estimatedDurationMin = estimatedDurationMin,
                        isAcceptingTripId = isAcceptingTripId,
                        passengerFullName = passengerFullName,
                        passengerPhotoUrl = passengerPhotoUrl,
                        passengerTrustSummary = passengerTrustSummary,
                        scope = scope,
                        isDriverLocked = isDriverLocked,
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
                    )(this, page)
                }
            }
        }

        // It is drawn after the bottom column at the same alignment, so the panel covers the trip
        // or requests while the account is locked.
        if (isDriverLocked.value) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(12.dp)
                    .background(Color(0xF2101722), RoundedCornerShape(20.dp))
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // driverRestrictionTitle builds the title from the account and verification
                // statuses that the refresh stored.
                Text(
                    driverRestrictionTitle(driverLockAccountStatus.value, driverLockVerificationStatus.value),
                    color = DriverWhite,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 18.sp
                )
                // The lock message is empty unless the refresh found the driver locked.
                Text(driverLockMessage.value, color = DriverMuted, fontSize = 13.sp)
                // The email action is built with the lock details and wrapped in
                // AccountRestrictedSupportAction.
                Button(
                    onClick = AccountRestrictedSupportAction(
                        SendSupportEmailAction(context, driverLockAccountStatus, driverLockVerificationStatus, driverLockMessage)
                    ),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Email Support")
                }
            }
        }

        // The menu's panels cover the map until closed.
        if (showLicenseFeeScreen.value) LicenseFeeScreen(onBack = { showLicenseFeeScreen.value = false })
        // Both panels can be open at once; the contact screen is declared last, so it draws over
        // the license fee screen.
        if (showContactScreen.value) ContactScreen(navController = navController, onBack = { showContactScreen.value = false })
    }

    // The dialogs sit outside the Box, so they are not stacked with the map layers.
    if (showDriverModeDialog.value) {
        // Read at composition time. An offline driver gets the start wording and a toggle that
        // activates; an online driver gets the stop wording and a toggle that deactivates.
        val activating = !isDriverActive.value
        // The confirm button is disabled while isUpdatingDriverAvailability is true. Dismissal and
        // Cancel share DriverModeDialogDismiss.
        AlertDialog(
            onDismissRequest = DriverModeDialogDismiss(showDriverModeDialog),
            title = { Text(if (activating) "Start your shift?" else "Stop your shift?") },
            text = {
                Text(
                    if (activating) "You will receive trip requests near you." else "You will stop receiving trip requests."
                )
            },
            confirmButton = {
                Button(
                    onClick = DriverAvailabilityToggle(
                        scope = scope,
                        isUpdatingDriverAvailabilityState = isUpdatingDriverAvailability,
                        activating = activating,
                        context = context,
                        availableTrips = availableTrips,
                        isDriverActiveState = isDriverActive,
                        showDriverModeDialogState = showDriverModeDialog,
                        previewTripState = previewTrip,
                        isRequestBrowserExpandedState = isRequestBrowserExpanded,
                        driverLocationTextState = driverLocationText,
                        driverLatState = driverLat,
                        driverLngState = driverLng,
                        mapView = mapView,
                        driverLiveMarkerState = driverLiveMarker,
                        lastDriverMarkerLatState = lastDriverMarkerLat,
                        lastDriverMarkerLngState = lastDriverMarkerLng,
                        activeTripState = activeTrip,
                        lastDriverMarkerRotationState = lastDriverMarkerRotation,
                        driverMapFollowPausedByUserState = driverMapFollowPausedByUser,
                        lastCameraLatState = lastCameraLat,
                        lastCameraLngState = lastCameraLng,
                        lastCameraZoomState = lastCameraZoom,
                        mapCameraPrefs = mapCameraPrefs,
                        lastDriverCameraFollowLatState = lastDriverCameraFollowLat,
                        lastDriverCameraFollowLngState = lastDriverCameraFollowLng,
                        lastDriverCameraFollowAtMsState = lastDriverCameraFollowAtMs,
                        hasInitialCameraPositionedState = hasInitialCameraPositioned,
                        mapCameraModeState = mapCameraMode,
                        isSessionHydratingState = isSessionHydrating,
                        driverVerifiedState = driverVerified,
                        verificationMessageState = verificationMessage,
                        isDriverLockedState = isDriverLocked,
                        driverLockAccountStatusState = driverLockAccountStatus,
                        driverLockVerificationStatusState = driverLockVerificationStatus,
                        driverLockMessageState = driverLockMessage,
                        backendStatusMessageState = backendStatusMessage,
                        isActiveTripExpandedState = isActiveTripExpanded,
                        hasAutoExpandedPickupState = hasAutoExpandedPickup,
                        hasAutoExpandedDropoffState = hasAutoExpandedDropoff,
                        isAutoAdvancingPickupState = isAutoAdvancingPickup,
                        isAutoAdvancingDropoffState = isAutoAdvancingDropoff,
                        driverUiStageState = driverUiStage,
                        liveTrackingPushTripIdState = liveTrackingPushTripId,
                        routeInfoTripIdState = routeInfoTripId,
                        estimatedDistanceKmState = estimatedDistanceKm,
                        estimatedDurationMinState = estimatedDurationMin,
                        currentRouteStepsState = currentRouteSteps,
                        passengerBanSafetyAlertTripIdState = passengerBanSafetyAlertTripId,
                        passengerBanSafetyAlertMessageState = passengerBanSafetyAlertMessage,
                        isRecalculatingActiveRouteState = isRecalculatingActiveRoute,
                        lastActiveRouteCalcTripIdState = lastActiveRouteCalcTripId,
                        lastActiveRouteCalcLatState = lastActiveRouteCalcLat,
                        lastActiveRouteCalcLngState = lastActiveRouteCalcLng,
                        lastActiveRouteCalcAtMsState = lastActiveRouteCalcAtMs,
                        activeRouteCalcTokenState = activeRouteCalcToken
                    ),
                    enabled = !isUpdatingDriverAvailability.value
                ) { DriverConfirmButtonLabel(isUpdatingDriverAvailability)(this) }
            },
            dismissButton = { TextButton(onClick = DriverModeDialogDismiss(showDriverModeDialog)) { Text("Cancel") } }
        )
    }

    if (showExitDialog.value) {
        // ExitAppAction receives the context cast to Activity, which is null when the context is
        // not one.
        AlertDialog(
            onDismissRequest = HideExitDialogAction(showExitDialog),
            title = { Text("Exit Dial-A-Trip Driver?") },
            confirmButton = { Button(onClick = ExitAppAction(context as? Activity, showExitDialog)) { Text("Exit") } },
            dismissButton = { TextButton(onClick = HideExitDialogAction(showExitDialog)) { Text("Stay") } }
        )
    }

    // The v1.5 notice is hidden while the exit dialog is up and shows again if the driver stays.
    if (showV15UpdateDialog.value && !showExitDialog.value) {
        AlertDialog(
            onDismissRequest = DismissV15UpdateDialogAction(v15UpdatePrefs, showV15UpdateDialog),
            title = { Text("New in v1.5: Emergency Cancel PIN") },
            text = { Text("Set an Emergency Cancel PIN in My Profile. You need it to cancel emergency tracking.") },
            confirmButton = {
                Button(onClick = NavigateToEmergencyPinProfileAction(context, navController, v15UpdatePrefs, showV15UpdateDialog)) {
                    Text("Set PIN")
                }
            },
            dismissButton = { TextButton(onClick = DismissV15UpdateDialogAction(v15UpdatePrefs, showV15UpdateDialog)) { Text("Later") } }
        )
    }

    // End-trip dialog. The confirm button, the Done key, the key listener and the text change each
    // get an action built from the same holders.
    if (showCancelTripDialog.value) {
        // submitEndTrip serves only the confirm button, which is disabled while isUpdatingTrip is
        // true.
        val submitEndTrip = SubmitDriverEndTripReasonAction(
            keyboardController = keyboardController,
            focusManager = focusManager,
            scope = scope,
            activeTrip = activeTrip,
            selectedCancelReason = selectedCancelReason,
            customCancelReason = customCancelReason,
            backendStatusMessage = backendStatusMessage,
            showCancelTripDialog = showCancelTripDialog,
            isUpdatingTrip = isUpdatingTrip,
            availableTrips = availableTrips,
            context = context,
            driverLocationText = driverLocationText,
            driverLat = driverLat,
            driverLng = driverLng,
            mapView = mapView,
            driverLiveMarker = driverLiveMarker,
            lastDriverMarkerLat = lastDriverMarkerLat,
            lastDriverMarkerLng = lastDriverMarkerLng,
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
            activeRouteCalcToken = activeRouteCalcToken
        )
        AlertDialog(
            onDismissRequest = CancelTripDialogDismissAction(showCancelTripDialog),
            title = { Text("End trip early?") },
            text = {
                Column {
                    // Four fixed reasons; only "Other" reveals the free-text field.
                    for (reason in listOf("Driver ended trip", "Passenger no-show", "Passenger cancelled", "Other")) {
                        // Both the row and its radio button select the reason through the same
                        // kind of action.
                        Row(modifier = Modifier.clickable(onClick = SelectCancelReasonAction(reason, selectedCancelReason)), verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = selectedCancelReason.value == reason, onClick = SelectCancelReasonAction(reason, selectedCancelReason))
                            Text(reason)
                        }
                    }
                    if (selectedCancelReason.value == "Other") {
                        // The field's change handler, Done action and key listener each receive
                        // the full set of holders.
                        OutlinedTextField(
                            value = customCancelReason.value,
                            onValueChange = TypedReasonSubmitAction(
                                customCancelReason = customCancelReason,
                                backendStatusMessage = backendStatusMessage,
                                keyboardController = keyboardController,
                                focusManager = focusManager,
                                scope = scope,
                                activeTrip = activeTrip,
                                selectedCancelReason = selectedCancelReason,
                                showCancelTripDialog = showCancelTripDialog,
                                isUpdatingTrip = isUpdatingTrip,
                                availableTrips = availableTrips,
                                context = context,
                                driverLocationText = driverLocationText,
                                driverLat = driverLat,
                                driverLng = driverLng,
                                mapView = mapView,
                                driverLiveMarker = driverLiveMarker,
                                lastDriverMarkerLat = lastDriverMarkerLat,
                                lastDriverMarkerLng = lastDriverMarkerLng,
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
                                activeRouteCalcToken = activeRouteCalcToken
                            ),
                            label = { Text("Reason") },
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = EndTripEnterAction(
                                keyboardController = keyboardController,
                                focusManager = focusManager,
                                scope = scope,
                                activeTrip = activeTrip,
                                selectedCancelReason = selectedCancelReason,
                                customCancelReason = customCancelReason,
                                backendStatusMessage = backendStatusMessage,
                                showCancelTripDialog = showCancelTripDialog,
                                isUpdatingTrip = isUpdatingTrip,
                                availableTrips = availableTrips,
                                context = context,
                                driverLocationText = driverLocationText,
                                driverLat = driverLat,
                                driverLng = driverLng,
                                mapView = mapView,
                                driverLiveMarker = driverLiveMarker,
                                lastDriverMarkerLat = lastDriverMarkerLat,
                                lastDriverMarkerLng = lastDriverMarkerLng,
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
                                activeRouteCalcToken = activeRouteCalcToken
                            )),
                            modifier = Modifier.onKeyEvent(EndTripKeyListener(
                                keyboardController = keyboardController,
                                focusManager = focusManager,
                                scope = scope,
                                activeTrip = activeTrip,
                                selectedCancelReason = selectedCancelReason,
                                customCancelReason = customCancelReason,
                                backendStatusMessage = backendStatusMessage,
                                showCancelTripDialog = showCancelTripDialog,
                                isUpdatingTrip = isUpdatingTrip,
                                availableTrips = availableTrips,
                                context = context,
                                driverLocationText = driverLocationText,
                                driverLat = driverLat,
                                driverLng = driverLng,
                                mapView = mapView,
                                driverLiveMarker = driverLiveMarker,
                                lastDriverMarkerLat = lastDriverMarkerLat,
                                lastDriverMarkerLng = lastDriverMarkerLng,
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
                                activeRouteCalcToken = activeRouteCalcToken
                            ))
                        )
                    }
                }
            },
            confirmButton = { Button(onClick = submitEndTrip, enabled = !isUpdatingTrip.value) { Text("End Trip") } },
            dismissButton = { TextButton(onClick = CancelTripDialogDismissAction(showCancelTripDialog)) { Text("Keep Trip") } }
        )
    }

    // Unpaid dialog: pick a reason, with free text for "Other", then Mark UNPAID.
    if (showUnpaidDialog.value) {
        AlertDialog(
            onDismissRequest = UnpaidDialogDismissAction(showUnpaidDialog),
            title = { Text("Why is this trip unpaid?") },
            text = {
                Column {
                    // Three fixed reasons, selected by the row or the radio button.
                    for (reason in listOf("Passenger refused to pay", "Passenger had no money", "Other")) {
                        Row(modifier = Modifier.clickable(onClick = UnpaidReasonSelectAction(reason, selectedUnpaidReason)), verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = selectedUnpaidReason.value == reason, onClick = UnpaidReasonSelectAction(reason, selectedUnpaidReason))
                            Text(reason)
                        }
                    }
                    // Only "Other" shows the field; its edits go through
                    // CustomUnpaidReasonChangeAction.
                    if (selectedUnpaidReason.value == "Other") {
                        OutlinedTextField(
                            value = customUnpaidReason.value,
                            onValueChange = CustomUnpaidReasonChangeAction(customUnpaidReason),
                            label = { Text("What happened?") }
                        )
                    }
                }
            },
            confirmButton = { Button(onClick = UnpaidReasonConfirmAction(
                    scope = scope,
                    activeTrip = activeTrip,
                    selectedUnpaidReason = selectedUnpaidReason,
                    customUnpaidReason = customUnpaidReason,
                    showUnpaidDialog = showUnpaidDialog,
                    isUpdatingTrip = isUpdatingTrip,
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
                )) { Text("Mark UNPAID") } },
            dismissButton = { TextButton(onClick = UnpaidDialogDismissAction(showUnpaidDialog)) { Text("Cancel") } }
        )
    }

    // Copied to a local so the lambda below captures a non-null id.
    val tripToRate = ratingTripId.value
    // Needs both the flag and an id; the flag alone shows nothing.
    if (showTripRatingDialog.value && tripToRate != null) {
        // The submitting flag is set before the launch, so all three buttons disable at once.
        // TripRatingSubmit receives the holders it updates.
        val submitRating: (Int) -> Unit = { rating ->
            isSubmittingTripRating.value = true
            scope.launch(block = TripRatingSubmit(
                tripId = tripToRate,
                rating = rating,
                isSubmittingTripRatingState = isSubmittingTripRating,
                context = context,
                ratedTripIdsState = ratedTripIds,
                showTripRatingDialogState = showTripRatingDialog,
                ratingTripIdState = ratingTripId,
                backendStatusMessageState = backendStatusMessage,
                scope = scope
            ))
        }
        // There is no dismiss button; dismissal goes to DriverTripRatingDialogNoOp.
        AlertDialog(
            onDismissRequest = DriverTripRatingDialogNoOp,
            title = { Text("Rate your passenger") },
            text = { Text("How was this trip?") },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each button passes its own rating through submitRating, and all three are
                    // disabled while a submission runs.
                    Button(onClick = DriverTripRatingPositive(submitRating), enabled = !isSubmittingTripRating.value) { Text("Good") }
                    OutlinedButton(onClick = DriverTripRatingNeutral(submitRating), enabled = !isSubmittingTripRating.value) { Text("Okay") }
                    OutlinedButton(onClick = DriverTripRatingNegative(submitRating), enabled = !isSubmittingTripRating.value) { Text("Bad") }
                }
            }
        )
    }

    // SOS confirmation. ActivateEmergencyClick receives the trip, location, map and emergency
    // holders, the preferences, and the missing-contact flag.
    if (showEmergencyConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = DismissEmergencyConfirmDialog(showEmergencyConfirmDialog),
            title = { Text("Activate emergency tracking?") },
            text = ComposableSingletonsDriverHomeScreen.emergencyConfirmText,
            confirmButton = {
                Button(onClick = ActivateEmergencyClick(
                        scope = scope,
                        isActivatingEmergency = isActivatingEmergency,
                        activeTrip = activeTrip,
                        backendStatusMessage = backendStatusMessage,
                        context = context,
                        emergencyPrefs = emergencyPrefs,
                        showEmergencyConfirmDialog = showEmergencyConfirmDialog,
                        showEmergencyMissingContactDialog = showEmergencyMissingContactDialog,
                        driverLocationText = driverLocationText,
                        driverLat = driverLat,
                        driverLng = driverLng,
                        mapView = mapView,
                        driverLiveMarker = driverLiveMarker,
                        lastDriverMarkerLat = lastDriverMarkerLat,
                        lastDriverMarkerLng = lastDriverMarkerLng,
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
                        passengerFullName = passengerFullName,
                        activeEmergencyEventId = activeEmergencyEventId,
                        activeEmergencyTrackingUntilMs = activeEmergencyTrackingUntilMs
                    ), enabled = !isActivatingEmergency.value) {
                    // The label object serves as the receiver for its Content(), which reads
                    // isActivatingEmergency.
                    with(ActivateButtonLabel(isActivatingEmergency)) { Content() }
                }
            },
            dismissButton = { TextButton(onClick = emergencyConfirmDismissLambda(showEmergencyConfirmDialog)) { Text("Cancel") } }
        )
    }

    // Missing-contact dialog; its confirm button opens the profile through
    // OpenEmergencyContactProfile.
    if (showEmergencyMissingContactDialog.value) {
        AlertDialog(
            onDismissRequest = DismissMissingContactDialog(showEmergencyMissingContactDialog),
            title = { Text("Add an emergency contact") },
            text = { Text("Emergency tracking is sent to your emergency contact. Add one in My Profile first.") },
            confirmButton = {
                Button(
                    onClick = OpenEmergencyContactProfile(context, navController, showEmergencyMissingContactDialog),
                    content = ComposableSingletonsDriverHomeScreen.goToProfileLabel
                )
            },
            dismissButton = { TextButton(onClick = DismissMissingContactDialog(showEmergencyMissingContactDialog)) { Text("Not now") } }
        )
    }

    if (showEmergencyCancelDialog.value) {
        // A missing event id becomes an empty string here.
        val eventId = activeEmergencyEventId.value.orEmpty()
        // Shared by the reason buttons and the "Other" submit. It launches cancelEmergencyAction
        // with this event id, the PIN and the reason, using an empty string when the description
        // is null.
        val onEmergencyReason: (String, String, String?) -> Unit = { pin, reason, otherDescription ->
            scope.launch {
                // The keyboard and focus handles come first, then the identifiers, then the
                // holders the cancel updates.
                cancelEmergencyAction(
                    keyboardController, focusManager, eventId, reason, otherDescription.orEmpty(), pin,
                    isCancellingEmergency, emergencyPrefs, activeEmergencyEventId, activeEmergencyTrackingUntilMs,
                    showEmergencyCancelDialog, backendStatusMessage, showEmergencyPinRequiredDialog
                )
            }
        }
        // Two steps in one dialog: the PIN field first, then the reason list once
        // showEmergencyReasonPopup is true. The title follows the step.
        AlertDialog(
            onDismissRequest = { showEmergencyCancelDialog.value = false },
            title = { Text(if (showEmergencyReasonPopup.value) "Why are you cancelling?" else "Cancel emergency tracking") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (!showEmergencyReasonPopup.value) {
                        // A numeric password keyboard. Done and the confirm button both build the
                        // same kind of action to open the reason step.
                        OutlinedTextField(
                            value = emergencyCancelPin.value,
                            onValueChange = PinInputHandler(emergencyCancelPin, emergencyValidationError),
                            label = { Text("Emergency Cancel PIN") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(
                                onDone = KeyboardOpenReasonPopupAction(
                                    keyboardController, focusManager, emergencyCancelPin, emergencyValidationError,
                                    emergencySelectedReason, emergencyOtherDescription, showEmergencyReasonPopup
                                )
                            )
                        )
                    } else {
                        // Reason step: each reason button is built with onEmergencyReason and the
                        // PIN holder.
                        for (reason in listOf("False alarm", "I am safe now", "Other")) {
                            TextButton(
                                onClick = ReasonSelectedAction(
                                    reason, emergencySelectedReason, emergencyValidationError, keyboardController, focusManager,
                                    onEmergencyReason, emergencyCancelPin, showEmergencyReasonPopup
                                )
                            ) { Text(reason) }
                        }
                        // "Other" asks for a description, submitted by either Done or the button.
                        if (emergencySelectedReason.value == "Other") {
                            OutlinedTextField(
                                value = emergencyOtherDescription.value,
                                onValueChange = OtherDescriptionChangeHandler(emergencyOtherDescription, emergencyValidationError),
                                label = { Text("Describe the reason") },
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                keyboardActions = KeyboardActions(
                                    onDone = OtherReasonKeyboardSubmitAction(
                                        emergencyOtherDescription, keyboardController, focusManager, onEmergencyReason,
                                        emergencyCancelPin, emergencyValidationError, showEmergencyReasonPopup
                                    )
                                )
                            )
                            Button(
                                onClick = OtherReasonSubmitAction(
                                    emergencyOtherDescription, keyboardController, focusManager, onEmergencyReason,
                                    emergencyCancelPin, emergencyValidationError, showEmergencyReasonPopup
                                )
                            ) { Text("Submit reason") }
                        }
                    }
                    // Validation errors appear under both steps in the same error colour.
                    if (emergencyValidationError.value.isNotBlank()) {
                        Text(emergencyValidationError.value, color = Color(0xFFFFB4AB), fontSize = 12.sp)
                    }
                    // The cancel action's answer shows here, where the driver is looking.
                    if (backendStatusMessage.value.isNotBlank()) {
                        Text(backendStatusMessage.value, color = Color(0xFFFFB4AB), fontSize = 12.sp)
                    }
                }
            },
            confirmButton = {
                if (showEmergencyReasonPopup.value) {
                    // In the reason step the confirm slot becomes Back, which returns to the PIN
                    // step.
                    TextButton(onClick = HideReasonPopupAction(showEmergencyReasonPopup)) { Text("Back") }
                } else {
                    // Disabled while a cancel is running; EmergencyCancelLabel reflects
                    // isCancellingEmergency.
                    Button(
                        onClick = OpenReasonPopupAction(
                            keyboardController, focusManager, emergencyCancelPin, emergencyValidationError,
                            emergencySelectedReason, emergencyOtherDescription, showEmergencyReasonPopup
                        ),
                        enabled = !isCancellingEmergency.value
                    ) { EmergencyCancelLabel(isCancellingEmergency.value)(this) }
                }
            }
        )
    }

    // PIN-required dialog. Its confirm button goes through EmergencyPinProfileNavigation with the
    // emergency id, expiry and preferences.
    if (showEmergencyPinRequiredDialog.value) {
        AlertDialog(
            onDismissRequest = HideEmergencyPinDialogAction(showEmergencyPinRequiredDialog),
            title = { Text("Emergency Cancel PIN required") },
            text = { Text("Emergency tracking stays on. Set your Emergency Cancel PIN in My Profile to cancel it.") },
            confirmButton = {
                Button(
                    onClick = EmergencyPinProfileNavigation(
                        context, navController, activeEmergencyEventId, emergencyPrefs, activeEmergencyTrackingUntilMs,
                        showEmergencyPinRequiredDialog
                    )
                ) { Text("Go to My Profile") }
            },
            dismissButton = { TextButton(onClick = HideEmergencyPinDialogAction(showEmergencyPinRequiredDialog)) { Text("Later") } }
        )
    }

    // Report dialog. SubmitReportIssueAction receives the text, the active trip, the submitting
    // flag and the dialog flag.
    if (showReportIssueDialog.value) {
        AlertDialog(
            onDismissRequest = CloseReportIssueDialogAction(showReportIssueDialog),
            title = { Text("Report an issue") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each edit goes through ReportIssueTextChange into reportIssueText.
                    OutlinedTextField(
                        value = reportIssueText.value,
                        onValueChange = ReportIssueTextChange(reportIssueText),
                        label = { Text("What happened?") }
                    )
                    // The backend message shows inside the dialog as well as in the top bar.
                    if (backendStatusMessage.value.isNotBlank()) {
                        Text(backendStatusMessage.value, color = Color(0xFFFFB4AB), fontSize = 12.sp)
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = SubmitReportIssueAction(
                        scope, reportIssueText, backendStatusMessage, isSubmittingReportIssue, activeTrip, context, showReportIssueDialog
                    ),
                    enabled = !isSubmittingReportIssue.value
                ) { SubmitButtonLabel(isSubmittingReportIssue) }
            },
            dismissButton = { TextButton(onClick = CloseReportIssueDialogAction(showReportIssueDialog)) { Text("Cancel") } }
        )
    }
}
