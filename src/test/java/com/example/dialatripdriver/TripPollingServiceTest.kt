/*
 * Runs TripPollingService through Robolectric's ServiceController and checks three outputs:
 * request notifications, location pushes into driver_profiles.current_lat, and its reaction to the
 * stop and clear actions. Whether the service acts depends on the saved session and on the
 * "driver_mode_active" flag in the "driver_mode_state" preferences, both set before the service is
 * created. The service polls on the real clock, so tests sleep in real time and idle the main
 * looper by hand to run what it posted. Each test gets a fresh standIn; the service is destroyed
 * before standIn closes.
 */
package com.example.dialatripdriver

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.dialatripdriver.notifications.TripPollingService
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class TripPollingServiceTest {
    private val standIn = BackendStandIn().start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var service: ServiceController<TripPollingService>

    @After
    fun stop() {
        // Destroys the service only if the test actually built one.
        if (::service.isInitialized) service.destroy()
        standIn.close()
    }

    /**
     * Keeps only notifications whose title contains "request"; all others are ignored.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.extras.getString("android.title")?.contains("request") == true }

    /**
     * Checks first and then idles the main looper every 100 ms; once timeoutMs of wall time
     * passes, check throws with this message.
     */
    private fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    /** A signed-in driver whose saved driver mode is [onShift], and the service started as the shift toggle starts it. */
    private fun startService(onShift: Boolean, signedIn: Boolean = true) {
        if (signedIn) runBlocking { signedInDriver(app, standIn, "poll.driver@example.com") }
        // commit() writes synchronously, so the flag is in place before the service reads it on
        // create.
        app.getSharedPreferences("driver_mode_state", Context.MODE_PRIVATE).edit().putBoolean("driver_mode_active", onShift).commit()
        // startCommand(0, 1) delivers the default intent, which has no action, as start id 1.
        service = Robolectric.buildService(TripPollingService::class.java).create().startCommand(0, 1)
    }

    /**
     * Requests carry no driver_id, so each is an open request that any driver may see.
     */
    private fun request(id: String, pickup: String, createdAt: String = "2026-12-16T08:00:00Z") = standIn.insert(
        "trips",
        """{"id":"$id","status":"requested","pickup_address":"$pickup","dropoff_address":"Station","created_at":"$createdAt"}"""
    )

    @Test
    fun onShiftInTheBackgroundARequestIsNotifiedOnceAndClearedWhenGone() {
        // The app's only process is reported as cached, so the service treats the app as being in
        // the background, where requests are notified.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
            listOf(ActivityManager.RunningAppProcessInfo().apply {
                processName = app.packageName
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
            })
        )
        request("r1", "Main Rd 1")
        startService(onShift = true)
        waitFor { notifications().isNotEmpty() }
        val shown = notifications().single()
        assertEquals("New trip request", shown.extras.getString("android.title"))
        assertTrue(shown.extras.getCharSequence("android.text").toString().contains("Main Rd 1"))

        // The next pass, 8 s later, finds the same request.
        Thread.sleep(9_000)
        shadowOf(Looper.getMainLooper()).idle()
        // An unchanged `when` shows the second pass did not post the notification again.
        assertEquals(shown.`when`, notifications().single().`when`)

        // A newer request becomes the first one shown; the post replaces the last one.
        request("r2", "Long St 9", createdAt = "2026-12-16T09:00:00Z")
        // With two open requests the title gives their count, and the newer one, r2, is the one
        // whose pickup is shown.
        waitFor { notifications().any { it.extras.getString("android.title") == "2 open trip requests" } }
        assertTrue(notifications().single().extras.getCharSequence("android.text").toString().contains("Long St 9"))
        // Once r1 is taken by another driver, only r2 is open, so the title goes back to the
        // single form.
        standIn.update("trips", "id=eq.r1", """{"status":"accepted","driver_id":"someone-else"}""")
        waitFor { notifications().all { it.extras.getString("android.title") == "New trip request" } }
        assertTrue(notifications().single().extras.getCharSequence("android.text").toString().contains("Long St 9"))

        // Once no request is open, the notification must be removed entirely.
        standIn.update("trips", "status=eq.requested", """{"status":"cancelled"}""")
        waitFor { notifications().isEmpty() }
    }

    @Test
    fun offShiftOrSignedOutNothingIsPushedOrNotified() {
        // The location permission is granted, so an empty current_lat shows that no push was sent
        // while off shift.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        request("r1", "Main Rd 1")
        startService(onShift = false)
        Thread.sleep(2_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications().isEmpty())
        assertNull(standIn.rows("driver_profiles").single()["current_lat"])
        // The first service is destroyed before a second one is built into the same field, so the
        // teardown only ever destroys the latest one.
        service.destroy()

        // The session is cleared while the saved driver mode stays on shift, so the only thing
        // missing is a signed-in driver.
        SessionManager.clearSession(app)
        app.getSharedPreferences("driver_mode_state", Context.MODE_PRIVATE).edit().putBoolean("driver_mode_active", true).commit()
        service = Robolectric.buildService(TripPollingService::class.java).create().startCommand(0, 1)
        Thread.sleep(2_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun aFixIsPushedButOneTwoMetresAwayWithinThreeSecondsIsNot() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        startService(onShift = true)
        // Longitude stays fixed at 35.75, so each fix changes the latitude only.
        fun fix(lat: Double) = shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = 35.75
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
        val profile = { standIn.rows("driver_profiles").single()["current_lat"]?.jsonPrimitive?.content }
        // The fix is sent again on every pass, so one sent before the service is listening is
        // followed by others until a push reaches the row.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); fix(-6.16); profile() != null }
        assertEquals("-6.16", profile())
        // Moving the looper clock 4 s ahead lets the listener accept a further fix.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4))
        // The new latitude is 0.000018° away, about 0.000018 × 111 km ≈ 2 m, and the stored value
        // must stay -6.16.
        fix(-6.160018)
        // Allows 1.5 s of real time in which any push would land.
        Thread.sleep(1_500)
        assertEquals("-6.16", profile())
    }

    @Test
    fun theStopActionStopsTheServiceAndAClearAloneDoesNotKeepItRunning() {
        val clear = Intent(app, TripPollingService::class.java).setAction(TripPollingService.ACTION_CLEAR_REQUEST_NOTIFICATION)
        startService(onShift = true)
        // A clear sent as start id 2 while the service is on shift must not stop it.
        service.withIntent(clear).startCommand(0, 2)
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        // The stop action, sent as start id 3, makes the service call stopSelf.
        service.withIntent(Intent(app, TripPollingService::class.java).setAction(TripPollingService.ACTION_STOP_SERVICE)).startCommand(0, 3)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()

        // A clear request sent while the service is not running creates it, and it stops again.
        service = Robolectric.buildService(TripPollingService::class.java, clear).create().startCommand(0, 1)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
