/*
 * Walks a new driver through registration from the sign-in screen: an intro step, the account
 * form, the vehicle form, six camera captures and the submission. It then checks the stored
 * profile row and the object keys in two storage buckets. Other tests check that an empty required
 * field keeps the form open, and that a wrong password leaves the driver on sign-in while the
 * right one reaches home. The camera permission is granted before each test, and the activity is
 * closed before standIn stops after it.
 */
package com.example.dialatripdriver

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignUpAndSignInTest {
    private val standIn = BackendStandIn().start()

    @get:Rule
    val rule = mainThreadComposeRule()

    @Before
    fun grantCamera() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * Nullable so the teardown closes only an activity that a test actually launched.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun stopStandIn() {
        scenario?.close()
        standIn.close()
    }

    private fun waitForText(text: String, timeoutMs: Long = 10_000) = rule.waitUntil(timeoutMs) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun type(label: String, value: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(value)

    /**
     * scroll is false for controls that tests tap without scrolling, such as the sign-in button
     * and the link to create an account.
     */
    private fun click(text: String, scroll: Boolean = true) =
        rule.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()

    /**
     * The index counts toggleable nodes such as checkboxes in the order the screen currently holds
     * them, so the same index means a different box on another step.
     */
    private fun tick(index: Int) = rule.onAllNodes(isToggleable())[index].performScrollTo().performClick()

    /**
     * Leaves the test on the empty account form, having ticked the intro step's first box.
     */
    private fun openAccountStep() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitForText("Driver Sign In")
        click("New driver? Create an account", scroll = false)
        tick(0)
        click("Continue")
        waitForText("Create Driver Account")
    }

    @Test
    fun newDriverRegistersThroughEveryStepAndEndsOnLogin() {
        openAccountStep()
        // Names and registration are typed in lower case and the email in mixed case; the profile
        // check below expects the stored full name capitalised.
        type("First Name", "thandi")
        type("Surname", "mokoena")
        type("Email", "Thandi@Example.com")
        type("Phone Number", "0820000000")
        type("PayShap Number", "0820000000")
        type("ID Number", "9001015009087")
        type("Password", "secret123")
        // This step's two boxes must both be ticked before Continue moves on.
        tick(0)
        tick(1)
        click("Continue")
        waitForText("Vehicle Information")
        type("Vehicle Make", "toyota")
        type("Vehicle Model", "corolla")
        type("Registration Number", "ca 123")
        click("Continue to Camera ID Capture")
        // Each capture screen is met in this order and is identified by its title.
        for (title in listOf(
            "Capture SA ID Card", "Capture Driver's License", "Capture License Disc",
            "Capture Operating License", "Capture Vehicle Photo", "Capture Driver Profile Photo"
        )) {
            waitForText(title)
            rule.waitUntil(30_000) {
                // The shutter only works once CameraX has started; a tap during the change of
                // screen finds no button. A started capture swaps the shutter for a spinner, so
                // no second tap lands on the next screen.
                runCatching { rule.onNodeWithContentDescription("Capture").performClick() }
                // Either condition ends the wait; the next pass's waitForText then holds until the
                // following screen's title shows.
                rule.onAllNodes(hasText(title)).fetchSemanticsNodes().isEmpty() ||
                    rule.onAllNodesWithContentDescription("Capture").fetchSemanticsNodes().isEmpty()
            }
        }
        waitForText("Submit for Verification")
        click("Submit for Verification")
        waitForText("Verification Submitted", 30_000)
        click("Back to Login", scroll = false)
        waitForText("Driver Sign In")

        // Exactly one profile row must exist, and its id names every stored object below.
        val profile = standIn.rows("driver_profiles").single()
        val userId = profile.getValue("id").jsonPrimitive.content
        assertEquals("Thandi Mokoena", profile.getValue("full_name").jsonPrimitive.content)
        assertEquals("pending", profile.getValue("background_check_status").jsonPrimitive.content)
        assertEquals("id/${userId}_id.jpg", profile.getValue("id_photo_storage_key").jsonPrimitive.content)
        // The four documents go to driver-verification and the profile and vehicle photos go to
        // driver-public; keys are sorted, so upload order does not matter.
        assertEquals(
            listOf("driver_license", "id", "license_disc", "operating_license").map { "$it/${userId}_$it.jpg" },
            standIn.objects("driver-verification").keys.sorted()
        )
        assertEquals(
            listOf("profile", "vehicle").map { "$it/${userId}_$it.jpg" },
            standIn.objects("driver-public").keys.sorted()
        )
    }

    @Test
    fun anEmptyFieldShowsItsMessageAndStays() {
        openAccountStep()
        // Only the surname is filled in, so the first empty field, First Name, reports its
        // message.
        type("Surname", "mokoena")
        click("Continue")
        waitForText("Enter first name")
        rule.onNodeWithText("Create Driver Account").assertExists()
    }

    @Test
    fun signInOpensHomeAndAWrongPasswordStays() {
        // Only an auth account is created here, with no driver_profiles row and no saved session,
        // so the app starts at sign-in.
        runBlocking { AuthApi.register("driver@example.com", "secret123").getOrThrow() }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitForText("Driver Sign In")
        rule.onNodeWithText("Email").performTextInput("driver@example.com")
        rule.onNodeWithText("Password").performTextInput("wrong-pass")
        click("Sign In", scroll = false)
        waitForText("Invalid login credentials")
        rule.onNodeWithText("Driver Sign In").assertExists()

        // The wrong password is cleared first, since text input adds to what the field already
        // holds.
        rule.onNodeWithText("Password").performTextClearance()
        rule.onNodeWithText("Password").performTextInput("secret123")
        click("Sign In", scroll = false)
        waitForText("Off shift")
        // A successful sign-in leaves the signed-in email readable from SessionManager.
        assertEquals("driver@example.com", SessionManager.userEmail)
    }
}
