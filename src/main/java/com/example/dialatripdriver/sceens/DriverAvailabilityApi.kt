package com.example.dialatripdriver.sceens

import com.example.dialatripdriver.TripsApi

/** The shift toggle's form of TripsApi.setDriverAvailability, by status name. */
object DriverAvailabilityApi {
    const val STATUS_AVAILABLE = "available"
    const val STATUS_OFFLINE = "offline"

    suspend fun updateAvailability(status: String): Result<Boolean> =
        TripsApi.setDriverAvailability(status == STATUS_AVAILABLE)
}
