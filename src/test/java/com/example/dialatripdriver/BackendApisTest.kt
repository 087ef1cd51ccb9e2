/*
 * Exercises the app's backend clients under Robolectric against a BackendStandIn started for each
 * test, checking both the return values and the rows and stored objects the calls leave behind.
 * Most tests first sign a driver up and in through signUpAndSignIn so that SessionManager holds a
 * token. They then seed tables with insert and read them back with rows or objects. The tests
 * cover auth, verification uploads and profiles, trips, availability, emergency events and PINs,
 * emergency contacts, routing and licence fees.
 */
package com.example.dialatripdriver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.dialatripdriver.sceens.DriverAvailabilityApi
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStandIn

/**
 * NATIVE graphics mode gives real bitmap encoding, which the upload test needs to write the PNG it
 * sends.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackendApisTest {
    /**
     * Started in a field initialiser; JUnit builds a new instance per test, so each test sees
     * empty tables.
     */
    private val standIn = BackendStandIn().start()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Closed after every test so that the next instance can start its own.
     */
    @After
    fun stopStandIn() = standIn.close()

    /**
     * Reads one field of the row at index as text; a missing field gives null.
     */
    private fun column(table: String, index: Int, name: String) = standIn.rows(table)[index][name]?.jsonPrimitive?.content

    @Test
    fun authRegistersSignsInAndRefusesAWrongPassword() = runBlocking {
        assertTrue(AuthApi.register("driver@example.com", "secret123").isSuccess)
        // Registering the same email twice fails with the backend's message.
        assertEquals("User already registered", AuthApi.register("driver@example.com", "secret123").exceptionOrNull()?.message)
        val login = AuthApi.login("driver@example.com", "secret123").getOrThrow()
        assertEquals("driver@example.com", login.user?.email)
        assertTrue(!login.accessToken.isNullOrBlank() && !login.refreshToken.isNullOrBlank())
        // A wrong password fails with that message instead of returning a session.
        assertEquals("Invalid login credentials", AuthApi.login("driver@example.com", "wrong-pass").exceptionOrNull()?.message)
    }

    @Test
    fun driverVerificationUploadsCompressedPhotosAndSavesTheProfile() = runBlocking {
        val userId = signUpAndSignIn(context, "new.driver@example.com")
        val photo = File(context.cacheDir, "id.png")
        photo.outputStream().use {
            // The source is a 2400 by 1200 PNG, yet the stored object must begin with the JPEG
            // start-of-image bytes, so the upload re-encodes the image.
            Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val key = DriverVerificationApi.uploadImage(context, Uri.fromFile(photo), "id", userId, SessionManager.accessToken).getOrThrow()
        // Keys follow "<kind>/<userId>_<kind>.jpg", so user abc's ID photo is stored as
        // "id/abc_id.jpg".
        assertEquals("id/${userId}_id.jpg", key)
        val stored = standIn.objects("driver-verification").getValue(key)
        assertEquals(0xFF.toByte(), stored[0])
        assertEquals(0xD8.toByte(), stored[1])

        DriverVerificationApi.upsertDriverProfile(
            DriverProfile(id = userId, email = "new.driver@example.com", fullName = "Thandi Mokoena", idPhotoStorageKey = key),
            SessionManager.accessToken
        ).getOrThrow()
        val profile = DriverVerificationApi.getDriverProfile("new.driver@example.com", SessionManager.accessToken).getOrThrow()
        assertEquals("Thandi Mokoena", profile?.fullName)
        // A new profile's background check reads "pending" even though the client never set it.
        assertEquals("pending", profile?.backgroundCheckStatus)
        // An unknown email is a successful lookup that returns null, not a failure.
        assertNull(DriverVerificationApi.getDriverProfile("nobody@example.com", SessionManager.accessToken).getOrThrow())

        // A blank user id is refused with "Missing user id", and nothing is written to the
        // driver-public bucket.
        val blankUser = DriverVerificationApi.uploadImage(context, Uri.fromFile(photo), "vehicle", " ", SessionManager.accessToken)
        assertEquals("Missing user id", blankUser.exceptionOrNull()?.message)
        assertTrue(standIn.objects("driver-public").isEmpty())
    }

    @Test
    fun tripsApiListsOffersAndMovesATrip() = runBlocking {
        val driverId = signUpAndSignIn(context, "trips.driver@example.com")
        // Only the requested trip without a driver is offered; the completed trip assigned to
        // someone else is left out.
        standIn.insert("trips", """{"id":"trip-1","status":"requested","pickup_address":"Main Rd 1","dropoff_address":"Station","estimated_fare":85.5,"created_at":"2026-12-16T08:00:00Z"}""")
        standIn.insert("trips", """{"id":"trip-2","status":"completed","driver_id":"someone-else","created_at":"2026-12-15T08:00:00Z"}""")

        val open = TripsApi.getAvailableTrips().getOrThrow()
        assertEquals(listOf("trip-1"), open.map { it.id })
        assertEquals(85.5, open[0].estimatedFare, 0.0)

        // An offer is written as a trip_offers row that carries the driver's id.
        TripsApi.submitTripOffer("trip-1", driverId, "2026-12-16T08:01:00Z").getOrThrow()
        assertEquals(driverId, column("trip_offers", 0, "driver_id"))

        TripsApi.updateTripStatus("trip-1", "unpaid", completedAt = "2026-12-16T09:00:00Z", cancellationReason = "Passenger refused to pay").getOrThrow()
        // An "unpaid" update stores status and reason together in cancelled_by, in the form
        // "status: reason".
        assertEquals("unpaid: Passenger refused to pay", column("trips", 0, "cancelled_by"))
        TripsApi.updateWaiting("trip-1", "start_pit_stop", "2026-12-16T08:30:00Z").getOrThrow()
        assertEquals("start_pit_stop", column("trip_waiting_events", 0, "action"))

        // This trip has no driver_id, so it is found through driver_email; trip-1, which was only
        // offered, is not listed.
        standIn.insert("trips", """{"id":"trip-3","status":"completed","driver_email":"trips.driver@example.com","created_at":"2026-12-16T10:00:00Z"}""")
        assertEquals(listOf("trip-3"), TripsApi.getTripsForDriver(driverId, "trips.driver@example.com").getOrThrow().map { it.id })
    }

    @Test
    fun availabilityAndLocationNeedTheDriverProfile() = runBlocking {
        val driverId = signUpAndSignIn(context, "shift.driver@example.com")
        // Without a driver_profiles row the update fails with "Driver not found".
        val missing = DriverAvailabilityApi.updateAvailability(DriverAvailabilityApi.STATUS_AVAILABLE)
        assertEquals("Driver not found", missing.exceptionOrNull()?.message)

        standIn.insert("driver_profiles", """{"id":"$driverId","email":"shift.driver@example.com"}""")
        assertEquals(true, DriverAvailabilityApi.updateAvailability(DriverAvailabilityApi.STATUS_AVAILABLE).getOrThrow())
        TripsApi.updateDriverAvailabilityLocation(-6.16, 35.75, "2026-12-16T08:00:00Z").getOrThrow()
        // Coordinates come back as text, so "-6.16" is compared as a string.
        assertEquals("-6.16", column("driver_profiles", 0, "current_lat"))
        // Going unavailable returns false and marks the profile "offline".
        assertEquals(false, TripsApi.setDriverAvailability(false).getOrThrow())
        assertEquals("offline", column("driver_profiles", 0, "availability_status"))
    }

    @Test
    fun safetyEventsNeedTheRightPinToCancel() = runBlocking {
        signUpAndSignIn(context, "safe.driver@example.com")
        // The positional arguments follow createEmergencyEvent's parameter order; the nulls leave
        // optional details empty.
        val event = SafetyApi.createEmergencyEvent(
            "driver", "trip-9", "Thandi", "0820000000", null, null, null, null, null, null, null,
            -6.16, 35.75, null, "Toyota", "Corolla", "White", "CA 123", null, "0831111111"
        ).getOrThrow()!!
        assertTrue(event.emergencyUrl.endsWith(event.emergencyToken))

        // With no PIN set, cancelling fails with "PIN not set", and the same message is logged to
        // app_error_logs.
        val noPin = SafetyApi.cancelEmergencyEvent(event.emergencyId, "driver", "Other", "safe now", "1234")
        assertEquals("PIN not set", noPin.exceptionOrNull()?.message)
        assertEquals("PIN not set", column("app_error_logs", 0, "error_message"))

        assertEquals(false, SafetyApi.getEmergencySafetyPinStatus("driver").getOrThrow().hasCancelPin)
        SafetyApi.saveEmergencySafetyPin("driver", "1234", null).getOrThrow()
        assertTrue(SafetyApi.getEmergencySafetyPinStatus("driver").getOrThrow().hasCancelPin)
        // Changing the PIN needs the current one; "0000" is wrong here, so the call fails.
        assertTrue(SafetyApi.saveEmergencySafetyPin("driver", "5678", "0000").isFailure)
        // A wrong PIN leaves the event active, while the right one cancels it even with empty
        // details.
        assertTrue(SafetyApi.cancelEmergencyEvent(event.emergencyId, "driver", "Other", "", "9999").isFailure)
        assertEquals("active", column("emergency_events", 0, "status"))
        SafetyApi.cancelEmergencyEvent(event.emergencyId, "driver", "False alarm", "", "1234").getOrThrow()
        assertEquals("cancelled", column("emergency_events", 0, "status"))

        SafetyApi.createReport("driver", "trip-9", "Passenger left a bag").getOrThrow()
        assertEquals("Passenger left a bag", column("safety_reports", 0, "description"))
    }

    @Test
    fun emergencyContactIsSavedPerDriver() = runBlocking {
        signUpAndSignIn(context, "contact.driver@example.com")
        // Having no contact yet is a successful null.
        assertNull(EmergencyContactApi.getEmergencyContact().getOrThrow())
        EmergencyContactApi.saveEmergencyContact("0831111111").getOrThrow()
        EmergencyContactApi.saveEmergencyContact("0832222222").getOrThrow()
        assertEquals("0832222222", EmergencyContactApi.getEmergencyContact().getOrThrow())
        // A second save replaces the first, leaving one row for the driver.
        assertEquals(1, standIn.rows("emergency_contacts").size)
    }

    @Test
    fun routeServiceAnswersTheDrivingRoute() = runBlocking {
        // Runs without signing in. The route must be about 1,560 m long to within 20 m, have two
        // steps, and start at the requested origin as a latitude, longitude pair.
        val route = OsrmApi.getDrivingRoute(-6.16, 35.75, -6.17, 35.76).getOrThrow()
        assertEquals(1_560.0, route.distanceMeters, 20.0)
        assertEquals(listOf("Start route", "Arrive at destination"), route.steps.map { it.instruction })
        assertEquals(-6.16 to 35.75, route.routePoints.first())
    }

    @Test
    fun licenceFeeSummaryAndPaymentNotice() = runBlocking {
        val driverId = signUpAndSignIn(context, "fee.driver@example.com")
        // Without a summary row the summary call fails.
        assertNotNull(TripsApi.getDriverLicenseSummary().exceptionOrNull())
        standIn.insert("driver_license_summaries", """{"driver_id":"$driverId","amount_due":45.0,"rate_per_trip":5.0,"trip_count":9,"license_plan":"weekly","can_change_plan":true}""")
        val summary = TripsApi.getDriverLicenseSummary().getOrThrow()
        assertEquals(9, summary.tripCount)
        // The payment notice records a fixed method name in driver_license_payments.
        TripsApi.submitLicensePaymentNotice(summary.amountDue, "DRIVER-ABC").getOrThrow()
        assertEquals("PayShap", column("driver_license_payments", 0, "method"))
        // A plan change is stored as a row in driver_license_plan_requests.
        TripsApi.changeDriverLicensePlan("monthly").getOrThrow()
        assertEquals("monthly", column("driver_license_plan_requests", 0, "requested_plan"))
    }
}
