/*
 * Drives MainActivity in a tall window through the host's tasks: the home earnings card, listing a
 * new address, spot drafts, listing photos, weekly availability, private access instructions,
 * payout onboarding and one host reservation's detail. Tests sign in before launch through a
 * SelvaLorApi that shares the app's SecureSession, so the activity starts with the host's session;
 * some first seed a paid booking through a separate driver client. Each test launches a fresh
 * ActivityScenario, opens the Host tab and reaches controls by visible text through waitFor, which
 * also scrolls lazy lists. Several tests then read back what was saved through the same host
 * client after the scenario closes.
 */
package com.selvalor.android

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selvalor.android.core.HostSpotDraftInput
import com.selvalor.android.core.SecureSession
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.StartTimePolicy
import com.selvalor.android.core.VehicleInput
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.Instant
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The host jobs through MainActivity against the replacement server, signed in as its seed host. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class HostJobsTest {
    private val app = AppRule()
    private val rule = createEmptyComposeRule()
    /**
     * Only this combined value is a JUnit rule; createEmptyComposeRule starts no activity, so each
     * test launches MainActivity itself through launch().
     */
    @get:Rule val rules = appRules(app, rule)
    /**
     * A getter, so each use fetches the application context again rather than keeping one.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** The app's own session store, so the app restores the seed host's session when it starts. */
    private val hostApi by lazy { SelvaLorApi("https://service.example", SecureSession(context)) }

    /**
     * runBlocking finishes the sign-in, and the session it writes, before any activity is
     * launched.
     */
    private fun signInHost() = runBlocking { hostApi.signIn("host@selvalor.example", "Harbor-Lights-2025") }

    /** A driver books two hours on the host's Valencia driveway, and the payment notice confirms it. */
    private fun paidBooking(): String = runBlocking {
        app.verifiedAccount("driver@selvalor.example")
        // The driver uses its own client with a MemorySession rather than SecureSession(context),
        // the store the host client shares with the app.
        val driver = SelvaLorApi("https://service.example", MemorySession())
        driver.signIn("driver@selvalor.example", "Parking-Pass-2026")
        // The id from the create response is the vehicle passed to the quote, so the booking
        // carries this plate and car, which the reservation test expects later.
        val vehicle = driver.createVehicle(VehicleInput("7ABC123", "CA", "sedan", "Kia", "Rio", "Blue")).getString("id")
        // The start is one hour after the time StartTimePolicy.nextQuarterHour gives for the
        // current instant, and 120 is the length passed with it.
        val quote = driver.quote("spot-valencia-left", vehicle, StartTimePolicy.nextQuarterHour(Instant.now()).plus(Duration.ofHours(1)), 120)
        // Quote, hold and checkout run in this order, each taking the id the step before returned;
        // hold and checkout each get a new random UUID string.
        val hold = driver.hold(quote.id, UUID.randomUUID().toString()).getString("id")
        driver.checkout(hold, UUID.randomUUID().toString())
        // The server marks the hold paid after checkout, and the hold's id is what this helper
        // returns.
        app.server.markBookingPaid(hold)
        hold
    }

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        // hasClickAction narrows the match to the clickable Host entry, since other nodes may also
        // read Host.
        rule.onNode(hasText("Host") and hasClickAction()).performClick()
    }

    private fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // Off-screen items of a lazy list are not composed, so the list is scrolled to look for the text too.
        rule.waitUntil(30_000) {
            // Each poll first checks the composed nodes, then tries to scroll the one scrollable
            // container to a match; onNode fails when there are zero or several scrollable nodes,
            // and runCatching turns that failure into a poll that simply did not succeed.
            rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() ||
                runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring)) }.isSuccess
        }
        // Returns the first matching node once one exists.
        return rule.onAllNodesWithText(text, substring)[0]
    }

    /**
     * Picks the last match in tree order; it fails when no node has the text, because the index
     * becomes minus one.
     */
    private fun last(text: String) = rule.onAllNodesWithText(text).let { it[it.fetchSemanticsNodes().size - 1] }

    private fun tap(text: String) = waitFor(text).performScrollTo().performClick()

    private fun field(label: String): SemanticsNodeInteraction {
        waitFor(label)
        // Matching on both the label and a set-text action picks the editable field rather than a
        // plain text node that shows the same words.
        return rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo()
    }

    /**
     * performTextInput adds to whatever the field already holds, so callers that need a new value
     * clear the field first.
     */
    private fun type(label: String, value: String) = field(label).performTextInput(value)

    /** Opens the manager and the Valencia address, the seed host's first property. */
    private fun manageValencia() {
        tap("My parking spaces")
        waitFor("742 Valencia St", substring = true)
        // The list is scrolled until the button is composed, and index 0 then opens the first
        // listed address.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Manage this address"))
        rule.onAllNodesWithText("Manage this address")[0].performClick()
        // The manage screen counts as open once the pin section is shown.
        waitFor("Public map pin")
    }

    @Test fun homeShowsConfirmedEarningsAndAsksSignedOutVisitorsToSignIn() {
        // The first launch happens while signed out, before any booking or sign-in exists.
        launch().use { waitFor("Sign in to see your earnings") }
        paidBooking()
        signInHost()
        // single() fails unless the host has exactly one booking, the one paidBooking just
        // created.
        val payout = runBlocking { hostApi.hostBookings() }.single().hostPayoutMinor
        launch().use {
            waitFor("1 booking")
            // The amount is found by content description built with minorMoney, so the test
            // formats the payout the same way the app does.
            rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription(minorMoney(payout, "USD"))).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Expected earnings").assertExists()
            rule.onNodeWithText("No confirmed earnings yet.").assertDoesNotExist()
        }
    }

    @Test fun listingAnAddressSavesAPropertyDraftAndItsPublicPin() {
        signInHost()
        launch().use {
            tap("List parking")
            type("Property address", "301 Guerrero")
            tap("Search")
            waitFor("Tap the map to adjust the spot location.")
            tap("Continue")
            waitFor("San Francisco")
            tap("Save property draft")
            // The first save is refused because the authority box is still unchecked.
            waitFor("Enter a complete U.S. address, valid time zone, and confirm your authority.")
            tap("I have the authority to rent parking at this address.")
            // The time zone chooser is shown only in some states, so it is tapped only when
            // present.
            if (rule.onAllNodesWithText("Choose time zone").fetchSemanticsNodes().isNotEmpty()) {
                tap("Choose time zone")
                tap("Pacific")
            }
            tap("Save property draft")
            waitFor("Property draft saved. Address review is required before publication.")
            waitFor("Review: pending review")
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Review: pending review"))
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Manage this address"))
            // last() takes the final Manage button in the list, which the test treats as the newly
            // saved property's.
            last("Manage this address").performScrollTo().performClick()
            tap("Save public pin")
            // The first pin save is refused until the driveway point is confirmed.
            waitFor("Choose the exact driveway point on the map and confirm it.")
            tap("This is the exact driveway point.")
            tap("Save public pin")
            waitFor("Public pin saved for SelvaLor review", substring = true)
        }
    }

    @Test fun spotDraftIsCheckedThenSaved() {
        signInHost()
        launch().use {
            manageValencia()
            tap("Save spot draft")
            waitFor("Enter position, access, rules", substring = true)
            // After the refused save, Back leaves the message so the form can be filled in.
            tap("Back")
            tap("Unblocked access")
            type("Access preview", "Side gate, code on arrival")
            type("Host rules", "No idling")
            type("Hourly price (USD)", "4.5")
            type("Length (ft)", "18")
            type("Width (ft)", "9")
            tap("Sedan")
            tap("Save spot draft")
            waitFor("Spot draft saved. Availability and SelvaLor publication review are still required.")
            waitFor("Status: draft")
        }
        // single() fails unless exactly one of the host's spots has draft status.
        assertEquals(450L, runBlocking { hostApi.hostSpots() }.single { it.optString("status") == "draft" }.getLong("hourly_price_minor"))
    }

    /**
     * A stub provider only so that content URIs under its authority resolve; getType always
     * answers PNG, and the bytes come from the stream supplier registered on the shadow resolver,
     * not from this class.
     */
    class Photos : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test fun listingPhotoIsPickedUploadedSavedAndShownAgain() {
        signInHost()
        Robolectric.setupContentProvider(Photos::class.java, "photos.test")
        val photo = Uri.parse("content://photos.test/driveway.png")
        // Encodes a blank 320×200 RGB image as PNG in memory.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // The supplier builds a new stream from the same bytes on each open, so the photo can be
        // read more than once.
        shadowOf(context.contentResolver).registerInputStreamSupplier(photo) { png.inputStream() }
        launch().use { scenario ->
            manageValencia()
            // The seeded spots' photos load for their owner too.
            rule.waitUntil(30_000) { rule.onAllNodesWithText("Loading photo…").fetchSemanticsNodes().isEmpty() }
            // After loading ends, no seeded photo may have failed.
            rule.onAllNodesWithText("Photo unavailable").assertCountEquals(0)
            rule.onAllNodesWithText("Set listing photo")[0].performScrollTo().performClick()
            tap("Choose photo")
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(photo))
            }
            waitFor("Review the selected photo, then add it to the photo set.")
            tap("Add to photo set")
            waitFor("Photo added to your selection. Save listing photos to apply the reviewed order.")
            tap("Save listing photos")
            waitFor("Listing photo saved. Admin review is required before publication.")
            // The saved photo counts as shown again once an image described as Parking space
            // appears.
            rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("Parking space")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun weeklyAvailabilityRejectsOddAndOverlappingWindowsThenSaves() {
        signInHost()
        launch().use {
            manageValencia()
            rule.onAllNodesWithText("Edit weekly availability")[1].performScrollTo().performClick()
            waitFor("Mon 07:00–19:00")
            // Both time fields are cleared before typing because typing appends to the old value.
            fun window(day: String, opens: String, closes: String) {
                tap(day)
                field("Opens (HH:MM)").performTextClearance()
                type("Opens (HH:MM)", opens)
                field("Closes (HH:MM)").performTextClearance()
                type("Closes (HH:MM)", closes)
                tap("Add window")
            }
            // 09:10 is not on a quarter hour, so Add window refuses it at once.
            window("Sat", "09:10", "12:00")
            waitFor("Use positive quarter-hour windows; split overnight hours across two days.")
            window("Sat", "09:00", "12:00")
            window("Mon", "18:00", "20:00")
            tap("Save weekly availability")
            waitFor("Availability windows on the same day cannot overlap.")
            // The newest window is the last in the list.
            last("Remove").performScrollTo().performClick()
            tap("Save weekly availability")
            waitFor("Weekly availability saved. SelvaLor still reviews publication eligibility.")
        }
        val saved = runBlocking { hostApi.hostSpotAvailability("spot-valencia-back") }.weeklyWindows
        // Weekday 6 holds only the accepted 09:00–12:00 window; the refused 09:10 start was never
        // stored.
        assertEquals(listOf("09:00" to "12:00"), saved.filter { it.weekday == 6 }.map { it.opensLocal to it.closesLocal })
        assertEquals(6, saved.size)
    }

    @Test fun privateInstructionsAreEditableWhileTheSpotIsADraft() {
        signInHost()
        runBlocking {
            // A second draft spot is created through the API before launch, so it is the one draft
            // the final check finds.
            hostApi.createHostSpot(
                HostSpotDraftInput("prop-valencia", "right", "tandem", "Behind the gate", "Quiet hours", 300, "USD",
                    parseSpotDimensionsInput("18", "0", "9", "0", false, "", ""), com.selvalor.android.core.VehicleLimits(setOf("sedan"))),
            )
        }
        launch().use {
            manageValencia()
            tap("Edit private access instructions")
            // Saving while the field is empty is refused.
            tap("Save private instructions")
            waitFor("Enter private access instructions before saving.")
            type("Private access instructions", "Gate code 4411")
            tap("Save private instructions")
            waitFor("Private access instructions saved.")
        }
        assertEquals("Gate code 4411", runBlocking { hostApi.hostSpots() }.single { it.optString("status") == "draft" }.getString("private_access_instructions"))
    }

    @Test fun payoutOnboardingOpensStripeConnectAndReadinessStaysPending() {
        signInHost()
        launch().use { scenario ->
            tap("My parking spaces")
            tap("Set up payouts")
            waitFor("Complete your payout setup, then return to SelvaLor.")
            scenario.onActivity { activity ->
                val opened = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, opened.action)
                assertEquals("connect.stripe.com", opened.data!!.host)
            }
            tap("Check payout readiness")
            // Readiness reports onboarding as started, not finished.
            waitFor("Payout account: onboarding started")
        }
    }

    @Test fun hostReservationShowsAmountsAndTheDriversVehicle() {
        paidBooking()
        signInHost()
        launch().use {
            tap("Host reservations")
            // The first node whose text contains "expected" is the reservation row that opens the
            // detail.
            waitFor("expected", substring = true).performClick()
            waitFor("Expected host payout")
            // The vehicle appears as plate and issuing state, taken from the driver's vehicle in
            // paidBooking.
            waitFor("7ABC123 · CA")
            rule.onNodeWithText("Blue Kia Rio · sedan").assertExists()
            rule.onNodeWithText("742 Valencia St", substring = true).assertExists()
        }
    }
}
