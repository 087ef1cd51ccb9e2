/*
 * Checks the in-trip SOS and report flows on the home screen. A helper signs a driver in,
 * optionally saves an emergency contact and a cancel PIN, seeds an accepted trip and opens home.
 * The tests then tap through the dialogs and assert on BackendStandIn rows, the dialog texts and
 * the activity that Robolectric records as started. Backend writes are awaited with waitFor before
 * their rows are read.
 */
package com.example.dialatripdriver

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class EmergencyAndReportTest {
    private val standIn = BackendStandIn().start()

    @get:Rule
    val rule = mainThreadComposeRule()
    private val home = HomeTestSupport(rule)

    @After
    fun stopStandIn() {
        home.close()
        standIn.close()
    }

    /**
     * single() fails the check unless the table holds exactly one row.
     */
    private fun column(table: String, name: String) = standIn.rows(table).single()[name]?.jsonPrimitive?.content

    /** A driver on an accepted trip, with or without an emergency contact and a cancel PIN. */
    private fun onTrip(contact: Boolean = true, pin: String? = null) {
        val driverId = runBlocking {
            // The trailing fields mark the driver available and give a vehicle make.
            val id = signedInDriver(home.app, standIn, "safe.driver@example.com", ""","is_available":true,"vehicle_make":"Toyota"""")
            if (contact) EmergencyContactApi.saveEmergencyContact("0831111111").getOrThrow()
            if (pin != null) SafetyApi.saveEmergencySafetyPin("driver", pin, null).getOrThrow()
            id
        }
        // SOS events and reports are expected to attach to this accepted trip assigned to the
        // driver.
        standIn.insert(
            "trips",
            """{"id":"trip-7","status":"accepted","driver_id":"$driverId","pickup_address":"Main Rd 1","dropoff_address":"Station",
               "passenger_full_name":"Amina Juma","created_at":"2026-12-16T08:00:00Z"}"""
        )
        home.openHome("SOS")
        home.click("Hide")
    }

    /** An action's answer shown inside the open dialog, not behind it. */
    private fun waitForInDialog(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
    }

    private fun activate() {
        home.click("SOS")
        home.click("Activate")
    }

    @Test
    fun activatingStoresTheTripsEventAndOpensWhatsAppWithTheLink() {
        onTrip()
        activate()
        // The event row appears asynchronously, so the test waits before reading it.
        home.waitFor { standIn.rows("emergency_events").isNotEmpty() }
        assertEquals("trip-7", column("emergency_events", "trip_id"))
        home.waitForText("Emergency active")
        val token = column("emergency_events", "token")!!
        // The started activity's URI targets the contact's number and carries the event token in
        // its text.
        val whatsApp = shadowOf(home.app).nextStartedActivity
        assertTrue(whatsApp.dataString!!.startsWith("https://wa.me/0831111111?text="))
        assertTrue(whatsApp.dataString!!.contains(token))
    }

    @Test
    fun withoutAContactTheMissingContactDialogOpensAndNothingIsStored() {
        onTrip(contact = false)
        activate()
        // Without a contact a prompt opens and no event is stored.
        home.waitForText("Add an emergency contact")
        assertTrue(standIn.rows("emergency_events").isEmpty())
    }

    @Test
    fun cancelNeedsTheRightPinAndAReason() {
        onTrip(pin = "2468")
        activate()
        home.waitForText("Emergency active")
        home.click("Emergency active")
        home.waitForText("Cancel emergency tracking")
        // A wrong PIN with a chosen reason shows "Incorrect PIN" inside the dialog and leaves the
        // event active.
        rule.onNodeWithText("Emergency Cancel PIN").performTextInput("1111")
        home.click("Cancel Emergency")
        home.click("False alarm")
        waitForInDialog("Incorrect PIN")
        assertEquals("active", column("emergency_events", "status"))

        // The dialog stays open after a refused PIN.
        rule.onNodeWithText("Emergency Cancel PIN").performTextClearance()
        rule.onNodeWithText("Emergency Cancel PIN").performTextInput("2468")
        home.click("Cancel Emergency")
        home.click("False alarm")
        // The right PIN cancels the event and stores the chosen reason.
        home.waitFor { column("emergency_events", "status") == "cancelled" }
        assertEquals("False alarm", column("emergency_events", "cancel_reason"))
    }

    @Test
    fun withNoPinSetThePinRequiredDialogOpensAndTrackingStays() {
        onTrip()
        activate()
        home.waitForText("Emergency active")
        home.click("Emergency active")
        // With no PIN set, tapping the active banner asks for one, and the event stays active.
        home.waitForText("Emergency Cancel PIN required")
        assertEquals("active", column("emergency_events", "status"))
    }

    @Test
    fun aReportIsStoredWithItsTripAndAnEmptyOneIsRefused() {
        onTrip()
        home.click("Report")
        home.click("Submit")
        // An empty report shows the error and stores nothing; once text is entered, the stored row
        // carries the trip id and the description.
        waitForInDialog("Please enter a description")
        assertTrue(standIn.rows("safety_reports").isEmpty())
        rule.onNodeWithText("What happened?").performTextInput("Passenger was abusive")
        home.click("Submit")
        home.waitFor { standIn.rows("safety_reports").isNotEmpty() }
        assertEquals("trip-7", column("safety_reports", "trip_id"))
        assertEquals("Passenger was abusive", column("safety_reports", "description"))
    }
}
