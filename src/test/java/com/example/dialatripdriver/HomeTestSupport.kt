package com.example.dialatripdriver

import android.Manifest
import android.app.Activity
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import org.osmdroid.views.MapView
import org.robolectric.Shadows.shadowOf

/**
 * A compose rule whose effects resume on the main thread, as the app's do on a device (the test
 * default resumes coroutines on whichever thread finished their work). Delays run in real time.
 */
@OptIn(ExperimentalTestApi::class)
fun mainThreadComposeRule() = createEmptyComposeRule(effectContext = object : CoroutineDispatcher() {
    private val main = Handler(Looper.getMainLooper())
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        main.post(block)
    }
})

/** Drives the home screen in tests the way a driver would. */
class HomeTestSupport(private val rule: ComposeTestRule) {
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    fun waitForText(text: String, timeoutMs: Long = 30_000) = rule.waitUntil(timeoutMs) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Ends the activity, and with it the screen's refresh loop. */
    fun close() {
        if (::scenario.isInitialized) scenario.close()
    }

    /** Waits for [condition] while the main looper runs the app's posted work. */
    fun waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) = rule.waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Starts the app with location and notifications allowed and leaves the v1.5 notice. */
    fun openHome(shiftText: String = "Off shift") {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitForText("Later")
        click("Later")
        waitForText(shiftText)
    }

    fun fix(lat: Double, lng: Double) {
        // The app asks for fixes at most every 3 s.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        rule.waitForIdle()
    }

    fun mapView(): MapView {
        var found: MapView? = null
        scenario.onActivity { activity: Activity -> found = findMap(activity.window.decorView) }
        return found!!
    }

    private fun findMap(view: View): MapView? = when (view) {
        is MapView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findMap(view.getChildAt(it)) }
        else -> null
    }
}
