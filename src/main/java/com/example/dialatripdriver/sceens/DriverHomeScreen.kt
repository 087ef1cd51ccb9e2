package com.example.dialatripdriver.sceens

import android.Manifest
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
    val mapCameraPrefs = remember { context.getSharedPreferences("dialatrip_map_camera", Context.MODE_PRIVATE) }
    val v15UpdatePrefs = remember { context.getSharedPreferences("dialatrip_v15_update", Context.MODE_PRIVATE) }

    // ── Screen state (the holders refreshEverything and the actions take) ──
    val availableTrips = remember { mutableStateListOf<TripsApi.TripItem>() }
    val driverLocationText = remember { mutableStateOf("Locating...") }
    val driverLat = remember { mutableStateOf<Double?>(null) }
    val driverLng = remember { mutableStateOf<Double?>(null) }
    val driverLiveMarker = remember { mutableStateOf<Marker?>(null) }
    val lastDriverMarkerLat = remember { mutableDoubleStateOf(Double.NaN) }
    val lastDriverMarkerLng = remember { mutableDoubleStateOf(Double.NaN) }
    val activeTrip = remember { mutableStateOf<TripsApi.TripItem?>(null) }
    val lastDriverMarkerRotation = remember { mutableStateOf<Float?>(null) }
    val driverMapFollowPausedByUser = remember(calculation = DriverMapFollowPausedByUserState)
    val lastDriverManualMapMoveAtMs = remember(calculation = LastDriverManualMapMoveAtMsState)
    val lastCameraLat = remember { mutableDoubleStateOf(mapCameraPrefs.getFloat(PREF_MAP_CAMERA_LAT, Float.NaN).toDouble()) }
    val lastCameraLng = remember { mutableDoubleStateOf(mapCameraPrefs.getFloat(PREF_MAP_CAMERA_LNG, Float.NaN).toDouble()) }
    val lastCameraZoom = remember { mutableDoubleStateOf(mapCameraPrefs.getFloat(PREF_MAP_CAMERA_ZOOM, Float.NaN).toDouble()) }
    val lastDriverCameraFollowLat = remember { mutableDoubleStateOf(Double.NaN) }
    val lastDriverCameraFollowLng = remember { mutableDoubleStateOf(Double.NaN) }
    val lastDriverCameraFollowAtMs = remember { mutableStateOf(0L) }
    val hasInitialCameraPositioned = remember(calculation = HasInitialCameraPositionedState)
    val mapCameraMode = remember { mutableStateOf(MapCameraMode.FOLLOW) }
    val isSessionHydrating = remember { mutableStateOf(true) }
    val driverVerified = remember { mutableStateOf<Boolean?>(null) }
    val verificationMessage = remember { mutableStateOf("") }
    val isDriverLocked = remember { mutableStateOf(false) }
    val driverLockAccountStatus = remember { mutableStateOf("") }
    val driverLockVerificationStatus = remember { mutableStateOf("") }
    val driverLockMessage = remember { mutableStateOf("") }
    val previewTrip = remember { mutableStateOf<TripsApi.TripItem?>(null) }
    val backendStatusMessage = remember { mutableStateOf("") }
    val isActiveTripExpanded = remember { mutableStateOf(false) }
    val hasAutoExpandedPickup = remember { mutableStateOf(false) }
    val hasAutoExpandedDropoff = remember { mutableStateOf(false) }
    val isAutoAdvancingPickup = remember { mutableStateOf(false) }
    val isAutoAdvancingDropoff = remember { mutableStateOf(false) }
    val driverUiStage = remember { mutableStateOf(DriverUiStage.IDLE) }
    val liveTrackingPushTripId = remember { mutableStateOf<String?>(null) }
    val routeInfoTripId = remember { mutableStateOf<String?>(null) }
    val estimatedDistanceKm = remember { mutableDoubleStateOf(0.0) }
    val estimatedDurationMin = remember { mutableDoubleStateOf(0.0) }
    val currentRouteSteps = remember { mutableStateOf<List<OsrmApi.RouteStep>>(emptyList()) }
    val passengerBanSafetyAlertTripId = remember { mutableStateOf<String?>(null) }
    val passengerBanSafetyAlertMessage = remember { mutableStateOf<String?>(null) }
    val isDriverActive = remember { mutableStateOf(false) }
    val isRecalculatingActiveRoute = remember { mutableStateOf(false) }
    val lastActiveRouteCalcTripId = remember { mutableStateOf<String?>(null) }
    val lastActiveRouteCalcLat = remember { mutableStateOf<Double?>(null) }
    val lastActiveRouteCalcLng = remember { mutableStateOf<Double?>(null) }
    val lastActiveRouteCalcAtMs = remember { mutableStateOf(0L) }
    val activeRouteCalcToken = remember { mutableIntStateOf(0) }

    // ── Panels and dialogs ──
    val menuExpanded = remember { mutableStateOf(false) }
    val showLicenseFeeScreen = remember { mutableStateOf(false) }
    val showContactScreen = remember { mutableStateOf(false) }
    val showDriverModeDialog = remember { mutableStateOf(false) }
    val isUpdatingDriverAvailability = remember { mutableStateOf(false) }
    val isRequestBrowserExpanded = remember { mutableStateOf(false) }
    val showExitDialog = remember { mutableStateOf(false) }
    val showV15UpdateDialog = remember { mutableStateOf(!v15UpdatePrefs.getBoolean("v15_update_seen", false)) }

    val mapView = remember {
        MapView(context).apply {
            setMultiTouchControls(true)
            val restored = !lastCameraLat.doubleValue.isNaN() && !lastCameraLng.doubleValue.isNaN() && !lastCameraZoom.doubleValue.isNaN()
            controller.setZoom(if (restored) lastCameraZoom.doubleValue else 15.5)
            controller.setCenter(if (restored) GeoPoint(lastCameraLat.doubleValue, lastCameraLng.doubleValue) else GeoPoint(-6.1630, 35.7516))
        }
    }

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
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        )
    }
    val locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        hasLocationPermission.value = grants.values.any { it }
        scope.launch { permissionRefresh() }
    }
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        NotificationPermissionResultHandler
    )
    LaunchedEffect(Unit) {
        if (!hasLocationPermission.value) {
            locationPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    DisposableEffect(hasLocationPermission.value) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val listener = DriverLocationListener(
            driverLocationText, driverLat, driverLng, mapView, driverLiveMarker, lastDriverMarkerLat,
            lastDriverMarkerLng, activeTrip, lastDriverMarkerRotation, context, driverMapFollowPausedByUser,
            lastCameraLat, lastCameraLng, lastCameraZoom, mapCameraPrefs, lastDriverCameraFollowLat,
            lastDriverCameraFollowLng, lastDriverCameraFollowAtMs, hasInitialCameraPositioned, mapCameraMode
        )
        if (hasLocationPermission.value && locationManager != null) {
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                runCatching { locationManager.requestLocationUpdates(provider, 3_000L, 3f, listener) }
            }
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) driverLocationText.value = "Enable GPS"
        }
        DriverLocationListenerRemover(locationManager, listener)
    }

    // A pan by the driver pauses follow mode; the map keeps the touch for itself.
    DisposableEffect(mapView) {
        mapView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_MOVE) {
                driverMapFollowPausedByUser.value = true
                lastDriverManualMapMoveAtMs.value = System.currentTimeMillis()
            }
            false
        }
        DriverMapTouchListenerDisposable(mapView)
    }
    DisposableEffect(mapView) {
        DriverMapCameraSaveDisposable(mapView, lastCameraLat, lastCameraLng, lastCameraZoom, mapCameraPrefs)
    }

    // The saved session shows first; then the backend's view replaces it, and is fetched again
    // every few seconds.
    LaunchedEffect(Unit) {
        while (true) {
            permissionRefresh()
            delay(HOME_REFRESH_INTERVAL_MS)
        }
    }

    BackHandler { showExitDialog.value = true }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF070B12))) {
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize(), update = MapViewInvalidator)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xE6081224), RoundedCornerShape(16.dp))
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = { menuExpanded.value = !menuExpanded.value }) {
                    Icon(Icons.Default.Menu, contentDescription = "Menu", tint = DriverWhite)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = if (isDriverActive.value) "On shift" else "Off shift",
                        color = if (isDriverActive.value) DriverBlue else DriverMuted,
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp
                    )
                    Text(text = driverLocationText.value, color = DriverMuted, fontSize = 11.sp)
                }
                Button(
                    onClick = { showDriverModeDialog.value = true },
                    colors = ButtonDefaults.buttonColors(containerColor = if (isDriverActive.value) Color(0xFFB3261E) else DriverBlue)
                ) {
                    Text(if (isDriverActive.value) "Go Offline" else "Go Online", fontWeight = FontWeight.Bold)
                }
            }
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
            if (verificationMessage.value.isNotBlank()) {
                Text(verificationMessage.value, color = DriverWhite, fontSize = 12.sp)
            }
            if (backendStatusMessage.value.isNotBlank()) {
                Text(backendStatusMessage.value, color = Color(0xFFFFB4AB), fontSize = 12.sp)
            }
        }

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
                Text(
                    driverRestrictionTitle(driverLockAccountStatus.value, driverLockVerificationStatus.value),
                    color = DriverWhite,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 18.sp
                )
                Text(driverLockMessage.value, color = DriverMuted, fontSize = 13.sp)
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
    }

    if (showDriverModeDialog.value) {
        val activating = !isDriverActive.value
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
        AlertDialog(
            onDismissRequest = HideExitDialogAction(showExitDialog),
            title = { Text("Exit Dial-A-Trip Driver?") },
            confirmButton = { Button(onClick = ExitAppAction(context as? Activity, showExitDialog)) { Text("Exit") } },
            dismissButton = { TextButton(onClick = HideExitDialogAction(showExitDialog)) { Text("Stay") } }
        )
    }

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
}
