/*
 * Requests a driving route between two coordinates from the routing server at the configured URL
 * and turns the JSON reply into a RouteSummary. The reply is decoded into the serializable
 * classes, and only its first route is used. That route's GeoJSON geometry becomes (lat, lng)
 * points, and its steps become RouteStep entries with English instructions from buildInstruction.
 * Every failure comes back as Result.failure and is reported through ErrorLoggerApi, but the
 * shared lastRouteFailureLogAtMs timestamp allows at most one report per minute.
 */
package com.example.dialatripdriver

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.serialization.kotlinx.json.json
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object OsrmApi {
    /**
     * A getter rather than a stored value, so each request reads the current
     * BackendConfig.osrmUrl.
     */
    private val BASE_URL: String get() = BackendConfig.osrmUrl
    /**
     * Starting at zero means the first failure is always reported, because the current epoch time
     * is far more than the throttle window past zero.
     */
    private var lastRouteFailureLogAtMs = 0L
    private const val ROUTE_FAILURE_LOG_THROTTLE_MS = 60_000L

    /**
     * A single client serves every request. ignoreUnknownKeys lets replies carry fields these
     * classes do not model.
     */
    private val client = HttpClient(Android) {
        install(ContentNegotiation) {
            json(Json { ignoreUnknownKeys = true })
        }
    }

    /**
     * A step as the rest of the app sees it. maneuverLat and maneuverLng are null when the
     * maneuver or its location entries are missing.
     */
    data class RouteStep(
        val instruction: String,
        val roadName: String,
        val distanceMeters: Double,
        val durationSeconds: Double,
        val maneuverLat: Double?,
        val maneuverLng: Double?,
        val maneuverType: String,
        val modifier: String?
    )

    /**
     * Each routePoints pair is (lat, lng), the reverse of the server's coordinate order.
     */
    data class RouteSummary(
        val distanceMeters: Double,
        val durationSeconds: Double,
        val routePoints: List<Pair<Double, Double>>,
        val steps: List<RouteStep> = emptyList()
    )

    /**
     * code is the server's status string. routes defaults to empty, so a reply without routes
     * decodes as "no route" rather than failing.
     */
    @Serializable
    data class RouteResponse(
        val code: String,
        val routes: List<RouteItem> = emptyList()
    )

    @Serializable
    data class RouteItem(
        val distance: Double,
        val duration: Double,
        val geometry: Geometry? = null,
        val legs: List<RouteLeg> = emptyList()
    )

    /**
     * Each coordinate is a GeoJSON position, [lng, lat].
     */
    @Serializable
    data class Geometry(
        val coordinates: List<List<Double>> = emptyList(),
        val type: String = ""
    )

    @Serializable
    data class RouteLeg(
        val steps: List<RouteStepItem> = emptyList()
    )

    @Serializable
    data class RouteStepItem(
        val distance: Double = 0.0,
        val duration: Double = 0.0,
        val name: String = "",
        val maneuver: Maneuver? = null
    )

    /**
     * location is [lng, lat], so index 1 is latitude and index 0 is longitude.
     */
    @Serializable
    data class Maneuver(
        val type: String = "",
        val modifier: String? = null,
        val location: List<Double> = emptyList()
    )

    /**
     * buildInstruction compares against the literal "the road" to detect unnamed roads, so this
     * placeholder and those checks must stay in sync.
     */
    private fun cleanRoadName(name: String): String {
        return name.trim().ifBlank { "the road" }
    }

    /**
     * Matching ignores case and surrounding spaces. For example, type " Turn " with modifier
     * "Slight Left" and a blank name gives "Slight left onto the road". An unknown type on "Main
     * St" gives "Continue on Main St".
     */
    private fun buildInstruction(type: String, modifier: String?, roadName: String): String {
        val road = cleanRoadName(roadName)
        val normalizedType = type.trim().lowercase(Locale.US)
        val normalizedModifier = modifier?.trim()?.lowercase(Locale.US).orEmpty()

        return when (normalizedType) {
            "depart" -> if (road == "the road") "Start route" else "Start on $road"
            "arrive" -> "Arrive at destination"
            "turn" -> when (normalizedModifier) {
                "left" -> "Turn left onto $road"
                "right" -> "Turn right onto $road"
                "slight left" -> "Slight left onto $road"
                "slight right" -> "Slight right onto $road"
                "sharp left" -> "Sharp left onto $road"
                "sharp right" -> "Sharp right onto $road"
                "uturn" -> "Make a U-turn"
                else -> "Turn onto $road"
            }
            "continue" -> when (normalizedModifier) {
                "left" -> "Keep left on $road"
                "right" -> "Keep right on $road"
                else -> "Continue straight on $road"
            }
            "new name" -> "Continue straight onto $road"
            "notification" -> "Continue straight on $road"
            "merge" -> "Merge onto $road"
            "fork" -> when (normalizedModifier) {
                "left" -> "Keep left toward $road"
                "right" -> "Keep right toward $road"
                else -> "Keep toward $road"
            }
            "off ramp" -> "Take the exit toward $road"
            "on ramp" -> "Take the ramp onto $road"
            "roundabout", "rotary" -> "Enter the roundabout toward $road"
            "roundabout turn" -> when (normalizedModifier) {
                "left" -> "At the roundabout, turn left toward $road"
                "right" -> "At the roundabout, turn right toward $road"
                else -> "At the roundabout, continue toward $road"
            }
            else -> if (road == "the road") "Continue" else "Continue on $road"
        }
    }

    // Reports at most one route failure per throttle window.
    private suspend fun logRouteFailure(
        message: String,
        startLat: Double,
        startLng: Double,
        endLat: Double,
        endLng: Double,
        details: String? = null
    ) {
        // Example: a failure at 10_000 ms is reported, one at 50_000 ms is skipped (40 s < 60 s),
        // and one at 71_000 ms is reported.
        val now = System.currentTimeMillis()
        if (now - lastRouteFailureLogAtMs < ROUTE_FAILURE_LOG_THROTTLE_MS) return
        lastRouteFailureLogAtMs = now

        ErrorLoggerApi.logError(
            "OsrmApi",
            "getDrivingRoute",
            message,
            ErrorLoggerApi.buildDetails(
                "start_lat" to startLat,
                "start_lng" to startLng,
                "end_lat" to endLat,
                "end_lng" to endLng,
                "details" to details
            )
        )
    }

    /**
     * Coordinates go in as latitude and longitude. Network, HTTP-decoding and JSON errors are
     * caught and returned as failures instead of thrown.
     */
    suspend fun getDrivingRoute(
        startLat: Double,
        startLng: Double,
        endLat: Double,
        endLng: Double
    ): Result<RouteSummary> {
        return try {
            // The server expects lng,lat order in the path. overview=full asks for the whole
            // geometry, geometries=geojson for plain coordinate arrays, and steps=true for per-leg
            // steps.
            val url =
                "$BASE_URL/route/v1/driving/$startLng,$startLat;$endLng,$endLat?overview=full&geometries=geojson&steps=true"

            val response = client.get(url).body<RouteResponse>()
            val route = response.routes.firstOrNull()
                ?: run {
                    // An empty routes list is logged with the server's code and route count, so
                    // the cause is visible even though no exception occurred.
                    logRouteFailure(
                        message = "OSRM route not found",
                        startLat = startLat,
                        startLng = startLng,
                        endLat = endLat,
                        endLng = endLng,
                        details = "osrm_code=${response.code}; route_count=${response.routes.size}"
                    )
                    // This non-local return leaves getDrivingRoute directly, so the catch block
                    // does not log the same failure a second time.
                    return Result.failure(IllegalStateException("No route found"))
                }

            // GeoJSON coordinates are [lng, lat]; points are stored as (lat, lng).
            val points = route.geometry?.coordinates
                ?.mapNotNull { coordinate ->
                    if (coordinate.size < 2) return@mapNotNull null
                    // Positions with fewer than two numbers are dropped. A missing geometry yields
                    // an empty list, and the result is still a success.
                    coordinate[1] to coordinate[0]
                }
                ?: emptyList()

            // Steps from all legs are joined in leg order into one flat list.
            val steps = route.legs
                .flatMap { it.steps }
                .map { step ->
                    val road = step.name.trim()
                    // roadName keeps the trimmed, possibly empty, name, while the instruction
                    // substitutes the placeholder.
                    RouteStep(
                        instruction = buildInstruction(
                            type = step.maneuver?.type ?: "",
                            modifier = step.maneuver?.modifier,
                            roadName = road
                        ),
                        roadName = road,
                        distanceMeters = step.distance,
                        durationSeconds = step.duration,
                        maneuverLat = step.maneuver?.location?.getOrNull(1),
                        maneuverLng = step.maneuver?.location?.getOrNull(0),
                        maneuverType = step.maneuver?.type.orEmpty(),
                        modifier = step.maneuver?.modifier
                    )
                }

            Result.success(
                RouteSummary(
                    distanceMeters = route.distance,
                    durationSeconds = route.duration,
                    routePoints = points,
                    steps = steps
                )
            )
        } catch (e: Exception) {
            // Uses the exception class name when there is no message, and sends the full stack
            // trace as details.
            logRouteFailure(
                message = "OSRM route failed: ${e.message ?: e.javaClass.simpleName}",
                startLat = startLat,
                startLng = startLng,
                endLat = endLat,
                endLng = endLng,
                details = e.stackTraceToString()
            )
            // Hands back the original exception so callers can inspect its type.
            Result.failure(e)
        }
    }
}
