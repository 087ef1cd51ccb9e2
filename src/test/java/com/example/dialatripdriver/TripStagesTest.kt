package com.example.dialatripdriver

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class TripStagesTest {
    private val standIn = BackendStandIn().start()

    @get:Rule
    val rule = mainThreadComposeRule()
    private val home = HomeTestSupport(rule)
    private lateinit var driverId: String

    @After
    fun stopStandIn() {
        home.close()
        standIn.close()
    }

    private fun trip(column: String) = standIn.rows("trips").first { it["id"]?.jsonPrimitive?.content == "trip-1" }[column]?.jsonPrimitive?.content

    private fun waitingActions() = standIn.rows("trip_waiting_events").map { it.getValue("action").jsonPrimitive.content }

    /** A driver on shift, with one request created as the passenger's app would. */
    private fun onShiftWithRequest(pitStop: Boolean = false, returnTrip: Boolean = false) {
        driverId = runBlocking { signedInDriver(home.app, standIn, "stages.driver@example.com", ""","is_available":true""") }
        standIn.insert(
            "trips",
            """{"id":"trip-1","status":"requested","pickup_address":"Main Rd 1","dropoff_address":"Station",
               "pickup_lat":-6.16,"pickup_lng":35.75,"dropoff_lat":-6.18,"dropoff_lng":35.77,"estimated_fare":85.0,
               "passenger_full_name":"Amina Juma","passenger_phone":"0711000000","has_pit_stop":$pitStop,
               "pit_stop_address":"Shop","is_return_trip":$returnTrip,"created_at":"2026-12-16T08:00:00Z"}"""
        )
        home.openHome("On shift")
    }

    /** Sends the offer and, as the passenger's app would, picks it; the refresh makes it the active trip. */
    private fun acceptedAndStarted() {
        home.waitForText("Send Offer")
        home.click("Send Offer")
        home.waitForText("Offer sent")
        assertEquals(driverId, standIn.rows("trip_offers").single()["driver_id"]?.jsonPrimitive?.content)
        standIn.update("trips", "id=eq.trip-1", """{"status":"accepted","driver_id":"$driverId","driver_email":"stages.driver@example.com"}""")
        home.waitForText("Start Trip", 30_000)
        home.click("Start Trip")
        home.waitFor { trip("status") == "in_transit" }
    }

    /** Taps a stage button, opening the trip card when a refresh has folded it away. */
    private fun tap(text: String) {
        home.waitFor {
            val shown = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
            if (!shown && rule.onAllNodesWithText("Trip").fetchSemanticsNodes().isNotEmpty()) home.click("Trip")
            shown
        }
        home.click(text)
    }

    private fun showTrip() {
        home.waitForText("Navigate")
        if (rule.onAllNodesWithText("Hide").fetchSemanticsNodes().isEmpty()) home.click("Trip")
    }

    @Test
    fun tripRunsThroughPitStopReturnAndPaidWithARating() {
        onShiftWithRequest(pitStop = true, returnTrip = true)
        acceptedAndStarted()
        showTrip()
        tap("Start Waiting")
        showTrip()
        home.waitForText("Waiting time running")
        tap("Continue Trip")
        home.waitFor { trip("pit_stop_waiting_minutes") != null }
        assertEquals(listOf("start_pit_stop", "end_pit_stop"), waitingActions())
        showTrip()
        tap("Start Waiting")
        showTrip()
        home.waitForText("Waiting time running")
        tap("Continue Trip")
        home.waitFor { trip("return_started_at") != null }
        assertEquals(listOf("start_pit_stop", "end_pit_stop", "start_destination", "end_destination"), waitingActions())
        showTrip()
        tap("PAID")
        home.waitFor { trip("status") == "completed" }
        home.waitForText("Rate your passenger")
        home.click("Good")
        home.waitFor { standIn.rows("trip_ratings").isNotEmpty() }
        assertEquals("1", standIn.rows("trip_ratings").single()["rating"]?.jsonPrimitive?.content)
    }

    @Test
    fun aRatingLeftForLaterIsAskedAgainOnTheNextLaunch() {
        onShiftWithRequest()
        acceptedAndStarted()
        showTrip()
        tap("PAID")
        home.waitForText("Rate your passenger")
        home.close()
        home.scenario = ActivityScenario.launch(MainActivity::class.java)
        home.waitForText("Rate your passenger")
        home.click("Good")
        home.waitFor { standIn.rows("trip_ratings").isNotEmpty() }
        assertEquals("trip-1", standIn.rows("trip_ratings").single()["trip_id"]?.jsonPrimitive?.content)
    }

    @Test
    fun continueWithoutWaitingStoresTheStopAtOnce() {
        onShiftWithRequest(pitStop = true)
        acceptedAndStarted()
        showTrip()
        tap("Continue Trip")
        home.waitFor { trip("pit_stop_waiting_minutes") != null }
        assertEquals(listOf("start_pit_stop", "end_pit_stop"), waitingActions())
        assertEquals("0.0", trip("pit_stop_waiting_minutes"))
    }

    @Test
    fun unpaidWithOtherStoresTheTypedReason() {
        onShiftWithRequest()
        acceptedAndStarted()
        showTrip()
        tap("UNPAID")
        home.click("Other")
        rule.onNodeWithText("What happened?").performTextInput("Ran off at the station")
        home.click("Mark UNPAID")
        home.waitFor { trip("status") == "unpaid" }
        assertEquals("unpaid: Ran off at the station", trip("cancelled_by"))
    }

    @Test
    fun endingEarlyStoresTheDriversReason() {
        onShiftWithRequest()
        acceptedAndStarted()
        showTrip()
        tap("End Trip")
        home.click("Passenger no-show")
        rule.onAllNodesWithText("End Trip")[1].performClick()
        home.waitFor { trip("status") == "cancelled" }
        assertEquals("driver: Passenger no-show", trip("cancelled_by"))
    }

    @Test
    fun aFailingUpdateShowsItsMessageAndKeepsTheStage() {
        onShiftWithRequest()
        home.waitForText("Send Offer")
        home.click("Send Offer")
        home.waitForText("Offer sent")
        standIn.update("trips", "id=eq.trip-1", """{"status":"accepted","driver_id":"$driverId"}""")
        home.waitForText("Start Trip", 30_000)
        standIn.close()
        home.click("Start Trip")
        home.waitForText("Connection refused")
        rule.onNodeWithText("Start Trip").assertExists()
    }
}
