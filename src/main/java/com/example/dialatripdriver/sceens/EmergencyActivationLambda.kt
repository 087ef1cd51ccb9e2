/*
 * Builds a suspend block that raises a driver emergency for one trip when it is run. It checks for
 * an emergency contact and refreshes the driver's position from the last known location. It then
 * reads driver and vehicle details from the driver profile and creates an emergency event. Finally
 * it stores the event id and expiry and hands a prefilled alert to WhatsApp. All feedback goes
 * back through the passed MutableState holders, and nothing happens until the caller invokes the
 * returned block.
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
import kotlinx.coroutines.CoroutineScope
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Of the state holders, only driverLat, driverLng and passengerFullName are read here. The map,
 * marker and camera holders are only forwarded to applyDriverLocation.
 */
fun emergencyActivationLambda(
    context: Context,
    trip: TripsApi.TripItem,
    emergencyPrefs: SharedPreferences,
    isActivatingEmergency: MutableState<Boolean>,
    showEmergencyConfirmDialog: MutableState<Boolean>,
    showEmergencyMissingContactDialog: MutableState<Boolean>,
    backendStatusMessage: MutableState<String>,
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
    passengerFullName: MutableState<String>,
    activeEmergencyEventId: MutableState<String?>,
    activeEmergencyTrackingUntilMs: MutableState<Long>
): suspend CoroutineScope.() -> Unit {
    return {
        // A failed lookup and a blank or whitespace-only contact both become an empty string, so
        // either case takes the missing-contact branch.
        val emergencyContact = EmergencyContactApi.getEmergencyContact().getOrNull().orEmpty().trim()

        // Swaps the confirm dialog for the missing-contact dialog. No location is sent and no
        // event is created.
        if (emergencyContact.isBlank()) {
            isActivatingEmergency.value = false
            showEmergencyConfirmDialog.value = false
            showEmergencyMissingContactDialog.value = true
            backendStatusMessage.value = "Add emergency contact in My Profile"
        } else {
            // Without a last known fix, the map and backend location stay untouched. The event
            // then falls back to the stored driverLat and driverLng, which may be null.
            val bestLocation = getBestLastKnownLocation(context)

            if (bestLocation != null) {
                applyDriverLocation(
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
                    mapCameraMode = mapCameraMode,
                    location = bestLocation
                )

                // Sends the same fix to the backend with the current timestamp. The result of this
                // call is ignored.
                TripsApi.updateDriverAvailabilityLocation(
                    bestLocation.latitude,
                    bestLocation.longitude,
                    nowIsoString()
                )
            }

            val driverEmail = SessionManager.userEmail.trim()
            val token = SessionManager.accessToken.trim()
            // A failed profile fetch yields null rather than stopping the flow. Each field below
            // is then read through readDriverProfileStringField with that null.
            val driverProfile = DriverVerificationApi.getDriverProfile(driverEmail, token).getOrNull()

            // "Driver" is passed as the fallback for compactPersonName; the passenger name below
            // uses "Passenger" the same way.
            val driverName = compactPersonName(
                readDriverProfileStringField(driverProfile, "fullName", "full_name"),
                "Driver"
            )

            val driverPhone = readDriverProfileStringField(driverProfile, "phone")
            val driverVehicleMake = readDriverProfileStringField(driverProfile, "vehicleMake", "vehicle_make")
            val driverVehicleModel = readDriverProfileStringField(driverProfile, "vehicleModel", "vehicle_model")
            val driverVehicleColor = readDriverProfileStringField(driverProfile, "vehicleColor", "vehicle_color")
            val driverVehicleRegistration = readDriverProfileStringField(driverProfile, "vehicleRegistration", "vehicle_registration")

            val passengerName = compactPersonName(
                passengerFullName.value,
                "Passenger"
            )

            // driverName and driverPhone each fill two argument positions. The coordinates prefer
            // the fresh fix over stored state: a fix at -26.2, 28.0 is sent even if driverLat
            // still holds an older value.
            val result = SafetyApi.createEmergencyEvent(
                "driver",
                trip.id,
                driverName,
                driverPhone,
                passengerName,
                null,
                null,
                null,
                null,
                driverName,
                driverPhone,
                if (bestLocation != null) bestLocation.latitude else driverLat.value,
                if (bestLocation != null) bestLocation.longitude else driverLng.value,
                null,
                driverVehicleMake,
                driverVehicleModel,
                driverVehicleColor,
                driverVehicleRegistration,
                null,
                emergencyContact
            )

            val emergency = result.getOrNull()

            // Both conditions must hold. A successful result carrying null falls to the else
            // branch, where exceptionOrNull is null, so the generic message shows.
            if (result.isSuccess && emergency != null) {
                // The tracking window is 45 × 60 × 1000 = 2,700,000 ms. A start at 1,000,000 ms
                // ends at 2,701,000 ms.
                val trackingUntilMs = System.currentTimeMillis() + 45L * 60L * 1000L

                activeEmergencyEventId.value = emergency.emergencyId
                activeEmergencyTrackingUntilMs.value = trackingUntilMs

                // Persists the id and expiry under fixed keys alongside the in-memory state. apply
                // returns before the disk write finishes.
                emergencyPrefs.edit()
                    .putString("driver_active_emergency_id", emergency.emergencyId)
                    .putLong("driver_active_emergency_until_ms", trackingUntilMs)
                    .apply()

                // Uses the server-supplied URL when it is non-blank; otherwise it builds one from
                // the event token.
                val trackingUrl = emergency.emergencyUrl.ifBlank {
                    "https://rides.example/emergency/?token=${emergency.emergencyToken}"
                }

                // The message carries the trip id, both compact names, the readable trip status
                // and the tracking link, separated by blank lines.
                val whatsappMessage = buildString {
                    append("🚨 EMERGENCY ALERT")
                    append("\n\n")
                    append("I may need urgent help during a SampleRide ride.")
                    append("\n\n")
                    append("Trip ID: ${trip.id}")
                    append("\n")
                    append("Driver: $driverName")
                    append("\n")
                    append("Passenger: $passengerName")
                    append("\n")
                    append("Status: ${driverStatusLabel(trip.status)}")
                    append("\n\n")
                    append("LIVE EMERGENCY TRACKING LINK:")
                    append("\n")
                    append(trackingUrl)
                    append("\n\n")
                    append("Please open it and check on me immediately.")
                    append("\n")
                }

                // Flags are cleared before the launch attempt, so the dialog and progress state
                // settle even if opening the chat throws.
                isActivatingEmergency.value = false
                showEmergencyConfirmDialog.value = false
                backendStatusMessage.value = "Emergency live tracking prepared"

                try {
                    openWhatsAppEmergencyMessage(
                        context,
                        emergencyContact,
                        whatsappMessage
                    )
                } catch (e: Exception) {
                    // Only the status text changes; the event stays created and persisted.
                    backendStatusMessage.value = "Could not open WhatsApp"
                }
            } else {
                // Uses the error's own message when there is one. Nothing is persisted on this
                // path.
                isActivatingEmergency.value = false
                showEmergencyConfirmDialog.value = false
                backendStatusMessage.value = result.exceptionOrNull()?.message ?: "Could not create emergency tracking"
            }
        }
    }
}
