package com.example.dialatripdriver.sceens

import android.content.Context
import android.content.Intent
import com.example.dialatripdriver.TripsApi
import kotlinx.serialization.Serializable

/** One trip's cached passenger or driver name, as My Trips keeps them offline. */
@Serializable
data class CachedTripNameEntry(val tripId: String, val value: String)

/** Shares the trip's dispute text through the apps the phone offers. */
internal fun myTripsShareTripDetails(
    context: Context,
    trip: TripsApi.TripItem,
    driverName: String,
    passengerName: String,
    liveWaitingRatePerMinute: Double
) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, "Dial-A-Trip trip ${trip.id}")
        .putExtra(Intent.EXTRA_TEXT, buildDriverTripDisputeText(trip, driverName, passengerName, liveWaitingRatePerMinute))
    context.startActivity(Intent.createChooser(send, "Share trip details").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
