/*
 * Runs a driver emergency activation. It first requires an emergency contact. It then refreshes
 * the driver's position on the map and in the backend, reads profile details and creates an
 * emergency event. It records the event id and a tracking deadline in state and preferences, then
 * opens WhatsApp with a message that carries the tracking link. All UI feedback goes through the
 * Compose state holders passed in, so the confirm dialog, the missing-contact dialog and the
 * status text react as the coroutine moves through these steps. isActivatingEmergency is set
 * before the coroutine starts and cleared in each of its three outcomes: missing contact, success
 * and failure.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import com.example.dialatripdriver.DriverVerificationApi
import com.example.dialatripdriver.EmergencyContactApi
import com.example.dialatripdriver.SafetyApi
import com.example.dialatripdriver.SessionManager
import com.example.dialatripdriver.TripsApi

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Holds the caller's state holders and writes results back into them. As a () -> Unit it can be
 * handed straight to a click handler, and each call starts one activation attempt.
 */
internal class EmergencyActivation(
    private val scope: CoroutineScope,
    private val isActivatingEmergency: MutableState<Boolean>,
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
    private val activeEmergencyEventId: MutableState<String?>,
    private val activeEmergencyTrackingUntilMs: MutableState<Long>
) : () -> Unit {
    private fun activate() {
        // A tap that arrives while an attempt is still running is ignored. The flag is set right
        // below, before launching, so the check and the set happen together on the calling thread.
        if (isActivatingEmergency.value) return

        isActivatingEmergency.value = true
        backendStatusMessage.value = "Creating emergency tracking..."

        scope.launch {
            // getOrNull().orEmpty() turns both a failed lookup and a null contact into an empty
            // string, so the blank check below treats them the same way.
            val emergencyContact = EmergencyContactApi
                .getEmergencyContact()
                .getOrNull()
                .orEmpty()
                .trim()

            // With no contact, nothing is sent to the backend. The confirm dialog is swapped for
            // the missing-contact dialog.
            if (emergencyContact.isBlank()) {
                isActivatingEmergency.value = false
                showEmergencyConfirmDialog.value = false
                showEmergencyMissingContactDialog.value = true
                backendStatusMessage.value = "Add emergency contact in My Profile"
                return@launch
            }

            // This can be null. In that case the map, the marker and the backend availability
            // location are left untouched, and the coordinates later fall back to the driverLat
            // and driverLng state.
            val currentLocation = getBestLastKnownLocation(context)

            currentLocation?.let { location ->
                applyDriverLocation(
                    location = location,
                    driverLocationText = driverLocationText,
                    driverLat = driverLat,
                    driverLng = driverLng,
                    mapView = mapView,
                    driverLiveMarker = driverLiveMarker,
                    lastDriverMarkerLat = lastDriverMarkerLat,
                    lastDriverMarkerLng = lastDriverMarkerLng,
                    activeTrip = activeTrip,
                    lastDriverMarkerRotation = lastDriverMarkerRotation,
                    context = context,
                    driverMapFollowPausedByUser = driverMapFollowPausedByUser,
                    lastCameraLat = lastCameraLat,
                    lastCameraLng = lastCameraLng,
                    lastCameraZoom = lastCameraZoom,
                    mapCameraPrefs = mapCameraPrefs,
                    lastDriverCameraFollowLat = lastDriverCameraFollowLat,
                    lastDriverCameraFollowLng = lastDriverCameraFollowLng,
                    lastDriverCameraFollowAtMs = lastDriverCameraFollowAtMs,
                    hasInitialCameraPositioned = hasInitialCameraPositioned,
                    mapCameraMode = mapCameraMode
                )

                TripsApi.updateDriverAvailabilityLocation(
                    latitude = location.latitude,
                    longitude = location.longitude,
                    locationUpdatedAtIso = nowIsoString()
                )
            }

            val safeUserEmail = SessionManager.userEmail.trim()
            val safeAccessToken = SessionManager.accessToken.trim()

            // A failed profile request yields null here, and that null is passed on to each field
            // read below.
            val profile = DriverVerificationApi
                .getDriverProfile(
                    email = safeUserEmail,
                    accessToken = safeAccessToken
                )
                .getOrNull()

            // compactPersonName is given "Driver" as the fallback. That fallback is the name used
            // when the profile has no usable full name.
            val driverName = compactPersonName(
                fullName = readDriverProfileStringField(profile, "fullName", "full_name"),
                fallback = "Driver"
            )

            val driverPhone = readDriverProfileStringField(profile, "phone")
            val vehicleMake = readDriverProfileStringField(profile, "vehicleMake", "vehicle_make")
            val vehicleModel = readDriverProfileStringField(profile, "vehicleModel", "vehicle_model")
            val vehicleColor = readDriverProfileStringField(profile, "vehicleColor", "vehicle_color")
            val vehicleRegistration = readDriverProfileStringField(profile, "vehicleRegistration", "vehicle_registration")

            // A fresh fix takes priority over the stored state. If neither exists, both
            // coordinates are null when the event is created.
            val latitude = currentLocation?.latitude ?: driverLat.value
            val longitude = currentLocation?.longitude ?: driverLng.value

            val result = SafetyApi
                .createEmergencyEvent(
                    sourceApp = "driver",
                    tripId = null,

                    driverName = driverName,
                    driverPhone = driverPhone,
                    movingToName = null,
                    movingToPhone = null,
                    passengerName = null,
                    passengerPhone = null,
                    passengerPickup = null,
                    passengerDestination = driverName,
                    passengerEmergencyContact = driverPhone,

                    latitude = latitude,
                    longitude = longitude,
                    address = null,

                    vehicleMake = vehicleMake,
                    vehicleModel = vehicleModel,
                    vehicleColor = vehicleColor,
                    vehicleRegistration = vehicleRegistration,

                    reason = null,
                    emergencyContact = emergencyContact
                )

            val incident = result.getOrNull()
            // Success needs both a successful result and a non-null payload. A success that
            // carries null falls through to the failure path. There exceptionOrNull() is null, so
            // the generic message is shown.
            if (result.isSuccess && incident != null) {
                // Live tracking stays active for 45 minutes.
                val trackingEndsAtMs = System.currentTimeMillis() + (45L * 60L * 1000L)

                activeEmergencyEventId.value = incident.emergencyId
                activeEmergencyTrackingUntilMs.value = trackingEndsAtMs

                // The id and deadline go into the same editor and are written together; apply()
                // saves them to disk asynchronously.
                emergencyPrefs.edit()
                    .putString("driver_active_emergency_id", incident.emergencyId)
                    .putLong("driver_active_emergency_until_ms", trackingEndsAtMs)
                    .apply()

                // A null or blank emergencyUrl falls back to a link built from emergencyToken.
                val trackingUrl =
                    incident.emergencyUrl
                        ?.takeIf { it.isNotBlank() }
                        ?: "https://examplerides.example/emergency/?token=${incident.emergencyToken}"

                val message = buildString {
                    appendLine("🚨 EMERGENCY ALERT")
                    appendLine()
                    appendLine("I may need urgent help while using the Example Rides Driver App.")
                    appendLine()
                    appendLine("Driver: $driverName")
                    // Instant.toString gives an ISO-8601 UTC timestamp ending in Z, not local
                    // time.
                    appendLine("Time: ${Instant.now()}")
                    appendLine()
                    appendLine("LIVE EMERGENCY TRACKING LINK:")
                    appendLine(trackingUrl)
                    appendLine()
                    appendLine("Example Rides is not an emergency service. Please contact me directly or contact local emergency services if needed.")
                }

                // Busy and dialog state are cleared before WhatsApp is launched. That way the UI
                // already shows success even if the launch throws.
                isActivatingEmergency.value = false
                showEmergencyConfirmDialog.value = false
                backendStatusMessage.value = "Emergency live tracking prepared"

                // A launch failure only replaces the status text. The event id and deadline stored
                // above remain in place.
                try {
                    openWhatsAppEmergencyMessage(
                        context = context,
                        phoneNumber = emergencyContact,
                        message = message
                    )
                } catch (e: Exception) {
                    backendStatusMessage.value = "Could not open WhatsApp"
                }
                return@launch
            }

            isActivatingEmergency.value = false
            showEmergencyConfirmDialog.value = false
            // Shows the backend's exception message when there is one, and the generic text
            // otherwise.
            backendStatusMessage.value = result.exceptionOrNull()?.message ?: "Could not create emergency tracking"
        }
    }

    // Makes the instance callable as a plain function, so invoking it runs activate().
    override fun invoke() {
        activate()
    }
}
