/*
 * Drives the home screen through the Compose test rule and HomeTestSupport, with a signed-in
 * driver whose profile lives in BackendStandIn. The tests cover the map's follow camera and menu,
 * going on and off shift with the polling service, the lock panels for restricted accounts, and
 * logout. Results are checked in backend rows, SharedPreferences, and the services and activities
 * that Robolectric records as started.
 */
package com.example.dialatripdriver

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.dialatripdriver.notifications.TripPollingService
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class DriverHomeScreenTest {
    private val standIn = BackendStandIn().start()

    @get:Rule
    val rule = mainThreadComposeRule()
    private val home = HomeTestSupport(rule)

    /**
     * The screen support is closed before the backend it talks to.
     */
    @After
    fun stopStandIn() {
        home.close()
        standIn.close()
    }

    /**
     * single() makes the check fail if more than one profile row exists.
     */
    private fun driverColumn(name: String) = standIn.rows("driver_profiles").single()[name]?.jsonPrimitive?.content

    @Test
    fun mapFollowsTheDriverUntilAPanAndTheMenuOpens() {
        runBlocking { signedInDriver(home.app, standIn, "map.driver@example.com") }
        home.openHome()
        home.fix(-6.20, 35.80)
        val map = home.mapView()
        // Exactly one marker is expected, and both it and the map centre move to the first fix.
        val marker = map.overlays.filterIsInstance<Marker>().single()
        assertEquals(-6.20, marker.position.latitude, 1e-6)
        assertEquals(-6.20, map.mapCenter.latitude, 1e-4)

        val now = SystemClock.uptimeMillis()
        // A down followed by a move 40 by 60 pixels away counts as a pan. After it the marker
        // still tracks the next fix, but the centre stays more than 0.01 degrees away, so
        // following has stopped.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 140f, 160f, 0))
        home.fix(-6.30, 35.90)
        assertEquals(-6.30, marker.position.latitude, 1e-6)
        assertTrue(Math.abs(map.mapCenter.latitude - -6.30) > 0.01)

        rule.onNodeWithContentDescription("Menu").performClick()
        // The menu lists every destination plus the version label.
        for (item in listOf("My Trips", "My Profile", "License Fee", "My Contracts", "Help & Support", "Logout", "v1.5.2")) {
            rule.onNodeWithText(item).assertExists()
        }
    }

    @Test
    fun goingOnShiftSetsAvailabilityAndStartsPollingAndOffStopsIt() {
        runBlocking { signedInDriver(home.app, standIn, "shift.driver@example.com") }
        home.openHome()
        // Each shift change needs a confirmation before is_available, the driver_mode_active flag
        // and the started service are checked.
        home.click("Go Online")
        home.click("Confirm")
        home.waitForText("On shift")
        assertEquals("true", driverColumn("is_available"))
        val modePrefs = home.app.getSharedPreferences("driver_mode_state", Context.MODE_PRIVATE)
        assertTrue(modePrefs.getBoolean("driver_mode_active", false))
        assertEquals(TripPollingService::class.java.name, shadowOf(home.app).nextStartedService.component?.className)

        home.click("Go Offline")
        home.click("Confirm")
        home.waitForText("Off shift")
        assertEquals("false", driverColumn("is_available"))
        assertTrue(!modePrefs.getBoolean("driver_mode_active", true))
        // Going off shift starts the same service with its stop action.
        assertEquals(TripPollingService.ACTION_STOP_SERVICE, shadowOf(home.app).nextStartedService.action)
    }

    @Test
    fun restrictedDriversSeeTheLockPanel() {
        runBlocking {
            // The extra text begins with a comma and is spliced into the seeded profile JSON.
            signedInDriver(home.app, standIn, "suspended.driver@example.com", ""","account_status":"suspended","lock_message":"Suspended pending review"""")
        }
        home.openHome()
        home.waitForText("Account Suspended")
        rule.onNodeWithText("Suspended pending review").assertExists()
        // The first activity is closed before a second driver signs in and a fresh activity is
        // launched.
        home.scenario.close()

        // The trial profile row is seeded first, then the account is registered and its session
        // saved by hand.
        standIn.insert("driver_profiles", """{"id":"x","email":"trial.driver@example.com","account_status":"trial","trial_ends_at":"2026-01-01T00:00:00Z"}""")
        runBlocking {
            AuthApi.register("trial.driver@example.com", "secret123")
            val login = AuthApi.login("trial.driver@example.com", "secret123").getOrThrow()
            SessionManager.saveLoginSession(home.app, login.accessToken!!, login.refreshToken!!, login.user!!.id!!, "trial.driver@example.com")
        }
        home.scenario = androidx.test.core.app.ActivityScenario.launch(MainActivity::class.java)
        home.waitForText("Trial Ended")
        home.waitForText("not active")
    }

    @Test
    fun logoutClearsTheSessionAndOpensLogin() {
        runBlocking { signedInDriver(home.app, standIn, "logout.driver@example.com") }
        home.openHome()
        rule.onNodeWithContentDescription("Menu").performClick()
        home.click("Logout")
        home.waitForText("Driver Sign In")
        // Logout clears the in-memory id, and reloading from storage shows the refresh token was
        // cleared too.
        assertEquals("", SessionManager.userId)
        SessionManager.loadSession(home.app)
        assertEquals("", SessionManager.refreshToken)
    }
}
