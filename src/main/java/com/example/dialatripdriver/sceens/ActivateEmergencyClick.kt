/*
 * Click handler that starts emergency tracking for the current trip. It rejects repeated taps and
 * a missing trip, raises the shared activation flag and status text, then launches
 * emergencyActivationLambda on the given coroutine scope with all the dialog, location, map,
 * camera and trip state it was built with. ActivateButtonLabel reads the same flag, so the button
 * text changes as soon as a click is accepted. Nothing here clears the flag again; the launched
 * block is handed it along with the rest.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.example.dialatripdriver.TripsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Fields hold references to shared Compose state holders, not copies of their values, so writes
 * made here or in the launched block are seen by every composable reading the same holders.
 */
internal class ActivateEmergencyClick(
    private val scope: CoroutineScope,
    private val isActivatingEmergency: MutableState<Boolean>,
    private val activeTrip: MutableState<TripsApi.TripItem?>,
    private val backendStatusMessage: MutableState<String>,
    private val context: Context,
    private val emergencyPrefs: SharedPreferences,
    private val showEmergencyConfirmDialog: MutableState<Boolean>,
    private val showEmergencyMissingContactDialog: MutableState<Boolean>,
    private val driverLocationText: MutableState<String>,
    private val driverLat: MutableState<Double?>,
    private val driverLng: MutableState<Double?>,
    private val mapView: MapView?,
    private val driverLiveMarker: MutableState<Marker?>,
    private val lastDriverMarkerLat: MutableDoubleState,
    private val lastDriverMarkerLng: MutableDoubleState,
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
    private val passengerFullName: MutableState<String>,
    private val activeEmergencyEventId: MutableState<String?>,
    private val activeEmergencyTrackingUntilMs: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        // Ignores taps while an activation is already in flight, so a double tap cannot launch two
        // emergency requests.
        if (isActivatingEmergency.value) return
        // With no active trip there is nothing to track, so the click does nothing and the flag
        // stays false.
        val trip = activeTrip.value ?: return
        // Set synchronously before launch, so a second tap that arrives before the coroutine
        // starts is already rejected by the check above.
        isActivatingEmergency.value = true
        backendStatusMessage.value = "Creating emergency tracking..."
        // The trip captured above is passed as a fixed non-null value, so a later change to
        // activeTrip does not change which trip this request is for; activeTrip itself is also
        // passed as live state.
        scope.launch(
            block = emergencyActivationLambda(
                context = context,
                trip = trip,
                emergencyPrefs = emergencyPrefs,
                isActivatingEmergency = isActivatingEmergency,
                showEmergencyConfirmDialog = showEmergencyConfirmDialog,
                showEmergencyMissingContactDialog = showEmergencyMissingContactDialog,
                backendStatusMessage = backendStatusMessage,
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
                passengerFullName = passengerFullName,
                activeEmergencyEventId = activeEmergencyEventId,
                activeEmergencyTrackingUntilMs = activeEmergencyTrackingUntilMs
            )
        )
    }
}
