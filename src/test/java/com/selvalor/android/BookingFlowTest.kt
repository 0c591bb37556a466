/*
 * Booking through the app against the replacement server: a signed-in driver opens a spot from a
 * search, adds a vehicle and gets the server's quote, then pays in the payment sheet stand-in.
 * Unpaid, the sheet leaves the space unreserved; paid (the test sets the sheet's answer and marks
 * the server's payment), the confirmation poll confirms the booking and the parking pass opens.
 */
package com.selvalor.android

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.selvalor.android.core.SecureSession
import com.selvalor.android.core.SelvaLorApi
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BookingFlowTest {
    private val app = AppRule()
    /** The driver signed in earlier: the app restores the stored session at start. */
    private val signedIn = object : ExternalResource() {
        override fun before() = runBlocking {
            app.verifiedAccount("driver@example.com")
            SelvaLorApi("https://service.example", SecureSession(ApplicationProvider.getApplicationContext<Context>()))
                .signIn("driver@example.com", "Parking-Pass-2026")
            Unit
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(signedIn).around(compose)

    @After fun unpaidSheet() { PaymentSheet.answerForTests = null }

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(60_000) { shown(text) }
    private fun type(label: String, text: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

    /** Find: the address, the default two hours from the next quarter hour, the spot, then reserve. */
    private fun openBooking() {
        compose.waitUntil(60_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("742 Valencia St, San Francisco")
        compose.onNodeWithContentDescription("Search").performClick()
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("Find parking") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Clicks through the semantics action until the results show: a touch on the map's sheet while
        // it still expands grabs it and can leave it collapsed, with the button off screen.
        // The driveway at the address is open all day (the rear space only in the daytime).
        compose.waitUntil(60_000) {
            runCatching { compose.onNodeWithText("Find parking").performSemanticsAction(SemanticsActions.OnClick) }
            shown("Valencia Street driveway")
        }
        compose.onNodeWithText("Valencia Street driveway").performScrollTo().performClick()
        waitFor("Reserve this space")
        compose.onNodeWithText("Reserve this space").performScrollTo().performClick()
        waitFor("Add a vehicle")
    }

    /** A first vehicle typed on the booking page is saved, selected and quoted. */
    private fun quoteWithNewVehicle() {
        compose.onNodeWithText("Add a vehicle").performClick()
        type("Plate", "7abc123")
        type("State", "ca")
        type("Make", "Honda")
        type("Model", "Civic")
        type("Color", "Blue")
        scrollTo("Review price")
        compose.onNodeWithText("Review price").performClick()
        // The list scrolls to the new quote; the checkout footer comes with it.
        waitFor("Continue to payment")
    }

    @Test
    fun quoteNeedsAVehicleAndShowsTheServerPriceAndTerms() {
        openBooking()
        compose.onNodeWithText("Review price").performClick()
        compose.onNodeWithText("Please add your car before booking.").assertExists()
        quoteWithNewVehicle()
        assertEquals("CA", app.server.accounts.values.single { it.email == "driver@example.com" }.vehicles.single().getString("issuing_state"))
        scrollTo("Honda Civic Blue")
        // Two hours at $4.50 plus 25% tax, the overstay terms and the cancellation policy of the quote.
        scrollTo("Total")
        compose.onNodeWithText("$2.25").assertExists()
        assertEquals(2, compose.onAllNodes(hasText("$11.25")).fetchSemanticsNodes().size)
        scrollTo("Version: v1")
        compose.onNodeWithText("$2.25 per started 15-minute block after the 15-minute grace period").assertExists()
        scrollTo("Review the server price and policy before payment.")
    }

    @Test
    fun unpaidSheetLeavesTheSpaceFreeAndPaymentOpensTheParkingPass() {
        app.server.inAppPayments = true
        openBooking()
        quoteWithNewVehicle()
        compose.onNodeWithText("Continue to payment").performClick()
        compose.waitUntil(60_000) { app.server.bookings.values.any { it.status == "payment_pending" } }
        // The sheet answers once the app has read the checkout; the message follows on the main thread.
        compose.waitUntil(60_000) { runCatching { scrollTo("Payment canceled. The space is not reserved.") }.isSuccess }
        compose.onNodeWithText("Continue to payment").assertExists()

        val booking = app.server.bookings.values.single()
        app.server.markBookingPaid(booking.id)
        PaymentSheet.answerForTests = PaymentSheetResult.Completed
        compose.onNodeWithText("Continue to payment").performClick()
        waitFor("You're all set. Your spot's waiting.")
        compose.onNodeWithText("742 Valencia St", substring = true).assertExists()
        compose.onNodeWithText(booking.id).assertExists()
    }
}
