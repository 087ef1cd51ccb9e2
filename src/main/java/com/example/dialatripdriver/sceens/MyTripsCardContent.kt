/*
 * Renders the expanded body of one trip card as a column of label and value rows built from a
 * TripsApi.TripItem, followed by a Share button and a Collapse button. Most values pass through
 * the myTrips formatting helpers, while the final fare text arrives already formatted. Rows for
 * pit stops, return trips and waiting times appear only when the trip's flags call for them. Share
 * reads the live waiting-rate state at the moment of the click. Collapse flips this trip's entry
 * in the expandedTripIds map, which is passed in from outside this class.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.dialatripdriver.TripsApi

internal class MyTripsCardContent(
    private val driverDisplayName: String,
    private val passengerDisplayName: String,
    private val trip: TripsApi.TripItem,
    private val finalFareText: String,
    private val context: Context,
    private val liveWaitingRatePerMinuteDelegate: MutableState<Double>,
    private val expandedTripIds: SnapshotStateMap<String, Boolean>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            MyTripsPairRow("Driver", driverDisplayName, "Passenger", passengerDisplayName)
            MyTripsPairRow("Pickup", trip.pickupAddress, "Destination", trip.dropoffAddress)
            // Both checks are needed: a trip flagged with a pit stop but with a null or blank
            // address gets no Pit Stop row, yet it still gets the waiting rows below.
            if (trip.hasPitStop && !trip.pitStopAddress.isNullOrBlank()) {
                MyTripsSingleRow("Pit Stop", trip.pitStopAddress)
            }
            if (trip.isReturnTrip) {
                MyTripsSingleRow("Return Trip", "Yes - return to pickup")
            }
            // Either flag is enough, so a return trip with no pit stop still shows a Pit Stop
            // Waiting cell with whatever the formatter makes of its minutes.
            if (trip.hasPitStop || trip.isReturnTrip) {
                MyTripsPairRow(
                    "Pit Stop Waiting",
                    myTripsFormatWaitingMinutes(trip.pitStopWaitingMinutes),
                    "Destination Waiting",
                    myTripsFormatWaitingMinutes(trip.destinationWaitingMinutes)
                )
                MyTripsSingleRow("Total Waiting", myTripsFormatWaitingMinutes(trip.totalWaitingMinutes))
            }
            MyTripsPairRow(
                "Trip Duration",
                myTripsFormatDuration(trip.estimatedDurationMin),
                "Route",
                myTripsFormatOneDecimal(trip.estimatedDistanceKm) + " km"
            )
            MyTripsPairRow(
                "Original Estimate",
                myTripsFormatMoney(myTripsOriginalEstimate(trip)),
                "Final Total",
                finalFareText
            )
            // The Reason cell shows "-" for every trip that is neither cancelled nor unpaid, and
            // myTripsReasonValue is only called for the other two cases.
            MyTripsPairRow(
                "Status",
                myTripsStatusLabel(trip.status),
                "Reason",
                if (!isCancelledTrip(trip) && !isUnpaidTrip(trip)) "-" else myTripsReasonValue(trip)
            )
            MyTripsPairRow(
                "Accepted",
                myTripsFormatTimestamp(trip.acceptedAt),
                "Completed",
                myTripsFormatTimestamp(trip.completedAt)
            )
            // Cancelled trips that never reached the pickup show a dash instead of a timestamp
            val pickupReachedText = if (trip.status == "cancelled") {
                // For cancelled trips, a null or blank time becomes "-" without calling the
                // formatter; for any other status the raw value always goes to
                // myTripsFormatTimestamp.
                if (trip.pickupReachedAt.isNullOrBlank()) "-" else myTripsFormatTimestamp(trip.pickupReachedAt)
            } else {
                myTripsFormatTimestamp(trip.pickupReachedAt)
            }
            MyTripsPairRow(
                "Pickup Reached",
                pickupReachedText,
                "Dropoff Reached",
                myTripsFormatTimestamp(trip.dropoffReachedAt)
            )
            // Joins the label and the time with a bullet, giving text such as "label • time".
            MyTripsSingleRow(
                "Final Update",
                myTripsFinalLabel(trip) + " \u2022 " + myTripsFinalTime(trip)
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TextButton(
                    onClick = {
                        myTripsShareTripDetails(
                            context = context,
                            trip = trip,
                            driverName = driverDisplayName,
                            passengerName = passengerDisplayName,
                            liveWaitingRatePerMinute = liveWaitingRatePerMinuteDelegate.value
                        )
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(text = "Share")
                }

                TextButton(
                    onClick = {
                        expandedTripIds[trip.id] = expandedTripIds[trip.id] != true
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(text = "Collapse")
                }
            }
        }
    }
}
