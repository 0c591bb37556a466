/*
 * Runs each one-time handoff job end to end. An Android compose rule launches MainActivity under
 * Robolectric, while other accounts act through their own API clients against the replacement
 * server. Helpers build the state first: client makes a verified, signed-in account; offer lists a
 * spot; paidOrder claims an offer, starts checkout and has the server mark the order paid. The UI
 * is then driven by visible text. tap, type and see wait up to a minute for their text, and
 * tapUntil repeats a click until its effect appears.
 */
package com.selvalor.android

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.selvalor.android.core.PendingPublicSubmission
import com.selvalor.android.core.PublicOffer
import com.selvalor.android.core.SelvaLorApi
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The one-time handoff jobs through MainActivity against the replacement server, one test per job. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class PublicHandoffTest {
    private val app = AppRule()
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Only this combined property is a JUnit rule; app and rule take effect through it.
     */
    @get:Rule val rules = appRules(app, rule)
    /**
     * Every account uses this password, whether it is created by client or signed in through the
     * UI.
     */
    private val password = "Parking-Pass-2026"

    private fun tap(text: String, matcher: SemanticsMatcher = hasText(text) and hasClickAction()) {
        see(text)
        val node = rule.onNode(matcher)
        // Scrolling fails for a node that is not inside a scrollable container; that failure is
        // ignored and the click goes ahead.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * Clicks [text] until [shown] appears. The click is the semantics action: a touch on the map's
     * sheet while it still expands grabs it and can leave it collapsed, with the control off screen.
     */
    private fun tapUntil(text: String, shown: String) = rule.waitUntil(60_000) {
        // Failures are ignored while the control is missing, and the click repeats on each poll
        // until shown appears, so it can land more than once.
        runCatching { rule.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick) }
        rule.onAllNodes(hasText(shown, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Matches substrings, whereas tap's default click matcher needs the exact text.
     */
    private fun see(text: String) = rule.waitUntil(60_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun type(label: String, value: String) {
        see(label)
        // Replaces the field's whole content, so typing into the same label again overwrites the
        // earlier value.
        rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)
    }

    /** A signed-in API client of a new verified account, as another device would act. */
    private fun client(email: String = "user-${UUID.randomUUID()}@example.com") = runBlocking {
        // Without an email argument, each call makes a new random account, so helpers can create
        // as many distinct users as they need.
        app.verifiedAccount(email, password)
        // MemorySession keeps this client's tokens apart from the app's own stored session.
        SelvaLorApi("https://service.example", MemorySession()).also { it.signIn(email, password) }
    }

    /** A seller's offer a block from 742 Valencia St. */
    private fun offer(title: String, seller: SelvaLorApi = client()): PublicOffer = runBlocking {
        // price_minor 1250 in USD is the $12.50 that the seller's payout test starts from.
        val body = JSONObject().put("title", title).put("description", "Blue gate, left side").put("lat", 37.7612)
            .put("lng", -122.4216).put("price_minor", 1250).put("currency", "USD")
        // A random request key makes every call a separate creation.
        seller.createPublicOffer(PendingPublicSubmission(UUID.randomUUID().toString(), body.toString()))
    }

    /** [buyer] claims a new offer of [seller] and the payment provider reports it paid. */
    private fun paidOrder(buyer: SelvaLorApi, title: String, seller: SelvaLorApi = client()) = runBlocking {
        val order = buyer.claimPublicOffer(offer(title, seller).id, UUID.randomUUID().toString())
        buyer.publicCheckout(order.id, UUID.randomUUID().toString())
        // The server marks the order paid after checkout has started it.
        app.server.markPublicOrderPaid(order.id)
    }

    /** Signs in on the Account tab (or the account page a "Log in" opened). */
    private fun signIn(email: String, fromTab: Boolean = true) {
        // When a Log in button has already opened the form, the tab click is skipped.
        if (fromTab) tap("Account")
        type("Email address", email)
        type("Password", password)
        tap("Sign in")
        // Sign-in counts as done once the Email address field has left the screen.
        rule.waitUntil(60_000) { rule.onAllNodes(hasText("Email address")).fetchSemanticsNodes().isEmpty() }
    }

    /** Find: an address, the one-time period, then the offers around it. */
    private fun browseOneTime() {
        // The address search is the first text input on screen, so the wait is for any input to
        // exist.
        rule.waitUntil(60_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("742 Valencia")
        rule.onNodeWithContentDescription("Search").performClick()
        // The found address reflows the sheet: choose the period once it is in place.
        rule.waitUntil(60_000) { rule.onAllNodes(hasText("Find parking") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Each tapUntil waits for text from the next step, because the sheet may still be moving.
        tapUntil("One time", "One-time payment does not require")
        tapUntil("Find parking", "Search location")
    }

    private fun openOneTimeReservations() {
        tap("Reservations")
        tap("One-time reservations")
        see("View reservation")
    }

    @Test
    fun browsingListsNearbyOffersAndOpensOneThatSigningInLetsYouBuy() {
        // Listed before the app searches, so it is among the nearby results.
        offer("Driveway by the bakery")
        app.verifiedAccount("ana@example.com", password)
        browseOneTime()
        see("Driveway by the bakery")
        see("742 Valencia St, San Francisco, CA 94110")
        // Opens the first card found by its test tag, scrolling it into view first.
        rule.onAllNodesWithTag(OneTimeOfferCardTestTag)[0].performScrollTo().performClick()
        see("Blue gate, left side")
        tap("Log in")
        // fromTab is false because Log in has already opened the account page.
        signIn("ana@example.com", fromTab = false)
        // Signing in returns to the same offer, now with the pay action.
        see("Pay and create private handoff")
    }

    @Test
    fun creatingAnOfferChecksTheFormAndListsItInMyOffers() {
        // The account is created through the API; only the sign-in happens in the UI.
        client("sam@example.com")
        signIn("sam@example.com")
        tap("Host")
        tap("List a one-time spot")
        tap("Choose location on map")
        type("Spot location or ZIP code", "742 Valencia")
        tap("Search")
        tap("742 Valencia St, San Francisco, CA 94110")
        tap("Continue")
        type("Spot title", "Driveway by the bakery")
        type("Spot details", "Blue gate, left side")
        // Three decimal places are refused, and the range hint appears.
        type("Asking price", "12.345")
        see("Enter \$0.50 to \$999,999.99 USD (up to 2 decimal places).")
        type("Asking price", "12.50")
        see("Confirm the map pin above before submitting.")
        // Even with a valid price, Submit stays disabled until the map pin is confirmed.
        rule.onNode(hasText("Submit offer") and hasClickAction()).assertIsNotEnabled()
        tap("I confirm this spot location.")
        rule.onNode(hasText("Submit offer") and hasClickAction()).assertIsEnabled()
        tap("Submit offer")
        // After submitting, the offer shows as Available with a Cancel offer action, and its title
        // is listed.
        see("Available")
        see("Cancel offer")
        rule.onNode(hasText("Driveway by the bakery")).assertExists()
    }

    @Test
    fun aClaimedOfferCanBeCancelledFromMyOffers() {
        val seller = client("sam@example.com")
        // The seller gets one paid order from one buyer, then a second offer that another buyer
        // claims without paying.
        paidOrder(client(), "Driveway by the bakery", seller)
        val offer = offer("Carport on 20th", seller)
        runBlocking { client().claimPublicOffer(offer.id, UUID.randomUUID().toString()) }
        signIn("sam@example.com")
        // The seller's paid order (the older of the two): $12.50 less 15% commission and 3% processing.
        openOneTimeReservations()
        // Index 1 picks the second reservation in the list, which the comment above names as the
        // paid one.
        rule.onAllNodes(hasText("View reservation") and hasClickAction())[1].performClick()
        see("Payment confirmed. The buyer can confirm receipt after receiving the spot.")
        see("\$10.24")
        tap("Host")
        tap("My one-time listings")
        rule.waitUntil(60_000) { rule.onAllNodesWithTag(OneTimeOfferCardTestTag).fetchSemanticsNodes().isNotEmpty() }
        // The first listing card is expected to be the claimed offer.
        rule.onAllNodesWithTag(OneTimeOfferCardTestTag)[0].performClick()
        see("Claimed")
        tap("Cancel offer")
        // Cancelling a claimed offer moves it to Withdrawn.
        see("Withdrawn")
    }

    @Test
    fun claimingAndPayingLeavesTheOrderUnpaidUntilThePaymentArrives() {
        offer("Carport on 20th")
        client("ana@example.com")
        signIn("ana@example.com")
        browseOneTime()
        rule.waitUntil(60_000) { rule.onAllNodesWithTag(OneTimeOfferCardTestTag).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithTag(OneTimeOfferCardTestTag)[0].performScrollTo().performClick()
        // Claiming opens an order that still needs payment before the handoff.
        tap("Pay and create private handoff")
        see("One-time payment is required before receiving the spot")
        tap("Pay now")
        see("Complete payment in Stripe, then return here to check this reservation.")
        // Pay now sends a VIEW intent for the hosted checkout; Robolectric records it instead of
        // opening a browser.
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "checkout.stripe.com", opened.action to opened.data?.host)
        // Back from the browser without paying: the order poll finds it still unpaid.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // No payment was marked on the server, so the poll reports it unconfirmed and the order
        // shows as pending.
        see("One-time payment is not yet confirmed.")
        see("Payment pending")
    }

    @Test
    fun myOrdersConfirmReceiptOrCancelWithAFullRefund() {
        val buyer = client("ana@example.com")
        // Two paid orders for the same buyer: the first is confirmed below and the other is
        // cancelled.
        paidOrder(buyer, "Carport on 20th")
        paidOrder(buyer, "Driveway by the bakery")
        signIn("ana@example.com")
        openOneTimeReservations()
        // Index 0 is the reservation confirmed here; index 1 is used later for the cancellation.
        rule.onAllNodes(hasText("View reservation") and hasClickAction())[0].performClick()
        see("Payment confirmed. The buyer can confirm receipt after receiving the spot.")
        tap("Confirm receipt")
        // The second Confirm receipt is the dialog's button, singled out by its dialog ancestor.
        tap("Confirm receipt", hasText("Confirm receipt") and hasClickAction() and hasAnyAncestor(isDialog()))
        // Waits until neither the dialog button nor the page action is left on screen.
        rule.waitUntil(60_000) { rule.onAllNodes(hasText("Confirm receipt")).fetchSemanticsNodes().isEmpty() }
        // Goes back to the list so the other reservation can be opened.
        rule.onNodeWithContentDescription("Back").performClick()
        see("View reservation")
        rule.onAllNodes(hasText("View reservation") and hasClickAction())[1].performClick()
        tap("Cancel and request full refund")
        see("Cancelled. Full refund confirmed.")
    }

    @Test
    fun aSupportRequestOnAnOrderIsReceived() {
        // The buyer's order is already paid before sign-in, so the support actions are available.
        paidOrder(client("ana@example.com"), "Carport on 20th")
        signIn("ana@example.com")
        openOneTimeReservations()
        tap("View reservation")
        // The reason chosen here appears in lower case in the acknowledgement checked at the end.
        tap("Spot not received")
        type("What needs help?", "The gate code did not work.")
        tap("Send request")
        see("Your support request was received.")
        see("handoff not received")
    }
}
