/*
 * Checks what MainActivity shows at launch once its version check has read the app_versions row
 * seeded into standIn: the sign-in screen, a forced-update screen that replaces it, or an optional
 * reminder over it. It also checks the fallback when the backend can't be reached, and a one-time
 * wipe of the osmdroid tile cache. JUnit builds a new instance for each test, so every test gets
 * its own started standIn, which is closed after it. The empty compose rule owns no activity, so
 * each test launches one through ActivityScenario.
 */
package com.example.dialatripdriver

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val standIn = BackendStandIn().start()

    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun stopStandIn() = standIn.close()

    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Seeds the single version row that the check reads, for the "driver" app, with an empty
     * update message.
     */
    private fun release(latest: String, minSupported: String) = standIn.insert(
        "app_versions",
        """{"app":"driver","latest_version_name":"$latest","min_supported_version_name":"$minSupported",
           "update_message":"","apk_url":"https://driver-app.example/driver.apk"}"""
    )

    @Test
    fun startsOnTheFirstScreenAfterTheVersionCheck() {
        // The latest version equals the running version name, so neither kind of update screen may
        // show.
        release(latest = VersionInfo.VERSION_NAME, minSupported = "1.0.0")
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("Driver Sign In")
        assertTrue(rule.onAllNodesWithText("Driver App Update", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun requiredReleaseShowsOnlyTheForceUpdateScreen() {
        // The minimum is above the running v1.5.2 that the label reports, so only the forced
        // screen appears.
        release(latest = "1.6.0", minSupported = "1.6.0")
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("Driver App Update Required")
        rule.onNodeWithText("Current: v1.5.2  •  Required: v1.6.0").assertExists()
        rule.onNodeWithText("Driver Sign In").assertDoesNotExist()
    }

    @Test
    fun optionalReleaseShowsTheReminderOverTheAppUntilLater() {
        // The reminder appears only if 1.10.0 ranks above the running version, which a plain
        // string comparison would not give.
        release(latest = "1.10.0", minSupported = "1.5.0")
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("Driver App Update Available")
        rule.onNodeWithText("Driver Sign In").assertExists()
        rule.onNodeWithText("Remind me later").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Driver App Update Available").assertDoesNotExist()
        rule.onNodeWithText("Driver Sign In").assertExists()
    }

    @Test
    fun failedCheckLetsTheAppThrough() {
        // With the backend closed the check fails, and the launch must still reach sign-in.
        standIn.close()
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("Driver Sign In")
    }

    @Test
    fun tileCacheIsWipedOnceForTheRequiredVersion() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val tile = File(context.cacheDir, "osmdroid/tiles/old.tile").apply { parentFile!!.mkdirs(); writeText("x") }
        // Launching and closing at once is enough, because the wipe and its stored marker both
        // happen during start-up.
        ActivityScenario.launch(MainActivity::class.java).close()
        assertFalse(tile.exists())
        assertEquals(
            8,
            context.getSharedPreferences("dialatrip_osm_tile_cache_reset", Context.MODE_PRIVATE)
                .getInt("last_reset_version_code", 0)
        )
        // The tile is written again after the marker is stored, and the second launch must leave
        // it because the stored code already matches.
        tile.writeText("y")
        ActivityScenario.launch(MainActivity::class.java).close()
        assertTrue(tile.exists())
    }
}
