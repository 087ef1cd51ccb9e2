/*
 * Shows the signed-in driver's trip history as a Compose screen with a summary row and expandable
 * trip cards, and holds the plain helpers that label, price and format each trip. On entry the
 * screen first fills its state from JSON caches kept through SessionManager, so earlier results
 * appear at once, then calls loadTrips. loadTrips reloads the session, fetches the live waiting
 * rate and the driver's trips from TripsApi, replaces the list, rewrites the caches and refills
 * the per-trip name maps. The trip list, expanded flags, both name maps, loading flag, error text
 * and waiting rate are Compose state owned by MyTripsScreen and passed by reference into
 * loadTrips, so its writes redraw the screen. Every fare shown or copied goes through
 * myTripsFinalFare with the current waiting rate, so a pricing refresh changes the displayed
 * totals.
 */
package com.example.dialatripdriver.sceens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.dialatripdriver.SessionManager
import com.example.dialatripdriver.TripsApi
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.math.roundToInt

/**
 * Screen palette; the internal colors can also be used by other files in this module, while the
 * background stays private to this file.
 */
private val MyTripsBackground = Color(0xFF070B12)
internal val MyTripsCardDark = Color(0xFF101722)
internal val MyTripsCardSoft = Color(0xFF182132)
internal val MyTripsBlue = Color(0xFF3AA0FF)
internal val MyTripsWhite = Color.White
internal val MyTripsMuted = Color(0xFFB8C0D4)

/**
 * Waiting rate used until live pricing loads, and again whenever the pricing call fails or returns
 * no rate; see loadLivePricing.
 */
private const val FallbackWaitingRatePerMinute = 2.0

/**
 * Cache codec: keys in stored JSON that CachedTripItem does not declare are skipped instead of
 * failing the decode, and encodeDefaults writes fields even when they hold their default values.
 */
private val myTripsCacheJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * Copies a server trip into the serializable CachedTripItem form, field by field by name, so
 * saveTripsCache can encode it.
 */
private fun TripsApi.TripItem.toCachedTripItem(): CachedTripItem {
    return CachedTripItem(
        id = id,
        driverFullName = driverFullName,
        passengerFullName = passengerFullName,
        passengerEmail = passengerEmail,
        pickupAddress = pickupAddress,
        dropoffAddress = dropoffAddress,
        pickupLat = pickupLat,
        pickupLng = pickupLng,
        dropoffLat = dropoffLat,
        dropoffLng = dropoffLng,
        estimatedDistanceKm = estimatedDistanceKm,
        estimatedDurationMin = estimatedDurationMin,
        estimatedFare = estimatedFare,
        fareBeforeWaiting = fareBeforeWaiting,
        hasPitStop = hasPitStop,
        pitStopAddress = pitStopAddress,
        pitStopWaitingMinutes = pitStopWaitingMinutes,
        destinationWaitingMinutes = destinationWaitingMinutes,
        totalWaitingMinutes = totalWaitingMinutes,
        isReturnTrip = isReturnTrip,
        status = status,
        createdAt = createdAt,
        acceptedAt = acceptedAt,
        pickupReachedAt = pickupReachedAt,
        dropoffReachedAt = dropoffReachedAt,
        driverEmail = driverEmail,
        completedAt = completedAt,
        cancelledBy = cancelledBy,
        cancelledAt = cancelledAt,
        driverLat = driverLat,
        driverLng = driverLng,
        driverLocationText = driverLocationText,
        driverLocationUpdatedAt = driverLocationUpdatedAt
    )
}

/**
 * Rebuilds a TripItem from a cached entry using named arguments, so the order of fields here does
 * not need to match either class.
 */
private fun CachedTripItem.toTripItem(): TripsApi.TripItem {
    return TripsApi.TripItem(
        id = id,
        driverFullName = driverFullName,
        passengerFullName = passengerFullName,
        passengerEmail = passengerEmail,
        pickupAddress = pickupAddress,
        dropoffAddress = dropoffAddress,
        pickupLat = pickupLat,
        pickupLng = pickupLng,
        dropoffLat = dropoffLat,
        dropoffLng = dropoffLng,
        estimatedDistanceKm = estimatedDistanceKm,
        estimatedDurationMin = estimatedDurationMin,
        estimatedFare = estimatedFare,
        fareBeforeWaiting = fareBeforeWaiting,
        hasPitStop = hasPitStop,
        pitStopAddress = pitStopAddress,
        isReturnTrip = isReturnTrip,
        status = status,
        createdAt = createdAt,
        acceptedAt = acceptedAt,
        pickupReachedAt = pickupReachedAt,
        dropoffReachedAt = dropoffReachedAt,
        driverEmail = driverEmail,
        completedAt = completedAt,
        cancelledBy = cancelledBy,
        cancelledAt = cancelledAt,
        driverLat = driverLat,
        driverLng = driverLng,
        driverLocationText = driverLocationText,
        driverLocationUpdatedAt = driverLocationUpdatedAt,
        pitStopWaitingMinutes = pitStopWaitingMinutes,
        destinationWaitingMinutes = destinationWaitingMinutes,
        totalWaitingMinutes = totalWaitingMinutes
    )
}

/**
 * Maps a raw status to display text; null and any unlisted value give "Unknown", and the transit
 * and on-the-way labels each accept two server spellings.
 */
internal fun myTripsStatusLabel(status: String?): String {
    return when (status) {
        "completed" -> "PAID"
        "unpaid" -> "UNPAID"
        "cancelled" -> "Cancelled"
        "dropoff_reached" -> "Dropoff Reached"
        "in_transit", "in_progress" -> "In Transit"
        "on_the_way", "arriving" -> "On The Way"
        "accepted" -> "Accepted"
        "requested" -> "Requested"
        else -> "Unknown"
    }
}

/**
 * Color for a status, with the same cases as myTripsStatusLabel; null or unlisted statuses fall
 * back to the muted text color.
 */
internal fun myTripsStatusColor(status: String?): Color {
    return when (status) {
        "completed" -> Color(0xFF66BB6A)
        "unpaid" -> Color(0xFFEF5350)
        "cancelled" -> Color(0xFFEF5350)
        "dropoff_reached" -> Color(0xFFFFA726)
        "in_transit", "in_progress" -> Color(0xFF4DD0E1)
        "on_the_way", "arriving" -> Color(0xFF7ED957)
        "accepted" -> MyTripsBlue
        "requested" -> Color(0xFFFFC857)
        else -> MyTripsMuted
    }
}

/**
 * Locale.US keeps the decimal separator a dot on every device locale, e.g. 7.26 prints as "7.3".
 */
internal fun myTripsFormatOneDecimal(value: Double): String {
    return String.format(Locale.US, "%.1f", value)
}

/**
 * Rounds to the nearest whole amount first and only then prints two decimals, so 123.4 shows as "R
 * 123.00" and 123.5 as "R 124.00", since roundToInt rounds halves upward.
 */
internal fun myTripsFormatMoney(value: Double): String {
    return "R ${String.format(Locale.US, "%.2f", value.roundToInt().toDouble())}"
}

/**
 * Null, zero and negative minutes all print "0 min"; any positive value prints with one decimal,
 * e.g. 4.5 gives "4.5 min".
 */
internal fun myTripsFormatWaitingMinutes(value: Double?): String {
    val minutes = value ?: 0.0
    return if (minutes <= 0.0) {
        "0 min"
    } else {
        "${String.format(Locale.US, "%.1f", minutes)} min"
    }
}

/**
 * Total waiting minutes times the rate, with null minutes counted as zero: 5 minutes at 2.0 per
 * minute gives 10.0.
 */
private fun myTripsWaitingCharge(
    trip: TripsApi.TripItem,
    waitingRatePerMinute: Double
): Double {
    return (trip.totalWaitingMinutes ?: 0.0) * waitingRatePerMinute
}

/**
 * Fare before any waiting was added: the server's fareBeforeWaiting when present, otherwise
 * estimatedFare.
 */
internal fun myTripsOriginalEstimate(trip: TripsApi.TripItem): Double {
    return trip.fareBeforeWaiting ?: trip.estimatedFare
}

/**
 * Fare shown as the trip total. A non-null fareBeforeWaiting means estimatedFare is taken as
 * already including waiting, so it is returned as is; otherwise the local waiting charge is added.
 */
internal fun myTripsFinalFare(
    trip: TripsApi.TripItem,
    waitingRatePerMinute: Double
): Double {
    // Example: estimatedFare 100 with fareBeforeWaiting 90 returns 100; estimatedFare 100 with no
    // fareBeforeWaiting and 5 waiting minutes at 2.0 returns 110.
    if (trip.fareBeforeWaiting != null) return trip.estimatedFare
    return trip.estimatedFare + myTripsWaitingCharge(trip, waitingRatePerMinute)
}

/**
 * Rounds to whole minutes and clamps negatives to zero, then prints "N min" under an hour and
 * zero-padded hours:minutes otherwise, e.g. 44.6 gives "45 min" and 125 gives "02:05".
 */
internal fun myTripsFormatDuration(minutes: Double): String {
    val totalMinutes = minutes.roundToInt().coerceAtLeast(0)
    return if (totalMinutes < 60) {
        "$totalMinutes min"
    } else {
        String.format(Locale.US, "%02d:%02d", totalMinutes / 60, totalMinutes % 60)
    }
}

/**
 * Null or blank input gives "-". An offset timestamp is shifted to the device's time zone before
 * formatting.
 */
internal fun myTripsFormatTimestamp(value: String?): String {
    if (value.isNullOrBlank()) return "-"

    return try {
        OffsetDateTime.parse(value)
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    } catch (e: Exception) {
        // Text that does not parse as an offset timestamp is still shown: the T separator becomes
        // a space and only the first 16 characters are kept.
        value.replace("T", " ").take(16)
    }
}

// A trip also counts as unpaid when its cancelledBy value carries the "unpaid:" prefix.
internal fun isUnpaidTrip(trip: TripsApi.TripItem): Boolean {
    // trim and ignoreCase let values such as " Unpaid: reason" match; a null cancelledBy yields
    // null, which the == true check treats as not unpaid.
    return trip.status == "unpaid" || trip.cancelledBy?.trim()?.startsWith("unpaid:", ignoreCase = true) == true
}

/**
 * A cancelled status whose cancelledBy carries the unpaid prefix counts as unpaid, not as
 * cancelled.
 */
internal fun isCancelledTrip(trip: TripsApi.TripItem): Boolean {
    return trip.status == "cancelled" && !isUnpaidTrip(trip)
}

/**
 * Reason text for copied details. "unpaid: no cash" gives "no cash" and a bare "unpaid:" gives
 * "Unpaid"; "driver: late" gives "late" but a bare "driver:" keeps the raw text; other values pass
 * through trimmed, and null or blank gives "-".
 */
internal fun myTripsReasonValue(trip: TripsApi.TripItem): String {
    val raw = trip.cancelledBy?.trim().orEmpty()
    if (raw.isBlank()) return "-"
    if (raw.startsWith("unpaid:", ignoreCase = true)) {
        return raw.substringAfter(":", "").trim().ifBlank { "Unpaid" }
    }
    if (raw.startsWith("driver:", ignoreCase = true)) {
        return raw.substringAfter(":", "").trim().ifBlank { raw }
    }
    return raw
}

/**
 * Labels the last event of a trip; unpaid is tested first, so the unpaid prefix wins over a
 * completed or cancelled status.
 */
internal fun myTripsFinalLabel(trip: TripsApi.TripItem): String {
    return when {
        isUnpaidTrip(trip) -> "UNPAID"
        trip.status == "completed" -> "PAID"
        trip.status == "cancelled" -> "Cancelled"
        trip.status == "dropoff_reached" -> "Dropoff Reached"
        else -> "Latest Update"
    }
}

/**
 * Picks the timestamp that matches myTripsFinalLabel by walking back through the lifecycle fields
 * to the first non-null one. Completed trips look only at completedAt and then dropoffReachedAt,
 * so when both are null the result is "-"; cancelled trips start from cancelledAt.
 */
internal fun myTripsFinalTime(trip: TripsApi.TripItem): String {
    return when {
        isUnpaidTrip(trip) -> myTripsFormatTimestamp(
            trip.completedAt ?: trip.dropoffReachedAt ?: trip.pickupReachedAt ?: trip.acceptedAt ?: trip.createdAt
        )
        trip.status == "completed" -> myTripsFormatTimestamp(trip.completedAt ?: trip.dropoffReachedAt)
        trip.status == "cancelled" -> myTripsFormatTimestamp(
            trip.cancelledAt ?: trip.dropoffReachedAt ?: trip.pickupReachedAt ?: trip.acceptedAt ?: trip.createdAt
        )
        else -> myTripsFormatTimestamp(
            trip.completedAt ?: trip.dropoffReachedAt ?: trip.pickupReachedAt ?: trip.acceptedAt ?: trip.createdAt
        )
    }
}

/**
 * Time on the collapsed card's UPDATED tile, taken directly from myTripsFinalTime.
 */
internal fun myTripsSummaryTime(trip: TripsApi.TripItem): String {
    return myTripsFinalTime(trip)
}

/**
 * Joins the trimmed first name and surname with a space and drops blank parts, so a surname alone
 * prints without a leading space; null info or two blank parts give "Unknown Passenger".
 */
internal fun buildPassengerName(info: TripsApi.PassengerInfo?): String {
    val first = info?.firstName?.trim().orEmpty()
    val surname = info?.surname?.trim().orEmpty()
    val full = listOf(first, surname).filter { it.isNotBlank() }.joinToString(" ")
    return if (full.isBlank()) "Unknown Passenger" else full
}

/**
 * The request type is trimmed and lowercased before matching, so "PARCEL" also maps to "Parcel";
 * any other type shows the passenger count, with a null count shown as 1.
 */
private fun myTripsRequestTypeLabel(trip: TripsApi.TripItem): String {
    return when (trip.requestType.trim().lowercase(Locale.US)) {
        "small_parcel", "parcel" -> "Parcel"
        else -> "${trip.passengerCount ?: 1} Pax"
    }
}

/**
 * Puts the text on the system clipboard under the given label; the toast message stays the same
 * whatever label is passed.
 */
internal fun copyMyTripsText(
    context: Context,
    label: String,
    text: String
) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    Toast.makeText(context, "Trip details copied", Toast.LENGTH_SHORT).show()
}

/**
 * Builds the multi-line text that Copy Details puts on the clipboard. It uses the same formatters
 * and fare helpers as the card, so the copied figures match the screen for the same rate.
 */
internal fun buildDriverTripDisputeText(
    trip: TripsApi.TripItem,
    driverDisplayName: String,
    passengerDisplayName: String,
    liveWaitingRatePerMinute: Double
): String {
    // A pit stop is listed only when pitStopCount reaches its slot and its address is non-blank.
    // With pitStopCount 2 and a blank second address, only Pit Stop 1 appears; an empty list
    // prints "Pit Stops: None".
    val pitStops = mutableListOf<String>()
    if (trip.pitStopCount >= 1 && !trip.pitStopAddress.isNullOrBlank()) {
        pitStops.add("Pit Stop 1: ${trip.pitStopAddress}")
    }
    if (trip.pitStopCount >= 2 && !trip.pitStop2Address.isNullOrBlank()) {
        pitStops.add("Pit Stop 2: ${trip.pitStop2Address}")
    }
    if (trip.pitStopCount >= 3 && !trip.pitStop3Address.isNullOrBlank()) {
        pitStops.add("Pit Stop 3: ${trip.pitStop3Address}")
    }

    return buildString {
        appendLine("Dial-A-Trip Driver Trip Details")
        appendLine("Trip ID: ${trip.id}")
        appendLine("Status: ${myTripsStatusLabel(trip.status)}")
        appendLine("Request Type: ${myTripsRequestTypeLabel(trip)}")
        appendLine("Driver: $driverDisplayName")
        appendLine("Passenger: $passengerDisplayName")
        appendLine("Passenger Email: ${trip.passengerEmail.ifBlank { "-" }}")
        appendLine("Pickup: ${trip.pickupAddress}")
        appendLine("Destination: ${trip.dropoffAddress}")
        if (pitStops.isNotEmpty()) {
            pitStops.forEach { appendLine(it) }
        } else {
            appendLine("Pit Stops: None")
        }
        appendLine("Return: ${if (trip.isReturnTrip) "Yes" else "No"}")
        appendLine("Route: ${myTripsFormatOneDecimal(trip.estimatedDistanceKm)} km • ${myTripsFormatDuration(trip.estimatedDurationMin)}")
        appendLine("Original Estimate: ${myTripsFormatMoney(myTripsOriginalEstimate(trip))}")
        // Final Total uses the rate passed in, which is the same rate the card's FARE tile used
        // when the text was copied.
        appendLine("Final Total: ${myTripsFormatMoney(myTripsFinalFare(trip, liveWaitingRatePerMinute))}")
        appendLine("Pit Stop Waiting: ${myTripsFormatWaitingMinutes(trip.pitStopWaitingMinutes)}")
        appendLine("Destination Waiting: ${myTripsFormatWaitingMinutes(trip.destinationWaitingMinutes)}")
        appendLine("Total Waiting: ${myTripsFormatWaitingMinutes(trip.totalWaitingMinutes)}")
        // The waiting charge is always recomputed from total minutes and the passed rate, even
        // when myTripsFinalFare took estimatedFare as already including waiting.
        appendLine("Waiting Charge: ${myTripsFormatMoney(myTripsWaitingCharge(trip, liveWaitingRatePerMinute))}")
        appendLine("Reason: ${myTripsReasonValue(trip)}")
        appendLine("Created: ${myTripsFormatTimestamp(trip.createdAt)}")
        appendLine("Accepted: ${myTripsFormatTimestamp(trip.acceptedAt)}")
        appendLine("Pickup Reached: ${myTripsFormatTimestamp(trip.pickupReachedAt)}")
        appendLine("Dropoff Reached: ${myTripsFormatTimestamp(trip.dropoffReachedAt)}")
        appendLine("Completed: ${myTripsFormatTimestamp(trip.completedAt)}")
        // The last line uses append instead of appendLine, and the result is trimmed, so the
        // copied text has no trailing newline.
        append("Final Update: ${myTripsFinalLabel(trip)} • ${myTripsFinalTime(trip)}")
    }.trim()
}

/**
 * Trip history screen. Its state is held with remember, so it lasts across recompositions but is
 * rebuilt, and reloaded from cache and network, each time the screen enters composition.
 */
@Composable
fun MyTripsScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // State shared by reference with loadTrips: the trip list, the expanded flags and the two name
    // maps, all keyed by trip id.
    val tripsState = remember { mutableStateListOf<TripsApi.TripItem>() }
    val expandedTrips = remember { mutableStateMapOf<String, Boolean>() }
    val passengerNames = remember { mutableStateMapOf<String, String>() }
    val driverNames = remember { mutableStateMapOf<String, String>() }
    // Starts true, so the first frame shows the full-screen spinner until the cache or the network
    // fills the list.
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf("") }
    // Starts at the fallback rate; loadLivePricing overwrites it on each load.
    val waitingRatePerMinute = remember { mutableStateOf(FallbackWaitingRatePerMinute) }

    // Runs once when the screen enters composition. The cache is applied first so stored trips
    // appear immediately, and the network load then replaces them.
    LaunchedEffect(Unit) {
        SessionManager.loadSession(context)
        val cachedTrips = loadTripsCache(context)
        val cachedPassengerNames = loadPassengerNamesCache(context)
        val cachedDriverNames = loadDriverNamesCache(context)

        // Cached names are applied only together with cached trips; when the trip cache is empty,
        // the name caches are ignored.
        if (cachedTrips.isNotEmpty()) {
            tripsState.clear()
            tripsState.addAll(cachedTrips)
            passengerNames.clear()
            passengerNames.putAll(cachedPassengerNames)
            driverNames.clear()
            driverNames.putAll(cachedDriverNames)
            isLoading.value = false
        }

        // The full-screen spinner is requested only when nothing was cached; otherwise isLoading
        // stays false and the list refreshes in place without any spinner.
        loadTrips(
            context = context,
            tripsState = tripsState,
            passengerNames = passengerNames,
            driverNames = driverNames,
            errorMessage = errorMessage,
            isLoading = isLoading,
            waitingRatePerMinute = waitingRatePerMinute,
            showLoading = cachedTrips.isEmpty()
        )
    }

    // Recomputed on every recomposition from the current list and rate. PAID counts completed
    // statuses, UNPAID uses isUnpaidTrip, and TOTAL EARNED sums the final fares of both groups, so
    // a completed 100 and an unpaid 50 show "R 150.00".
    val completedTrips = tripsState.count { it.status == "completed" }
    val unpaidTrips = tripsState.count { isUnpaidTrip(it) }
    val totalEarned = tripsState
        .filter { it.status == "completed" || isUnpaidTrip(it) }
        .sumOf { myTripsFinalFare(it, waitingRatePerMinute.value) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MyTripsBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back pops the navigation stack.
                FilledIconButton(
                    onClick = { navController.popBackStack() },
                    modifier = Modifier.size(42.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = MyTripsCardSoft,
                        contentColor = MyTripsWhite
                    )
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 12.dp)
                ) {
                    Text(
                        text = "My Trips",
                        color = MyTripsWhite,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = "Completed, unpaid and cancelled trip history",
                        color = MyTripsMuted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Manual refresh uses the default showLoading of true; when trips are already
                // shown, the when below keeps the list, and only the small summary spinner
                // appears.
                FilledIconButton(
                    onClick = {
                        scope.launch {
                            loadTrips(context, tripsState, passengerNames, driverNames, errorMessage, isLoading, waitingRatePerMinute)
                        }
                    },
                    modifier = Modifier.size(42.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = MyTripsCardSoft,
                        contentColor = MyTripsWhite
                    )
                ) {
                    Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
                }
            }

            when {
                // Order matters: the spinner, error and empty states are used only while the list
                // is empty, so a failed refresh over a non-empty list keeps showing the earlier
                // trips.
                isLoading.value && tripsState.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = MyTripsBlue)
                    }
                }

                // Shown when loadTrips failed or found no logged-in driver and there is nothing to
                // list; Retry runs the same load as the refresh button.
                errorMessage.value.isNotBlank() && tripsState.isEmpty() -> {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(20.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(1.dp, Color(0xFFEF5350).copy(alpha = 0.55f), RoundedCornerShape(14.dp)),
                            shape = RoundedCornerShape(14.dp),
                            colors = CardDefaults.cardColors(containerColor = MyTripsCardDark)
                        ) {
                            Column(
                                modifier = Modifier.padding(18.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text(
                                    text = "Could not load trips",
                                    color = MyTripsWhite,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    text = errorMessage.value,
                                    color = MyTripsMuted,
                                    fontSize = 13.sp
                                )
                                TextButton(onClick = {
                                    scope.launch {
                                        loadTrips(context, tripsState, passengerNames, driverNames, errorMessage, isLoading, waitingRatePerMinute)
                                    }
                                }) {
                                    Text("Retry", color = MyTripsBlue)
                                }
                            }
                        }
                    }
                }

                // Reached when loading finished with no error text and the list is still empty.
                tripsState.isEmpty() -> {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(20.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(1.dp, MyTripsBlue.copy(alpha = 0.3f), RoundedCornerShape(14.dp)),
                            shape = RoundedCornerShape(14.dp),
                            colors = CardDefaults.cardColors(containerColor = MyTripsCardDark)
                        ) {
                            Column(
                                modifier = Modifier.padding(24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text(
                                    text = "No trips yet",
                                    color = MyTripsWhite,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    text = "Completed and cancelled trips will appear here after your first trip.",
                                    color = MyTripsMuted,
                                    fontSize = 13.sp
                                )
                            }
                        }
                    }
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 6.dp, top = 2.dp, end = 6.dp, bottom = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Fixed key for the summary row; the trip cards below are keyed by their
                        // ids.
                        item(key = "summary") {
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(14.dp),
                                colors = CardDefaults.cardColors(containerColor = MyTripsCardDark)
                            ) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 10.dp, vertical = 8.dp),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    MyTripsMetricTile("TOTAL EARNED", myTripsFormatMoney(totalEarned), Modifier.weight(1f), MyTripsBlue)
                                    MyTripsMetricTile("TRIPS", tripsState.size.toString(), Modifier.weight(1f))
                                    MyTripsMetricTile("PAID", completedTrips.toString(), Modifier.weight(1f), myTripsStatusColor("completed"))
                                    MyTripsMetricTile("UNPAID", unpaidTrips.toString(), Modifier.weight(1f), myTripsStatusColor("unpaid"))
                                    // Small spinner while a load runs over an already visible
                                    // list.
                                    if (isLoading.value) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(16.dp),
                                            color = MyTripsBlue,
                                            strokeWidth = 2.dp
                                        )
                                    }
                                }
                            }
                        }

                        // Items are keyed by trip id, so ids in the list must be unique; a Compose
                        // lazy list rejects duplicate keys.
                        items(tripsState, key = { it.id }) { trip ->
                            val isExpanded = expandedTrips[trip.id] == true
                            // A missing or blank name falls back to a placeholder; this is also
                            // what trips show when loadNamesForTrips stored no name for them.
                            val resolvedPassengerName = passengerNames[trip.id]
                                ?.takeIf { it.isNotBlank() }
                                ?: "Unknown Passenger"
                            val resolvedDriverName = driverNames[trip.id]
                                ?.takeIf { it.isNotBlank() }
                                ?: "-"
                            // Trips with the unpaid prefix show the unpaid label and color
                            // whatever their status field says.
                            val statusKey = if (isUnpaidTrip(trip)) "unpaid" else trip.status

                            // Tapping the card flips its flag in the shared expanded map; a
                            // missing entry reads as collapsed.
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { expandedTrips[trip.id] = !isExpanded },
                                shape = RoundedCornerShape(14.dp),
                                colors = CardDefaults.cardColors(containerColor = MyTripsCardDark)
                            ) {
                                Column(
                                    modifier = Modifier.padding(8.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        MyTripsCompactTile("PASSENGER", resolvedPassengerName, Modifier.weight(1f), maxLines = 1)
                                        MyTripsMetricTile("STATUS", myTripsStatusLabel(statusKey), Modifier.weight(1f), myTripsStatusColor(statusKey))
                                        MyTripsMetricTile(
                                            "FARE",
                                            myTripsFormatMoney(myTripsFinalFare(trip, waitingRatePerMinute.value)),
                                            Modifier.weight(1f),
                                            MyTripsBlue
                                        )
                                    }
                                    MyTripsCompactTile("ROUTE", "${trip.pickupAddress} → ${trip.dropoffAddress}")
                                    MyTripsMetricTile("UPDATED", myTripsSummaryTime(trip))

                                    if (isExpanded) {
                                        // MyTripsCardContent returns a function, which is then
                                        // called with this Column's scope, so the detail rows it
                                        // emits are placed inside this Column.
                                        MyTripsCardContent(
                                            resolvedDriverName,
                                            resolvedPassengerName,
                                            trip,
                                            myTripsFormatMoney(myTripsFinalFare(trip, waitingRatePerMinute.value)),
                                            context,
                                            waitingRatePerMinute,
                                            expandedTrips
                                        )(this)
                                        // The waiting charge row uses the current rate whether or
                                        // not the fare already included waiting.
                                        MyTripsSingleRow(
                                            "Waiting Charge",
                                            myTripsFormatMoney(myTripsWaitingCharge(trip, waitingRatePerMinute.value))
                                        )
                                        // Copies the detail text, built with the same resolved
                                        // names shown on the card.
                                        TextButton(onClick = {
                                            copyMyTripsText(
                                                context,
                                                "Trip details",
                                                buildDriverTripDisputeText(
                                                    trip,
                                                    resolvedDriverName,
                                                    resolvedPassengerName,
                                                    waitingRatePerMinute.value
                                                )
                                            )
                                        }) {
                                            Text("Copy Details", color = MyTripsBlue)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Writes the trip list as JSON through SessionManager; if encoding throws, nothing is written and
 * the previous cache stays.
 */
private fun saveTripsCache(context: Context, tripsState: List<TripsApi.TripItem>) {
    val json = runCatching {
        myTripsCacheJson.encodeToString(
            ListSerializer(CachedTripItem.serializer()),
            tripsState.map { it.toCachedTripItem() }
        )
    }.getOrNull() ?: return
    SessionManager.saveCachedTripsJson(context, json)
}

/**
 * Returns an empty list when nothing is stored or the stored JSON fails to decode, so an
 * unreadable cache behaves like no cache.
 */
private fun loadTripsCache(context: Context): List<TripsApi.TripItem> {
    val raw = SessionManager.getCachedTripsJson(context).orEmpty()
    if (raw.isBlank()) return emptyList()

    return runCatching {
        val cached = myTripsCacheJson.decodeFromString(
            ListSerializer(CachedTripItem.serializer()),
            raw
        )
        cached.map { it.toTripItem() }
    }.getOrDefault(emptyList())
}

/**
 * Name maps are stored as lists of tripId/value entries, not as JSON objects.
 */
private fun savePassengerNamesCache(context: Context, passengerNames: Map<String, String>) {
    val entries = passengerNames.entries.map { entry -> CachedTripNameEntry(tripId = entry.key, value = entry.value) }
    val json = runCatching {
        myTripsCacheJson.encodeToString(
            ListSerializer(CachedTripNameEntry.serializer()),
            entries
        )
    }.getOrNull() ?: return
    SessionManager.saveCachedPassengerNamesJson(context, json)
}

private fun saveDriverNamesCache(context: Context, driverNames: Map<String, String>) {
    val entries = driverNames.entries.map { entry -> CachedTripNameEntry(tripId = entry.key, value = entry.value) }
    val json = runCatching {
        myTripsCacheJson.encodeToString(
            ListSerializer(CachedTripNameEntry.serializer()),
            entries
        )
    }.getOrNull() ?: return
    SessionManager.saveCachedDriverNamesJson(context, json)
}

/**
 * Rebuilds the map from the stored entries; for a repeated tripId the later entry wins, and blank
 * or undecodable data gives an empty map.
 */
private fun loadPassengerNamesCache(context: Context): Map<String, String> {
    val raw = SessionManager.getCachedPassengerNamesJson(context).orEmpty()
    if (raw.isBlank()) return emptyMap()

    return runCatching {
        val cached = myTripsCacheJson.decodeFromString(
            ListSerializer(CachedTripNameEntry.serializer()),
            raw
        )
        cached.associate { entry -> entry.tripId to entry.value }
    }.getOrDefault(emptyMap())
}

/**
 * Same decoding rules as loadPassengerNamesCache, applied to driver names.
 */
private fun loadDriverNamesCache(context: Context): Map<String, String> {
    val raw = SessionManager.getCachedDriverNamesJson(context).orEmpty()
    if (raw.isBlank()) return emptyMap()

    return runCatching {
        val cached = myTripsCacheJson.decodeFromString(
            ListSerializer(CachedTripNameEntry.serializer()),
            raw
        )
        cached.associate { entry -> entry.tripId to entry.value }
    }.getOrDefault(emptyMap())
}

/**
 * Fills both name maps from the names already on each trip and skips blank names, so those trips
 * keep their placeholder. One async task per trip runs on Dispatchers.IO, and awaitAll waits for
 * every task before the maps are saved.
 */
private suspend fun loadNamesForTrips(
    passengerNames: SnapshotStateMap<String, String>,
    driverNames: SnapshotStateMap<String, String>,
    context: Context,
    tripsState: List<TripsApi.TripItem>
) {
    coroutineScope {
        tripsState.map { trip ->
            async(Dispatchers.IO) {
                val passengerName = trip.passengerFullName.orEmpty().trim()
                if (passengerName.isNotBlank()) {
                    passengerNames[trip.id] = passengerName
                }
                val driverName = trip.driverFullName.orEmpty().trim()
                if (driverName.isNotBlank()) {
                    driverNames[trip.id] = driverName
                }
            }
        }.awaitAll()
    }
    // The caches are written only after every task has finished, so they hold the complete set of
    // names for this load.
    savePassengerNamesCache(context, passengerNames)
    saveDriverNamesCache(context, driverNames)
}

/**
 * A failed pricing call or a null rate resets the rate to the fallback, so a failed call does not
 * leave an earlier live rate in place.
 */
private suspend fun loadLivePricing(waitingRatePerMinute: MutableState<Double>) {
    val result = TripsApi.getCurrentPricing()
    waitingRatePerMinute.value = result.getOrNull()?.waitingRatePerMin
        ?: FallbackWaitingRatePerMinute
}

/**
 * Reloads the driver's trips into the state objects passed in, writing them in place so the screen
 * redraws. Pricing is fetched before trips, so fares for the new list use the fresh rate.
 */
internal suspend fun loadTrips(
    context: Context,
    tripsState: SnapshotStateList<TripsApi.TripItem>,
    passengerNames: SnapshotStateMap<String, String>,
    driverNames: SnapshotStateMap<String, String>,
    errorMessage: MutableState<String>,
    isLoading: MutableState<Boolean>,
    waitingRatePerMinute: MutableState<Double>,
    showLoading: Boolean = true
) {
    SessionManager.loadSession(context)
    val email = SessionManager.userEmail.trim()
    // With no signed-in email, all shown data is cleared and an error is set; the screen then
    // shows the error card.
    if (email.isBlank()) {
        tripsState.clear()
        passengerNames.clear()
        driverNames.clear()
        errorMessage.value = "No logged-in driver found"
        isLoading.value = false
        return
    }

    // isLoading is raised only when the caller asks for it, while the error text is cleared on
    // every attempt.
    if (showLoading) {
        isLoading.value = true
    }
    errorMessage.value = ""

    loadLivePricing(waitingRatePerMinute)

    // Session values are read again after the pricing call, and both the id and the email are
    // passed to getTripsForDriver.
    SessionManager.loadSession(context)
    val driverId = SessionManager.userId.trim()
    val driverEmail = SessionManager.userEmail.trim()
    val tripsResult = TripsApi.getTripsForDriver(driverId, driverEmail)

    // On success the list is replaced as a whole and cached, and the name maps are cleared and
    // rebuilt from the new trips, so names for trips that are no longer returned are dropped.
    if (tripsResult.isSuccess) {
        val loadedTrips = tripsResult.getOrThrow()
        tripsState.clear()
        tripsState.addAll(loadedTrips)
        saveTripsCache(context, loadedTrips)
        passengerNames.clear()
        driverNames.clear()
        loadNamesForTrips(passengerNames, driverNames, context, loadedTrips)
        isLoading.value = false
    }

    // On failure the current list, which may come from the cache, is kept. The error text is set
    // only when there is nothing to show, with a generic message when the exception has none.
    tripsResult.exceptionOrNull()?.let { ex ->
        if (tripsState.isEmpty()) {
            passengerNames.clear()
            driverNames.clear()
            errorMessage.value = ex.message ?: "Failed to load trips"
        }
        isLoading.value = false
    }
}

/**
 * Label over a bold value, each limited to one line with an ellipsis; used for short figures.
 */
@Composable
private fun MyTripsMetricTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = MyTripsWhite
) {
    Column(
        modifier = modifier.padding(horizontal = 0.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(
            text = label,
            color = MyTripsMuted,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = value,
            color = valueColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Like MyTripsMetricTile but with a smaller value font and up to maxLines lines, for names and
 * routes.
 */
@Composable
private fun MyTripsCompactTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = MyTripsWhite,
    maxLines: Int = 2
) {
    Column(
        modifier = modifier.padding(horizontal = 0.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(
            text = label,
            color = MyTripsMuted,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = value,
            color = valueColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            lineHeight = 12.sp
        )
    }
}

/**
 * Two detail values side by side, given equal widths by weight(1f).
 */
@Composable
internal fun MyTripsPairRow(
    leftLabel: String,
    leftValue: String,
    rightLabel: String,
    rightValue: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        MyTripsDetailValue(
            label = leftLabel,
            value = leftValue,
            modifier = Modifier.weight(1f)
        )
        MyTripsDetailValue(
            label = rightLabel,
            value = rightValue,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * One detail value that spans the full width.
 */
@Composable
internal fun MyTripsSingleRow(
    label: String,
    value: String
) {
    MyTripsDetailValue(
        label = label,
        value = value,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Detail box with a translucent rounded background; the value has no line limit, so long text
 * wraps and the box grows.
 */
@Composable
private fun MyTripsDetailValue(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .background(MyTripsCardDark.copy(alpha = 0.52f), RoundedCornerShape(12.dp))
            .padding(horizontal = 5.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(
            text = label,
            color = MyTripsMuted,
            fontSize = 9.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = value,
            color = MyTripsWhite,
            fontSize = 10.sp,
            lineHeight = 12.sp
        )
    }
}
