/*
 * Drives the screens behind the home menu (My Trips, License Fee, My Profile, Help & Support) and
 * checks each both on screen and in the rows standIn holds. Each test first makes a signed-in,
 * verified driver through signedInDriver. It then seeds the tables that screen reads and opens
 * home through HomeTestSupport, which grants location and notifications and dismisses the notice
 * before the menu is used. mainThreadComposeRule makes effects resume on the main thread, and home
 * shares that rule for its waits and clicks.
 */
package com.example.dialatripdriver

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
class SideScreensTest {
    private val standIn = BackendStandIn().start()

    @get:Rule
    val rule = mainThreadComposeRule()
    private val home = HomeTestSupport(rule)
    private lateinit var driverId: String

    /**
     * Closes the activity, and with it the screen's refresh loop, before standIn goes down.
     */
    @After
    fun stopStandIn() {
        home.close()
        standIn.close()
    }

    /**
     * single() throws unless the table holds exactly one row; a missing column gives null.
     */
    private fun column(table: String, name: String) = standIn.rows(table).single()[name]?.jsonPrimitive?.content

    /**
     * Signs in first, because openHome waits for the default "Off shift" text that only a
     * signed-in driver's home shows.
     */
    private fun openFromMenu(item: String) {
        driverId = runBlocking { signedInDriver(home.app, standIn, "side.driver@example.com") }
        home.openHome()
        rule.onNodeWithContentDescription("Menu").performClick()
        home.click(item)
    }

    /**
     * Scrolls the labelled field into view first so fields below the fold still take input.
     */
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(value)

    /**
     * The wait matches a substring for up to 30 s, then the click needs an exact text match.
     */
    private fun tapScrolled(text: String) {
        home.waitForText(text)
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    @Test
    fun myTripsListsTheDriversTripsWithTotalsAndKeepsThemWhenAReloadFails() {
        driverId = runBlocking { signedInDriver(home.app, standIn, "side.driver@example.com") }
        standIn.insert("pricing_config", """{"waiting_rate_per_min":2.0,"license_payment_fare":5.0}""")
        standIn.insert("trips", """{"id":"t1","driver_id":"$driverId","status":"completed","estimated_fare":100.0,"pickup_address":"A","dropoff_address":"B","created_at":"2026-12-14T08:00:00Z"}""")
        standIn.insert("trips", """{"id":"t2","driver_id":"$driverId","status":"unpaid","estimated_fare":60.0,"pickup_address":"C","dropoff_address":"D","cancelled_by":"unpaid: Ran off","created_at":"2026-12-15T08:00:00Z"}""")
        // This trip belongs to another driver, so its R 999.00 fare must never be listed.
        standIn.insert("trips", """{"id":"t3","driver_id":"someone-else","status":"completed","estimated_fare":999.0,"created_at":"2026-12-15T09:00:00Z"}""")
        home.openHome()
        rule.onNodeWithContentDescription("Menu").performClick()
        home.click("My Trips")
        home.waitForText("TOTAL EARNED")
        home.waitForText("R 100.00")
        rule.onNodeWithText("R 999.00").assertDoesNotExist()
        // Tapping the unpaid trip's fare expands it and shows the reason stored in cancelled_by.
        home.click("R 60.00")
        home.waitForText("Ran off")

        // With the backend closed the refresh fails, and the list and the open trip must stay
        // exactly as they were, with "Ran off" shown once and not duplicated.
        standIn.close()
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("TOTAL EARNED").assertExists()
        assertEquals(1, rule.onAllNodesWithText("Ran off").fetchSemanticsNodes().size)

        tapScrolled("Share")
        // Share launches a chooser whose wrapped intent carries the trip text in EXTRA_TEXT.
        val chooser = shadowOf(home.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared.contains("Trip ID: t2") && shared.contains("Reason: Ran off"))
        tapScrolled("Collapse")
        // HomeTestSupport.waitFor idles the main looper on each check, so the collapse has time to
        // land.
        home.waitFor { rule.onAllNodesWithText("Ran off").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun licenseFeeShowsTheSummaryAndStoresANoticeAndAPlanChange() {
        driverId = runBlocking { signedInDriver(home.app, standIn, "side.driver@example.com") }
        standIn.insert("platform_payment_config", """{"payshap_number":"0820001111"}""")
        // The due amount matches 9 trips at 5.0 each (9 × 5.0 = 45.0), and can_change_plan lets
        // the plan menu open.
        standIn.insert(
            "driver_license_summaries",
            """{"driver_id":"$driverId","amount_due":45.0,"rate_per_trip":5.0,"trip_count":9,"license_plan":"weekly","can_change_plan":true,"first_month_weekly_only":false}"""
        )
        home.openHome()
        rule.onNodeWithContentDescription("Menu").performClick()
        home.click("License Fee")
        home.waitForText("R 45.00")
        home.waitForText("0820001111")
        tapScrolled("Submit Payment Notice")
        home.waitFor { standIn.rows("driver_license_payments").isNotEmpty() }
        assertEquals("45.0", column("driver_license_payments", "amount"))
        // The payment reference is "DRIVER-" plus the first 8 characters of the driver's id,
        // upper-cased.
        assertEquals("DRIVER-${driverId.take(8).uppercase()}", column("driver_license_payments", "reference"))

        // The plan opens once the reload after the notice has finished.
        home.waitFor {
            // runCatching ignores a tap that finds no node while the reload is still running, so
            // the loop keeps tapping until the menu shows its option.
            runCatching { rule.onNodeWithText("Weekly ▼").performScrollTo().performClick() }
            rule.onAllNodesWithText("Request Monthly").fetchSemanticsNodes().isNotEmpty()
        }
        rule.waitForIdle()
        home.click("Request Monthly")
        home.waitFor { standIn.rows("driver_license_plan_requests").isNotEmpty() }
        assertEquals("monthly", column("driver_license_plan_requests", "requested_plan"))
    }

    @Test
    fun profileSavesTheContactAfterConfirmingAndAMatchingPin() {
        // The profile name shown comes from the driver_profiles row that signedInDriver inserted.
        openFromMenu("My Profile")
        home.waitForText("Thandi Mokoena")
        tapScrolled("Edit Emergency Contact")
        tapScrolled("Save")
        // An empty number must stop the save with this message before any dialog appears.
        home.waitForText("Enter an emergency contact number")
        type("Emergency contact number", "0831112222")
        tapScrolled("Save")
        home.waitForText("Save emergency contact?")
        // Index 1 picks the second "Save" node, the dialog's button, rather than the form's own.
        rule.onAllNodesWithText("Save")[1].performClick()
        home.waitFor { standIn.rows("emergency_contacts").isNotEmpty() }
        assertEquals("0831112222", column("emergency_contacts", "phone"))

        tapScrolled("Set PIN")
        type("New PIN", "1234")
        type("Confirm new PIN", "4321")
        tapScrolled("Save PIN")
        home.waitForText("PINs do not match")
        // A mismatch must store nothing, so the PIN status read straight through SafetyApi still
        // has no cancel PIN.
        assertEquals(false, runBlocking { SafetyApi.getEmergencySafetyPinStatus("driver").getOrThrow().hasCancelPin })
        // The field is cleared first, since text input adds to what is already there.
        rule.onNodeWithText("Confirm new PIN").performScrollTo().performTextClearance()
        type("Confirm new PIN", "1234")
        tapScrolled("Save PIN")
        home.waitForText("Emergency Cancel PIN saved")
        assertTrue(runBlocking { SafetyApi.getEmergencySafetyPinStatus("driver").getOrThrow().hasCancelPin })
    }

    @Test
    fun helpAndSupportOpensWhatsApp() {
        standIn.insert("platform_payment_config", """{"payshap_number":"0820001111","support_whatsapp_number":"27820009999"}""")
        openFromMenu("Help & Support")
        home.waitForText("Service Availability")
        // The button shows only once the support number has loaded from platform_payment_config,
        // so this waits for it.
        home.waitFor { rule.onAllNodesWithText("WhatsApp Support").fetchSemanticsNodes().isNotEmpty() }
        tapScrolled("WhatsApp Support")
        // The link is wa.me followed by the configured number exactly as stored.
        assertEquals("https://wa.me/27820009999", shadowOf(home.app).nextStartedActivity.dataString)
    }
}
