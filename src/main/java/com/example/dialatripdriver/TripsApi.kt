/*
 * Wraps the trip and driver-account calls the driver app makes. Almost all go through
 * SupabaseRest.execute, so each returns a Result and logs failures under TripsApi. Small helpers
 * build the pieces: query URL-encodes filter values, body builds JSON, rows and firstRow make
 * decoders, and get, insert, patchTrip and patchDriver fix the method and path. The driver id is
 * read from SessionManager.userId at call time, so the session must be loaded first.
 * setTripOutcomeSuspend alone bypasses execute and hands back the raw status and body.
 */
package com.example.dialatripdriver

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.net.URLEncoder
import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.json.JSONObject

/**
 * Trips, offers, the driver's availability and location, pricing and the licence fee, against
 * the backend's tables (trips, trip_offers, trip_waiting_events, trip_ratings, driver_profiles,
 * pricing_config, platform_payment_config, driver_license_summaries, driver_license_payments,
 * driver_license_plan_requests) as the signed-in driver.
 */
object TripsApi {
    /**
     * Used as the screen name in every error log from this object.
     */
    private const val SCREEN = "TripsApi"

    /**
     * Only id has no default, so one row lacking it fails the whole list decode, which execute
     * returns as a failure. Any other missing column takes the default shown.
     */
    @Serializable
    data class TripItem(
        val id: String,
        val driverFullName: String? = null,
        val passengerFullName: String? = null,
        val passengerEmail: String = "",
        val pickupAddress: String = "-",
        val dropoffAddress: String = "-",
        val pickupLat: Double? = null,
        val pickupLng: Double? = null,
        val dropoffLat: Double? = null,
        val dropoffLng: Double? = null,
        val estimatedDistanceKm: Double = 0.0,
        val estimatedDurationMin: Double = 0.0,
        val estimatedFare: Double = 0.0,
        val fareBeforeWaiting: Double? = null,
        val hasPitStop: Boolean = false,
        val pitStopAddress: String? = null,
        val pitStopWaitingMinutes: Double? = null,
        val destinationWaitingMinutes: Double? = null,
        val totalWaitingMinutes: Double? = null,
        val isReturnTrip: Boolean = false,
        val status: String = "unknown",
        val createdAt: String = "",
        val acceptedAt: String? = null,
        val pickupReachedAt: String? = null,
        val dropoffReachedAt: String? = null,
        val driverEmail: String? = null,
        val completedAt: String? = null,
        val cancelledBy: String? = null,
        val cancelledAt: String? = null,
        val driverLat: Double? = null,
        val driverLng: Double? = null,
        val driverLocationText: String? = null,
        val driverLocationUpdatedAt: String? = null,
        val requestType: String = "passenger",
        val passengerCount: Int? = null,
        val pitStopCount: Int = 0,
        val pitStop2Address: String? = null,
        val pitStop3Address: String? = null,
        val passengerPhone: String? = null,
        val pitStopWaitingStartedAt: String? = null,
        val destinationWaitingStartedAt: String? = null,
        val returnStartedAt: String? = null
    )

    data class PassengerInfo(val firstName: String?, val surname: String?)

    class PassengerTrustSummary

    /**
     * Decoded from the first row of pricing_config.
     */
    @Serializable
    data class Pricing(val waitingRatePerMin: Double? = null, val licensePaymentFare: Double = 0.0)

    @Serializable
    data class PlatformPaymentConfig(val payshapNumber: String? = null, val supportWhatsappNumber: String? = null)

    /**
     * One row per driver, read by filtering driver_license_summaries on driver_id.
     */
    @Serializable
    data class DriverLicenseSummary(
        val amountDue: Double = 0.0,
        val ratePerTrip: Double = 0.0,
        val licensePlan: String? = null,
        val tripCount: Int = 0,
        val licenseExpiresAt: String? = null,
        val pendingClaimId: String? = null,
        val pendingClaimAmount: Double? = null,
        val canChangePlan: Boolean = false,
        val firstMonthWeeklyOnly: Boolean = false
    )

    /**
     * Decoded from the inserted plan request row that the backend sends back.
     */
    @Serializable
    data class PlanChangeResult(val message: String? = null)

    /** The raw answer of the trip-outcome call: its HTTP status and JSON body, or the error. */
    class TripOutcomeResult(val status: Int, val body: JSONObject?, val error: String?) {
        /**
         * Picks the body's message first, then the transport error, then the fallback. optString
         * gives blank text for a missing key, which takeIf skips. Example: status 400 with
         * {"message":"Trip closed"} gives "Trip closed"; status 0 with error "timeout" gives
         * "timeout"; status 200 with {} gives the fallback.
         */
        fun userMessage(fallback: String): String =
            body?.optString("message")?.takeIf { it.isNotBlank() } ?: error?.takeIf { it.isNotBlank() } ?: fallback
    }

    /**
     * Trimmed so stray spaces around a stored id do not end up in filters or rows.
     */
    private fun driverId() = SessionManager.userId.trim()

    private fun query(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun body(build: JsonObjectBuilder.() -> Unit) = buildJsonObject(build).toString()

    /**
     * Decodes a JSON array of rows; an empty array gives an empty list.
     */
    private fun <T> rows(serializer: KSerializer<T>): (String) -> List<T> =
        { SupabaseRest.json.decodeFromString(ListSerializer(serializer), it) }

    /**
     * An empty array throws with the missing text. Because decode runs inside execute's try, that
     * becomes a logged failure carrying this message.
     */
    private fun <T> firstRow(serializer: KSerializer<T>, missing: String): (String) -> T =
        { rows(serializer)(it).firstOrNull() ?: throw IllegalStateException(missing) }

    /**
     * Every read is a GET with the default access token.
     */
    private suspend fun <T> get(actionName: String, path: String, decode: (String) -> T) =
        SupabaseRest.execute(SCREEN, actionName, HttpMethod.Get, path, decode = decode)

    /**
     * The inserted row is not read back, so success carries no data.
     */
    private suspend fun insert(actionName: String, table: String, row: String): Result<Unit> =
        SupabaseRest.execute(SCREEN, actionName, HttpMethod.Post, "/rest/v1/$table", row, decode = { })

    /**
     * Updates only the row whose id equals the encoded tripId.
     */
    private suspend fun patchTrip(actionName: String, tripId: String, changes: String): Result<Unit> =
        SupabaseRest.execute(SCREEN, actionName, HttpMethod.Patch, "/rest/v1/trips?id=eq.${query(tripId)}", changes, decode = { })

    // ── Trips ──

    /** Open requests that no driver has yet, newest first. */
    suspend fun getAvailableTrips(): Result<List<TripItem>> =
        get("getAvailableTrips", "/rest/v1/trips?status=eq.requested&order=created_at.desc", rows(TripItem.serializer()))

    /**
     * PostgREST's or filter matches trips linked by either the driver's id or email. Only the two
     * values are encoded; the commas and parentheses of the syntax stay literal.
     */
    suspend fun getTripsForDriver(driverId: String, driverEmail: String): Result<List<TripItem>> = get(
        "getTripsForDriver",
        "/rest/v1/trips?or=(driver_id.eq.${query(driverId)},driver_email.eq.${query(driverEmail)})&order=created_at.desc",
        rows(TripItem.serializer())
    )

    /** The driver's bid on a request; the passenger picks one of the offers. */
    suspend fun submitTripOffer(tripId: String, driverId: String, requestedAt: String): Result<Unit> =
        insert("submitTripOffer", "trip_offers", body {
            // Each offer starts as pending.
            put("trip_id", tripId)
            put("driver_id", driverId)
            put("requested_at", requestedAt)
            put("status", "pending")
        })

    /**
     * Moves the trip to [status]. A [cancellationReason] is kept in cancelled_by with the marker
     * My Trips reads: "unpaid:" for an unpaid trip, "driver:" for a trip the driver ended.
     */
    suspend fun updateTripStatus(
        tripId: String,
        status: String,
        dropoffReachedAt: String? = null,
        completedAt: String? = null,
        cancellationReason: String? = null,
        passengerBannedDriverId: String? = null
    ): Result<Unit> = patchTrip("updateTripStatus", tripId, body {
        // Only the arguments given are added to the patch. Example: status "unpaid" with reason
        // "no cash" sets cancelled_by to "unpaid: no cash", while status "cancelled" with the same
        // reason gives "driver: no cash". cancelled_at is stamped with the device time only when a
        // reason is given.
        put("status", status)
        dropoffReachedAt?.let { put("dropoff_reached_at", it) }
        completedAt?.let { put("completed_at", it) }
        cancellationReason?.let {
            put("cancelled_by", "${if (status == "unpaid") "unpaid" else "driver"}: $it")
            put("cancelled_at", Instant.now().toString())
        }
        passengerBannedDriverId?.let { put("passenger_banned_driver_id", it) }
    })

    /**
     * Records a waiting event (start_pit_stop, end_pit_stop, start_destination, end_destination);
     * the backend keeps the wait's start and minutes on the trip.
     */
    suspend fun updateWaiting(tripId: String, action: String, timestamp: String): Result<Unit> =
        SupabaseRest.execute(
            SCREEN, "updateWaiting", HttpMethod.Post, "/rest/v1/rpc/record_trip_waiting_event",
            body {
                // event_at is sent exactly as the caller formatted it; this call adds no timestamp
                // of its own.
                put("trip_id", tripId)
                put("action", action)
                put("event_at", timestamp)
            },
            decode = { }
        )

    suspend fun startReturnTrip(tripId: String, startedAt: String): Result<Unit> =
        patchTrip("startReturnTrip", tripId, body {
            // The trip is flagged as a return trip together with the caller's start time in one
            // patch.
            put("is_return_trip", true)
            put("return_started_at", startedAt)
        })

    /** The driver's rating of the passenger: 1 up, 0 neutral, -1 down. */
    suspend fun submitTripRating(tripId: String, rating: Int): Result<Unit> =
        insert("submitTripRating", "trip_ratings", body {
            // rater_id is taken from the session, not passed in.
            put("trip_id", tripId)
            put("rater_id", driverId())
            put("rater_role", "driver")
            put("rating", rating)
        })

    /**
     * Unlike the other calls, a non-2xx answer is neither logged nor a failure: the status and
     * parsed body go back to the caller, who reads them through userMessage.
     */
    suspend fun setTripOutcomeSuspend(tripId: String, outcome: String): TripOutcomeResult {
        return try {
            val response = SupabaseRest.client.post("${BackendConfig.supabaseUrl}/rest/v1/rpc/set_trip_outcome") {
                if (SessionManager.accessToken.isNotBlank()) bearerAuth(SessionManager.accessToken)
                contentType(ContentType.Application.Json)
                setBody(body {
                    put("trip_id", tripId)
                    put("outcome", outcome)
                })
            }
            val text = response.bodyAsText()
            // A body that is not a JSON object, such as empty text or an array, gives a null body
            // rather than an error.
            TripOutcomeResult(response.status.value, runCatching { JSONObject(text) }.getOrNull(), null)
        } catch (e: Exception) {
            ErrorLoggerApi.logError(SCREEN, "setTripOutcome", e.message ?: e.javaClass.simpleName)
            // Status 0 marks that no response arrived.
            TripOutcomeResult(0, null, e.message ?: e.javaClass.simpleName)
        }
    }

    // ── The driver's availability and location ──

    private suspend fun patchDriver(actionName: String, changes: String): Result<JsonObject> {
        // With no signed-in driver the call fails here, before any request is sent or logged.
        val id = driverId()
        if (id.isBlank()) return Result.failure(IllegalStateException("No logged-in driver found"))
        // return=representation makes the backend answer with the updated rows. An empty array
        // means no profile matched the id, which decodes to the "Driver not found" failure.
        return SupabaseRest.execute(
            SCREEN, actionName, HttpMethod.Patch, "/rest/v1/driver_profiles?id=eq.${query(id)}", changes,
            prefer = "return=representation",
            decode = {
                SupabaseRest.json.parseToJsonElement(it).jsonArray.firstOrNull() as? JsonObject
                    ?: throw IllegalStateException("Driver not found")
            }
        )
    }

    /** Goes on or off shift; the answer is the availability the backend now holds. */
    suspend fun setDriverAvailability(active: Boolean): Result<Boolean> =
        patchDriver("setDriverAvailability", body {
            // The reply is read back rather than echoed from active, so a missing or non-boolean
            // is_available gives success with false.
            put("is_available", active)
            put("availability_status", if (active) "available" else "offline")
            put("availability_updated_at", Instant.now().toString())
        }).map { it["is_available"]?.jsonPrimitive?.booleanOrNull == true }

    suspend fun updateDriverAvailabilityLocation(
        latitude: Double,
        longitude: Double,
        locationUpdatedAtIso: String
    ): Result<Unit> = patchDriver("updateDriverAvailabilityLocation", body {
        // Coordinates are sent as JSON numbers and the timestamp as the caller's text.
        put("current_lat", latitude)
        put("current_lng", longitude)
        put("location_updated_at", locationUpdatedAtIso)
    }).map { }

    // ── Pricing and the licence fee ──

    suspend fun getCurrentPricing(): Result<Pricing> =
        get("getCurrentPricing", "/rest/v1/pricing_config?limit=1", firstRow(Pricing.serializer(), "No pricing configured"))

    /**
     * limit=1 takes a single configuration row; an empty table becomes a failure with the text
     * below.
     */
    suspend fun getPlatformPaymentConfig(): Result<PlatformPaymentConfig> = get(
        "getPlatformPaymentConfig",
        "/rest/v1/platform_payment_config?limit=1",
        firstRow(PlatformPaymentConfig.serializer(), "No platform payment details configured")
    )

    suspend fun getDriverLicenseSummary(): Result<DriverLicenseSummary> = get(
        "getDriverLicenseSummary",
        "/rest/v1/driver_license_summaries?driver_id=eq.${query(driverId())}",
        firstRow(DriverLicenseSummary.serializer(), "No license fee summary for this driver")
    )

    /** Asks for a plan change ("fortnightly" or "monthly"), which an admin approves. */
    suspend fun changeDriverLicensePlan(plan: String): Result<PlanChangeResult> = SupabaseRest.execute(
        SCREEN, "changeDriverLicensePlan", HttpMethod.Post, "/rest/v1/driver_license_plan_requests",
        body {
            // The request is stored as pending. Its returned row is decoded as the result, and a
            // reply with no rows fails with "Plan change not saved".
            put("driver_id", driverId())
            put("requested_plan", plan)
            put("status", "pending")
        },
        prefer = "return=representation",
        decode = { firstRow(PlanChangeResult.serializer(), "Plan change not saved")(it) }
    )

    /** A payment notice for admin review. */
    suspend fun recordDriverLicensePayment(amount: Double, reference: String, method: String): Result<Unit> =
        insert("recordDriverLicensePayment", "driver_license_payments", body {
            // submitted_at uses the device clock, and every notice starts as pending.
            put("driver_id", driverId())
            put("amount", amount)
            put("reference", reference)
            put("method", method)
            put("status", "pending")
            put("submitted_at", Instant.now().toString())
        })

    /**
     * The method is always recorded as "PayShap".
     */
    suspend fun submitLicensePaymentNotice(amount: Double, reference: String): Result<Unit> =
        recordDriverLicensePayment(amount, reference, "PayShap")
}
