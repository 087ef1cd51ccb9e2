/*
 * Keeps a single snapshot of the home screen as JSON in private shared preferences and reads it
 * back. `save` receives the whole screen state but builds a `Snapshot` from only its twelve
 * fields; every other argument is dropped. Those include history, expansion and auto-advance
 * flags, route figures and steps, tracking ids and the route-calculation token. Each save
 * overwrites the previous one under the same key. `load` returns null when nothing is stored or
 * when the stored text fails to decode, so callers must cope with having no snapshot.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import com.example.dialatripdriver.OsrmApi
import com.example.dialatripdriver.TripsApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The last home-screen session, kept so that it can be shown again without a network. Only the
 * fields the screen shows back are kept; the route and camera are worked out again.
 */
internal object DriverSessionStore {
    private const val PREFS = "dialatrip_driver_session"
    private const val KEY = "snapshot_json"
    /**
     * With ignoreUnknownKeys, stored JSON that holds fields `Snapshot` does not declare still
     * decodes instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The property order must match the positional call in `save`. Several neighbouring fields
     * share a type (String, Double?), so reordering them would swap values without a compile
     * error.
     */
    @Serializable
    data class Snapshot(
        val verified: Boolean?,
        val verificationMessage: String,
        val activeTrip: TripsApi.TripItem?,
        val driverLocked: Boolean,
        val accountStatus: String,
        val verificationStatus: String,
        val lockMessage: String,
        val driverLat: Double?,
        val driverLng: Double?,
        val locationText: String,
        val availability: String,
        val driverUiStage: String
    )

    fun save(
        context: Context,
        verified: Boolean?,
        verificationMessage: String,
        activeTrip: TripsApi.TripItem?,
        history: List<TripsApi.TripItem>,
        driverLocked: Boolean,
        accountStatus: String,
        verificationStatus: String,
        lockMessage: String,
        driverLat: Double?,
        driverLng: Double?,
        locationText: String,
        availability: String,
        isActiveTripExpanded: Boolean,
        hasAutoExpandedPickup: Boolean,
        hasAutoExpandedDropoff: Boolean,
        isAutoAdvancingPickup: Boolean,
        isAutoAdvancingDropoff: Boolean,
        driverUiStage: String,
        liveTrackingPushTripId: String?,
        routeInfoTripId: String?,
        estimatedDistanceKm: Double,
        estimatedDurationMin: Double,
        currentRouteSteps: List<OsrmApi.RouteStep>,
        passengerBanSafetyAlertTripId: String?,
        passengerBanSafetyAlertMessage: String?,
        isRecalculatingActiveRoute: Boolean,
        lastActiveRouteCalcTripId: String?,
        lastActiveRouteCalcLat: Double?,
        lastActiveRouteCalcLng: Double?,
        lastActiveRouteCalcAtMs: Long,
        activeRouteCalcToken: Int
    ) {
        // Arguments are positional and follow the `Snapshot` declaration order one for one.
        val snapshot = Snapshot(
            verified, verificationMessage, activeTrip, driverLocked, accountStatus, verificationStatus,
            lockMessage, driverLat, driverLng, locationText, availability, driverUiStage
        )
        // `apply` updates the in-memory preferences at once and writes to disk in the background,
        // so a `load` right after `save` already sees the new JSON.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, json.encodeToString(Snapshot.serializer(), snapshot))
            .apply()
    }

    /**
     * A missing key gives null. A decode failure is swallowed by runCatching and also gives null,
     * so a corrupt snapshot reads as no snapshot.
     */
    fun load(context: Context): Snapshot? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?.let { runCatching { json.decodeFromString(Snapshot.serializer(), it) }.getOrNull() }
}
