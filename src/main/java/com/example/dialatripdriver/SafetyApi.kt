/*
 * Sends the driver app's safety actions to the backend. Four go to backend functions under
 * /rest/v1/rpc through the private rpc helper, and safety reports are inserted straight into a
 * table. Each call returns SupabaseRest.execute's Result, sent with the signed-in access token,
 * with failures logged under SafetyApi. Parameters travel as a JSON object whose keys are the
 * function's argument names, and each function call carries sourceApp as source_app.
 */
package com.example.dialatripdriver

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Emergency events with their live tracking link, the driver's emergency cancel (safety) PIN and
 * safety reports. The backend's functions check the PIN: a cancel without a PIN set fails with
 * "PIN not set".
 */
object SafetyApi {
    /**
     * Used as the screen name in every error log from this object.
     */
    private const val SCREEN = "SafetyApi"

    /**
     * emergencyId has no default, so an answer without it fails to decode and execute returns that
     * as a failure.
     */
    @Serializable
    data class EmergencyEvent(val emergencyId: String, val emergencyUrl: String = "", val emergencyToken: String = "")

    @Serializable
    data class SafetyPinStatus(val hasCancelPin: Boolean = false)

    /**
     * The function name serves as both the path segment and the logged action name. For example,
     * "cancel_emergency_event" is posted to /rest/v1/rpc/cancel_emergency_event and logged as
     * SafetyApi/cancel_emergency_event.
     */
    private suspend fun <T> rpc(function: String, params: String, decode: (String) -> T): Result<T> =
        SupabaseRest.execute(SCREEN, function, HttpMethod.Post, "/rest/v1/rpc/$function", params, decode = decode)

    /**
     * Null arguments are sent as explicit JSON nulls. A blank or literal "null" answer gives
     * success with a null event; any other body is decoded as one EmergencyEvent.
     */
    suspend fun createEmergencyEvent(
        sourceApp: String,
        tripId: String?,
        driverName: String,
        driverPhone: String?,
        movingToName: String?,
        movingToPhone: String?,
        passengerName: String?,
        passengerPhone: String?,
        passengerPickup: String?,
        passengerDestination: String?,
        passengerEmergencyContact: String?,
        latitude: Double?,
        longitude: Double?,
        address: String?,
        vehicleMake: String?,
        vehicleModel: String?,
        vehicleColor: String?,
        vehicleRegistration: String?,
        reason: String?,
        emergencyContact: String
    ): Result<EmergencyEvent?> = rpc(
        "create_emergency_event",
        buildJsonObject {
            put("source_app", sourceApp)
            put("trip_id", tripId)
            put("driver_name", driverName)
            put("driver_phone", driverPhone)
            put("moving_to_name", movingToName)
            put("moving_to_phone", movingToPhone)
            put("passenger_name", passengerName)
            put("passenger_phone", passengerPhone)
            put("passenger_pickup", passengerPickup)
            put("passenger_destination", passengerDestination)
            put("passenger_emergency_contact", passengerEmergencyContact)
            put("latitude", latitude)
            put("longitude", longitude)
            put("address", address)
            put("vehicle_make", vehicleMake)
            put("vehicle_model", vehicleModel)
            put("vehicle_color", vehicleColor)
            put("vehicle_registration", vehicleRegistration)
            put("reason", reason)
            put("emergency_contact", emergencyContact)
        }.toString()
    ) { body -> if (body.isBlank() || body == "null") null else SupabaseRest.json.decodeFromString(EmergencyEvent.serializer(), body) }

    /**
     * The PIN is checked server-side. A wrong or missing PIN comes back as a non-2xx answer, which
     * execute turns into a failure carrying the server's own message text.
     */
    suspend fun cancelEmergencyEvent(
        emergencyId: String,
        sourceApp: String,
        reason: String,
        otherDescription: String,
        pin: String
    ): Result<Unit> = rpc(
        "cancel_emergency_event",
        buildJsonObject {
            put("emergency_id", emergencyId)
            put("source_app", sourceApp)
            put("reason", reason)
            put("other_description", otherDescription)
            put("pin", pin)
        }.toString()
    ) { }

    /**
     * A missing has_cancel_pin key decodes as false.
     */
    suspend fun getEmergencySafetyPinStatus(sourceApp: String): Result<SafetyPinStatus> = rpc(
        "get_emergency_safety_pin_status",
        buildJsonObject { put("source_app", sourceApp) }.toString()
    ) { SupabaseRest.json.decodeFromString(SafetyPinStatus.serializer(), it) }

    /** Sets the emergency cancel PIN; changing a PIN that is set needs [currentPin]. */
    suspend fun saveEmergencySafetyPin(sourceApp: String, newPin: String, currentPin: String?): Result<Unit> = rpc(
        "set_emergency_safety_pin",
        buildJsonObject {
            put("source_app", sourceApp)
            put("new_pin", newPin)
            // A null currentPin is sent as JSON null, as when no PIN has been set yet.
            put("current_pin", currentPin)
        }.toString()
    ) { }

    /**
     * Not an rpc call: the row is inserted directly. Its reporter_id is read from
     * SessionManager.userId when the call runs, and a null tripId is stored as null.
     */
    suspend fun createReport(role: String, tripId: String?, description: String): Result<Unit> = SupabaseRest.execute(
        SCREEN,
        "createReport",
        HttpMethod.Post,
        "/rest/v1/safety_reports",
        buildJsonObject {
            put("reporter_id", SessionManager.userId)
            put("role", role)
            put("trip_id", tripId)
            put("description", description)
            put("status", "open")
        }.toString()
    ) { }
}
