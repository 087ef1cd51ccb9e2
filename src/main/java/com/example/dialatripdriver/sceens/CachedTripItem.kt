/*
 * A serializable, immutable snapshot of one trip as cached locally. It holds addresses, optional
 * coordinates, fare and waiting estimates, status, and timestamps kept as unparsed strings.
 */
package com.example.dialatripdriver.sceens

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional on decode.
 * For example, a missing status becomes "unknown" and missing addresses become "-". Coordinates,
 * waiting minutes and most timestamps default to null rather than zero, so absent values stay
 * distinct from real zeros.
 */
@Serializable
data class CachedTripItem(
    val id: String = "",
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
    val driverLocationUpdatedAt: String? = null
)
