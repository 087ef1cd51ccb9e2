/*
 * Draws the two trip cards of the home screen on a shared rounded, padded background. Neither card
 * holds state: every value, flag and callback comes from the caller. The request card toggles its
 * extra detail with a tap anywhere on it, and its offer button locks once an offer is being sent
 * or has been sent. The active-trip card toggles details only from its header row. It lists
 * whichever time strings are non-blank, offers contact buttons, places the caller's route content
 * and ends with the main action button, which locks while an update runs.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dialatripdriver.TripsApi
import java.util.Locale

/**
 * Shared by both cards so their backgrounds match.
 */
private val CardBackground = Color(0xF2101722)

/** One open request in the request browser, with its route estimate and the offer button. */
@Composable
internal fun DriverCyberTripRequestCard(
    trip: TripsApi.TripItem,
    pageIndex: Int,
    total: Int,
    expanded: Boolean,
    fare: Int,
    distanceKm: Double,
    durationMin: Double,
    accepting: Boolean,
    offered: Boolean,
    passengerName: String,
    passengerPhotoUrl: String?,
    trust: TripsApi.PassengerTrustSummary?,
    onToggleExpanded: () -> Unit,
    actions: AcceptTripAction
) {
    // Modifier order matters here. The first padding is an outer margin outside the background,
    // and clickable sits before the inner padding, so the whole coloured area, padding included,
    // toggles expansion.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .background(CardBackground, RoundedCornerShape(20.dp))
            .clickable(onClick = onToggleExpanded)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // pageIndex is zero-based and shown one-based: pageIndex 0 with total 3 reads "Request
            // 1 of 3".
            Text("Request ${pageIndex + 1} of $total", color = DriverMuted, fontSize = 12.sp, modifier = Modifier.weight(1f))
            // The fare is an Int, so it is shown with no decimals, for example "R 85".
            Text("R $fare", color = DriverWhite, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
        }
        Text(passengerName, color = DriverWhite, fontWeight = FontWeight.Bold)
        Text("Pickup: ${trip.pickupAddress}", color = DriverWhite, fontSize = 13.sp)
        Text("Dropoff: ${trip.dropoffAddress}", color = DriverWhite, fontSize = 13.sp)
        if (expanded) {
            // A distance of zero or less hides the estimate line entirely, rather than showing
            // "0.0 km".
            if (distanceKm > 0.0) {
                // Locale.US keeps a dot as decimal separator. 3.46 km and 7.6 min become "3.5 km •
                // 8 min to pickup".
                Text(
                    String.format(Locale.US, "%.1f km • %.0f min to pickup", distanceKm, durationMin),
                    color = DriverBlue,
                    fontSize = 12.sp
                )
            }
            // A null pitStopAddress still shows the label, with nothing after it.
            if (trip.hasPitStop) Text("Pit stop: ${trip.pitStopAddress.orEmpty()}", color = DriverMuted, fontSize = 12.sp)
            if (trip.isReturnTrip) Text("Return trip", color = DriverMuted, fontSize = 12.sp)
        }
        // Disabled while an offer is in flight or already sent, so repeated taps cannot send a
        // second offer.
        Button(onClick = actions, enabled = !accepting && !offered, modifier = Modifier.fillMaxWidth()) {
            Text(
                when {
                    // offered is checked first, so if both flags are true the label reads "Offer
                    // sent".
                    offered -> "Offer sent"
                    accepting -> "Sending offer..."
                    else -> "Send Offer"
                }
            )
        }
    }
}

/** The active trip: passenger, status, fare and route figures, the stage buttons and the main action. */
@Composable
internal fun DriverExpandedPassengerTripCard(
    trip: TripsApi.TripItem,
    passengerName: String,
    passengerPhone: String,
    whatsAppMobile: String,
    passengerPhotoUrl: String?,
    trustSummary: TripsApi.PassengerTrustSummary?,
    statusText: String,
    statusColor: Color,
    fare: Int,
    distanceKm: Double,
    durationMinutes: Double,
    eta: String,
    remaining: String,
    wait: String,
    isUpdating: Boolean,
    paymentWaiting: Boolean,
    primaryAction: String,
    waitingMode: Boolean,
    onToggleTripDetails: () -> Unit,
    onOpenWhatsApp: () -> Unit,
    onCallPassenger: () -> Unit,
    onAdvanceTrip: () -> Unit,
    onEndTrip: () -> Unit,
    onShowUnpaidDialog: () -> Unit,
    routeContent: @Composable ColumnScope.() -> Unit
) {
    // Unlike the request card, the card itself is not clickable; only the header row below toggles
    // details.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .background(CardBackground, RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Only this row (status and fare) calls onToggleTripDetails.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable(onClick = onToggleTripDetails)) {
            Text(statusText, color = statusColor, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text("R $fare", color = DriverWhite, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
        }
        Text(passengerName, color = DriverWhite, fontWeight = FontWeight.Bold)
        Text(passengerPhone, color = DriverMuted, fontSize = 12.sp)
        Text("Pickup: ${trip.pickupAddress}", color = DriverWhite, fontSize = 13.sp)
        Text("Dropoff: ${trip.dropoffAddress}", color = DriverWhite, fontSize = 13.sp)
        // Same rule as the request card: no line at all when distanceKm is zero or less, and US
        // formatting, for example "12.0 km • 25 min".
        if (distanceKm > 0.0) {
            Text(String.format(Locale.US, "%.1f km • %.0f min", distanceKm, durationMinutes), color = DriverBlue, fontSize = 12.sp)
        }
        // Blank ETA, remaining or wait strings are skipped, so absent figures leave no empty rows.
        listOf(eta, remaining, wait).filter { it.isNotBlank() }.forEach { Text(it, color = DriverMuted, fontSize = 12.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // WhatsApp is disabled when whatsAppMobile is blank; Call stays enabled whatever the
            // phone value.
            OutlinedButton(onClick = onOpenWhatsApp, enabled = whatsAppMobile.isNotBlank()) { Text("WhatsApp") }
            OutlinedButton(onClick = onCallPassenger) { Text("Call") }
        }
        // Caller-supplied route content sits between the contact buttons and the main action
        // button.
        routeContent()
        // While isUpdating is true the button is disabled and reads "Please wait..." instead of
        // primaryAction.
        Button(onClick = onAdvanceTrip, enabled = !isUpdating, modifier = Modifier.fillMaxWidth()) {
            Text(if (isUpdating) "Please wait..." else primaryAction)
        }
    }
}
