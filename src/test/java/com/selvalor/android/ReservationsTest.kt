/*
 * Drives the reservation screens through MainActivity against the server held by AppRule. Setup
 * creates a verified driver, signs in with a SecureSession so the launched app finds the session,
 * and registers a vehicle. book() then makes a paid booking whose start is placed on a
 * quarter-hour boundary, moving the server clock so past starts can be booked and restoring it
 * afterwards. The helpers text() and shown() poll the semantics tree for up to 20 seconds before
 * acting. Slow loads therefore wait instead of failing at once.
 */
package com.selvalor.android

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selvalor.android.core.SecureSession
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.VehicleInput
import java.net.URL
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The reservation jobs through the app against the replacement server. Each test books as a
 * signed-in driver would (quote, hold, checkout), the server's payment hook confirms the booking,
 * and the app starts with that driver's session and opens the Reservations tab.
 */
@RunWith(RobolectricTestRunner::class)
class ReservationsTest {
    private val app = AppRule()
    /**
     * The compose rule hosts no content of its own; each test launches MainActivity through
     * ActivityScenario and the rule finds its nodes.
     */
    private val rule = createEmptyComposeRule()
    @get:Rule val rules = appRules(app, rule)
    /**
     * Assigned in signInDriver; book(), post() and the final server checks use this signed-in
     * client and its access token.
     */
    private lateinit var api: SelvaLorApi
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun signInDriver() {
        // Creates the driver's account with a verified email on the test server so the sign-in
        // below succeeds.
        app.verifiedAccount(EMAIL, PASSWORD)
        // The driver's session is stored where the app restores it from.
        api = SelvaLorApi("https://service.example", SecureSession(context))
        runBlocking {
            api.signIn(EMAIL, PASSWORD)
            // book() quotes with the first of this driver's vehicles, so this vehicle must exist
            // before any booking.
            api.createVehicle(VehicleInput("7ABC123", "CA", "sedan", "Toyota", "Prius", "Blue"))
        }
    }

    /** A paid hourly booking of [spot] that starts about [startInMinutes] from now. */
    private fun book(startInMinutes: Long, minutes: Int, spot: String = "spot-valencia-left"): String = runBlocking {
        val server = app.server
        val now = Instant.now()
        // Rounds now plus the offset down to a multiple of 900 s, then adds 900 s, giving the next
        // quarter hour: for an offset time of 10:07, division gives 10:00 and the start is 10:15.
        // A negative startInMinutes yields a start that has already passed.
        val start = Instant.ofEpochSecond((now.epochSecond + startInMinutes * 60) / 900 * 900 + 900)
        // The server's clock stands just before the start, so a stay that has begun can be booked.
        server.clock = Clock.offset(Clock.systemUTC(), Duration.between(now, start.minusSeconds(300)))
        // Posted directly: the app's quote call refuses a start that the device clock has passed.
        val quote = post(
            "/v1/quotes",
            JSONObject().put("spot_id", spot).put("vehicle_id", api.vehicles().first().getString("id"))
                .put("period", "hour").put("starts_at", start.toString()).put("duration_minutes", minutes),
        )
        val hold = api.hold(quote.getString("id"), UUID.randomUUID().toString()).getString("id")
        api.checkout(hold, UUID.randomUUID().toString())
        // The server is told the hold was paid, which confirms the booking; the hold id is
        // returned and later used as the booking id.
        server.markBookingPaid(hold)
        // The server clock goes back to real time before the app runs, so the booking is seen as
        // begun or upcoming by the actual clock.
        server.clock = Clock.systemUTC()
        hold
    }

    /**
     * Sends an authorized JSON POST outside SelvaLorApi and parses the answer; an error status
     * makes inputStream throw an IOException, which fails the test.
     */
    private fun post(path: String, body: JSONObject): JSONObject {
        val connection = URL("https://service.example$path").openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer ${api.accessToken}")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** Starts the app on the Reservations tab and opens the first booking. */
    private fun openBooking(block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("Reservations").performClick()
            // Opens the first card showing "When" and waits for the details header, so block runs
            // with the detail screen shown.
            text("When").performClick()
            text("Reservation details")
            block(scenario)
        }

    /** Feedback shows above the list, so the list is scrolled back to its top first. */
    private fun message(value: String) {
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        text(value)
    }

    /**
     * waitUntil throws if the text never appears within 20 seconds, which fails the test.
     */
    private fun shown(value: String, substring: Boolean = false) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(value, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun text(value: String, substring: Boolean = false): SemanticsNodeInteraction {
        shown(value, substring)
        // onNodeWithText needs exactly one match, so a text shown twice fails here.
        return rule.onNodeWithText(value, substring).performScrollTo()
    }

    @Test fun detailShowsAccessAndOpensDirections() {
        // Started 30 minutes ago for two hours, so the stay is under way when the detail screen
        // opens.
        book(startInMinutes = -30, minutes = 120)
        openBooking { scenario ->
            text("742 Valencia St", substring = true)
            text("Gate code 4412#", substring = true)
            text("Get directions").performClick()
            scenario.onActivity { activity ->
                val intent = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertTrue(intent.dataString!!.startsWith("https://www.google.com/maps/dir/?api=1&destination=742%20Valencia"))
            }
        }
    }

    @Test fun cancelShowsTheRefund() {
        // Eight hours ahead, beyond the six-hour cutoff for a full refund that the cancellation
        // terms show.
        val id = book(startInMinutes = 8 * 60, minutes = 60)
        openBooking {
            text("Cancellation").performClick()
            text("Cancel at least 6 hours before your reservation starts for a full refund", substring = true)
            text("Cancel reservation").performClick()
            // The confirmation dialog repeats the button label, so the match is narrowed to the
            // node inside the dialog.
            rule.onNode(hasText("Cancel reservation") and hasAnyAncestor(isDialog())).performClick()
            message("Cancellation recorded.")
            text(" · succeeded", substring = true)
        }
        // The server is asked directly, so the check does not rest on the screen alone.
        assertEquals("cancelled", runBlocking { api.booking(id) }.status)
    }

    @Test fun checkInRecordsArrival() {
        // Check-in needs a stay that has started and not ended.
        book(startInMinutes = -30, minutes = 120)
        openBooking {
            text("Check in").performClick()
            message("Arrival recorded by SelvaLor.")
            text("Checked in: ", substring = true)
        }
    }

    @Test fun lockScreenCountdownIsPostedAndLaterCleared() {
        val id = book(startInMinutes = -30, minutes = 120)
        // A second stay, begun a quarter hour earlier, lists below the first.
        val other = book(startInMinutes = -45, minutes = 120, spot = "spot-guerrero-garage")
        // Notification permission is granted so the app may post the countdown.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        openBooking {
            text("Time remaining")
            text("LOCK SCREEN TIMER").performClick()
            text("Countdown enabled.", substring = true)
            // Exactly one notification is posted, read by its android.title extra.
            assertEquals("Parking time remaining", notifications.allNotifications.single().extras.getString("android.title"))
            // Cancelled in the app: the reload after the cancellation clears it.
            text("Cancellation").performClick()
            text("Cancel reservation").performClick()
            rule.onNode(hasText("Cancel reservation") and hasAnyAncestor(isDialog())).performClick()
            message("Cancellation recorded.")
            // The notification goes away only after the reload that follows the cancellation,
            // hence the wait.
            rule.waitUntil(20_000) { notifications.allNotifications.isEmpty() }
            rule.onNodeWithText("Find").performClick()
            rule.onNodeWithText("Reservations").performClick()
            // Matches a card that still shows a time and is not marked cancelled, which is the
            // second booking.
            val open = hasText("When", substring = true) and !hasText("Cancelled", substring = true)
            // Retries the scroll until the list holds that card, since it shows only after the
            // list reloads.
            rule.waitUntil(20_000) { runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(open) }.isSuccess }
            rule.onNode(open).performClick()
            text("LOCK SCREEN TIMER").performClick()
            text("Countdown enabled.", substring = true)
            // Enabling the timer for the second booking again leaves exactly one notification.
            assertEquals(1, notifications.allNotifications.size)
            // After a cancellation elsewhere, the next load of the reservations clears it.
            runBlocking { api.cancelBooking(other, UUID.randomUUID().toString()) }
            // Leaving the tab and coming back triggers that load.
            rule.onNodeWithText("Find").performClick()
            rule.onNodeWithText("Reservations").performClick()
            text("When")
            // Checked as soon as the list shows, with no wait.
            assertTrue(notifications.allNotifications.isEmpty())
        }
        assertEquals("cancelled", runBlocking { api.booking(id) }.status)
    }

    @Test fun extendGetsAnExtensionQuoteForTheSameSpot() {
        val id = book(startInMinutes = -30, minutes = 120)
        openBooking {
            text("Extend parking").performClick()
            text("Total minutes")
            // The price button can sit below the visible part of the list, so the list scrolls to
            // it first.
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Review price"))
            rule.onNodeWithText("Review price").performClick()
            // The quote's checkout footer sits below the list.
            shown("Continue to payment")
        }
        // Exactly one quote on the server carries extensionOf, and it names the booking being
        // extended.
        assertEquals(id, app.server.quotes.values.mapNotNull { it.extensionOf }.single())
    }

    @Test fun rateAFinishedReservation() {
        // Began four hours ago for one hour, so it ended three hours ago and can be rated.
        val id = book(startInMinutes = -4 * 60, minutes = 60)
        openBooking {
            // The stars show once the section has loaded the (absent) rating.
            rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("4 stars").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("4 stars").performScrollTo().performClick()
            text("Submit rating").performClick()
            text("Your rating was saved.")
        }
        // bookingReview returns the stored star count.
        assertEquals(4, runBlocking { api.bookingReview(id) })
    }

    @Test fun reportAProblem() {
        book(startInMinutes = -30, minutes = 120)
        openBooking {
            text("Get help").performClick()
            text("Report details").performTextInput("The gate code is not accepted.")
            text("Send report").performClick()
            text("Support case recorded. Admin will review it.")
            // The new case is listed under its category.
            text("no access: ", substring = true)
        }
    }

    @Test fun checkInOpensOnlyWhenTheReservationStarts() {
        // Two hours ahead, so the screen counts down to the start, check-in stays disabled and no
        // lock-screen timer is offered.
        book(startInMinutes = 2 * 60, minutes = 60)
        openBooking {
            text("Upcoming reservation")
            text("Until parking starts")
            text("Check in").assertIsNotEnabled()
            rule.onAllNodesWithText("LOCK SCREEN TIMER").assertCountEquals(0)
        }
    }

    @Test fun cancellingAfterTheStartShowsThatNoRefundIsDue() {
        // Cancelled 30 minutes after the start, when the terms allow no refund.
        book(startInMinutes = -30, minutes = 120)
        openBooking {
            text("Cancellation").performClick()
            text("Cancel reservation").performClick()
            rule.onNode(hasText("Cancel reservation") and hasAnyAncestor(isDialog())).performClick()
            text("Refund: \$0.00 · none", substring = true)
            text("No refund is due under this reservation's cancellation terms.")
            text("Cancellation is recorded. The refund is not complete; pull down to check its status.")
        }
    }

    /**
     * Credentials of the account created in signInDriver.
     */
    companion object {
        const val EMAIL = "driver@selvalor.example"
        const val PASSWORD = "Harbor-Test-2025"
    }
}
