/*
 * The rules the pay step rests on: which checkout answer is a usable payment route, how long a
 * hold can be resumed, what each confirmation read leads to, and what a failure says per stage.
 */
package com.selvalor.android.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BookingPaymentRulesTest {
    @Test
    fun checkoutAnswerNeedsExactlyOneCompleteRoute() {
        // A hosted route is a booking id plus an https checkout URL on the payment provider's
        // checkout host.
        val hosted = JSONObject().put("booking_id", "b1").put("checkout_url", "https://checkout.stripe.com/c/pay/cs_1")
        assertEquals("https://checkout.stripe.com/c/pay/cs_1", PaymentHandoffDecoder.decode(hosted.toString()).checkoutUrl)
        // A sheet route carries a client secret and a publishable key instead; decoding it leaves
        // checkoutUrl null.
        val sheet = JSONObject().put("booking_id", "b1").put("payment_intent_client_secret", "pi_1_secret_2").put("publishable_key", "pk_test_1")
        assertEquals(null, PaymentHandoffDecoder.decode(sheet.toString()).checkoutUrl)
        // An explicit JSON null checkout_url counts as absent, not as a second route.
        assertEquals(null, PaymentHandoffDecoder.decode(JSONObject(sheet.toString()).put("checkout_url", JSONObject.NULL).toString()).checkoutUrl)
        // Each is refused: both routes mixed, a host that only begins with the allowed name, plain
        // http, user info in the URL, an empty or null publishable key, or a blank booking id.
        listOf(
            JSONObject(hosted.toString()).put("publishable_key", "pk_test_1"),
            JSONObject(hosted.toString()).put("checkout_url", "https://checkout.stripe.com.evil.example/c"),
            JSONObject(hosted.toString()).put("checkout_url", "http://checkout.stripe.com/c"),
            JSONObject(hosted.toString()).put("checkout_url", "https://user@checkout.stripe.com/c"),
            JSONObject(sheet.toString()).put("publishable_key", ""),
            JSONObject(sheet.toString()).put("publishable_key", JSONObject.NULL),
            JSONObject(sheet.toString()).put("booking_id", " "),
        ).forEach { raw ->
            assertThrows(raw.toString(), IllegalArgumentException::class.java) { PaymentHandoffDecoder.decode(raw.toString()) }
        }
    }

    @Test
    fun holdResumesOnlyBeforeItExpires() {
        // With an expiry of 2000, a time of 1999 resumes and 2000 does not; a null expiry never
        // resumes.
        assertTrue(HostedCheckoutPolicy.canResumeHold(2_000, 1_999))
        assertFalse(HostedCheckoutPolicy.canResumeHold(2_000, 2_000))
        assertFalse(HostedCheckoutPolicy.canResumeHold(null, 0))
    }

    @Test
    fun confirmationReadsLeadToTheirOutcome() {
        val poll = BookingConfirmationPollPolicy
        // A final status decides the outcome whatever the count; a pending or missing status
        // retries while the count is below 15 and times out at 15.
        assertEquals(ConfirmationPollOutcome.CONFIRMED, poll.afterRead("confirmed", 0))
        assertEquals(ConfirmationPollOutcome.CONFIRMED, poll.afterRead("completed", 3))
        listOf("payment_failed", "refunded", "hold_expired", "cancelled").forEach {
            assertEquals(it, ConfirmationPollOutcome.FAILED, poll.afterRead(it, 0))
        }
        listOf("hold_active", "payment_pending", null).forEach {
            assertEquals(ConfirmationPollOutcome.RETRY, poll.afterRead(it, 14))
            assertEquals(ConfirmationPollOutcome.TIMED_OUT, poll.afterRead(it, 15))
        }
        // A status outside the known sets is reported as unrecognized, not retried.
        assertEquals(ConfirmationPollOutcome.UNRECOGNIZED, poll.afterRead("paid", 0))
    }

    @Test
    fun failuresArePresentedPerStage() {
        // A request id of 32 hex digits is appended as a reference.
        val expired = ApiError("hold_expired", "This price is no longer held.", "0123456789abcdef0123456789abcdef")
        val atQuote = BookingErrorPresentation.forApi(expired, BookingRequestStage.QUOTE)
        assertEquals(
            "This price is no longer held. Request a new quote before paying. Request reference: 0123456789abcdef0123456789abcdef.",
            atQuote.text,
        )
        // At the quote stage the held quote is cleared and no booking review is asked for.
        assertTrue(atQuote.clearQuote)
        assertFalse(atQuote.requiresBookingReview)
        // At checkout a request id that is not hex is left out of the text.
        val atCheckout = BookingErrorPresentation.forApi(expired.copy(requestId = "not-hex"), BookingRequestStage.CHECKOUT)
        // At checkout the advice points to the reservations list, and a review of bookings is
        // required.
        assertEquals("This price is no longer held. Request a new quote before paying. View reservations before retrying payment.", atCheckout.text)
        assertTrue(atCheckout.requiresBookingReview)

        // An empty server message falls back to a generic sentence, followed by that stage's
        // advice.
        val conflict = ApiError("availability_conflict", "", null)
        assertEquals(
            "SelvaLor could not complete this request. Try requesting the quote again later.",
            BookingErrorPresentation.forApi(conflict, BookingRequestStage.QUOTE).text,
        )
        assertEquals(
            "SelvaLor could not complete this request. View reservations before retrying payment.",
            BookingErrorPresentation.forApi(conflict, BookingRequestStage.CHECKOUT).text,
        )
        // email_unverified adds the step of verifying the email in Account.
        assertEquals(
            "Verification needed. Open Account and verify your email before retrying.",
            BookingErrorPresentation.forApi(ApiError("email_unverified", "Verification needed.", null), BookingRequestStage.QUOTE).text,
        )
        // A network failure asks for a booking review only at the checkout stage.
        assertFalse(BookingErrorPresentation.forNetwork(BookingRequestStage.QUOTE).requiresBookingReview)
        assertTrue(BookingErrorPresentation.forNetwork(BookingRequestStage.CHECKOUT).requiresBookingReview)
    }

    @Test
    fun parkingPassIsOnlyTheConfirmedRequestedBooking() {
        // Thirteen photo URLs, with the one at index 1 replaced by plain http.
        val photos = org.json.JSONArray(List(13) { "https://listings.example/p$it.jpg" }).put(1, "http://listings.example/p1.jpg")
        val pass = JSONObject().put("id", "b1").put("status", "confirmed").put("address", " 12 Oak St ")
            .put("starts_at", "2030-05-01T15:00:00Z").put("ends_at", "2030-05-01T17:00:00Z")
            .put("time_zone", "America/Chicago").put("photo_urls", photos)
        // The pass decodes only when its id matches the requested booking id.
        val decoded = ParkingPass.decode(pass.toString(), "b1")
        // Surrounding spaces are trimmed from the address.
        assertEquals("12 Oak St", decoded.address)
        // Of the 13 photo URLs, 11 survive decoding.
        assertEquals(11, decoded.photos.size)
        // Each is refused: a different requested id, a status other than confirmed, an end equal
        // to the start, or a blank address.
        listOf(
            "b2" to pass,
            "b1" to JSONObject(pass.toString()).put("status", "payment_pending"),
            "b1" to JSONObject(pass.toString()).put("ends_at", "2030-05-01T15:00:00Z"),
            "b1" to JSONObject(pass.toString()).put("address", "  "),
        ).forEach { (id, raw) ->
            assertThrows(raw.toString(), IllegalArgumentException::class.java) { ParkingPass.decode(raw.toString(), id) }
        }
    }
}
