/*
 * Runs the checkout step for a quote by reusing or creating a reservation hold, requesting a
 * payment handoff for it, and then either opening a hosted checkout page or presenting the Stripe
 * payment sheet. Every result is written into the Compose state holders passed in, so the screen
 * reacts to those values rather than to a return value. `busy` brackets the whole call. Failures
 * become user feedback, not exceptions, except for coroutine cancellation.
 */
package com.selvalor.android

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.BookingErrorPresentation
import com.selvalor.android.core.BookingRequestStage
import com.selvalor.android.core.HostedCheckoutPolicy
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.PaymentHandoffDecoder
import com.selvalor.android.core.QuoteRecord
import com.stripe.android.PaymentConfiguration
import com.stripe.android.paymentsheet.PaymentSheet
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException

internal suspend fun checkoutBooking(api: SelvaLorApi, current: QuoteRecord, context: Context, paymentSheet: PaymentSheet, busy: MutableState<Boolean>, holdId: MutableState<String?>, holdKey: MutableState<String>, holdExpiresAtEpoch: MutableState<Long?>, checkoutKey: MutableState<String>, bookingId: MutableState<String?>, paymentPending: MutableState<Boolean>, hostedCheckoutStarted: MutableState<Boolean>, hostedCheckoutUrl: MutableState<String?>, message: MutableState<UiFeedback?>, pollRequestId: MutableState<String?>, pollRevision: MutableIntState, quote: MutableState<QuoteRecord?>, checkoutReviewRequired: MutableState<Boolean>) {
    busy.value = true
    try {
        // A hold is created only when none is stored. Its id and expiry are saved, so a retry
        // reuses the same hold.
        val reservationHoldId = holdId.value ?: run {
            val response = api.hold(current.id, holdKey.value)
            response.getString("id").also {
                holdId.value = it
                // `expires_at` is parsed as an ISO-8601 instant and stored as epoch milliseconds,
                // which is the unit `canResumeHold` compares against `System.currentTimeMillis()`.
                holdExpiresAtEpoch.value = Instant.parse(response.getString("expires_at")).toEpochMilli()
            }
        }
        val handoff = PaymentHandoffDecoder.decode(api.checkout(reservationHoldId, checkoutKey.value).toString())
        // On a mismatch, `check` throws `IllegalStateException`. The generic `Exception` branch
        // below catches it and sets `checkoutReviewRequired`.
        check(handoff.bookingId == reservationHoldId) { "Checkout did not match the held reservation" }
        bookingId.value = handoff.bookingId
        paymentPending.value = true
        // A non-null `checkoutUrl` selects hosted checkout. Otherwise the in-app sheet uses the
        // `publishableKey` and `clientSecret` from the same handoff.
        if (handoff.checkoutUrl != null) {
            hostedCheckoutStarted.value = true
            if (HostedCheckoutPolicy.canResumeHold(holdExpiresAtEpoch.value, System.currentTimeMillis())) {
                hostedCheckoutUrl.value = handoff.checkoutUrl
                openHostedCheckout(context, handoff.checkoutUrl)
                message.value = UiFeedback.info("Complete payment in Stripe, then return here. SelvaLor must confirm your reservation.")
            } else {
                // Hold has expired: check the booking status instead of opening checkout again.
                hostedCheckoutUrl.value = null
                pollRequestId.value = bookingId.value
                // Incrementing the revision gives observers a changed value even when the poll id
                // equals the one set before.
                pollRevision.intValue++
                message.value = UiFeedback.warning("The hold window has ended. Checking SelvaLor before another payment attempt.")
            }
        } else {
            hostedCheckoutUrl.value = null
            hostedCheckoutStarted.value = false
            // Payment configuration is set to this handoff's key immediately before the sheet is
            // presented.
            PaymentConfiguration.init(context, handoff.publishableKey)
            paymentSheet.presentWithPaymentIntent(handoff.clientSecret, PaymentSheet.Configuration("SelvaLor"))
            message.value = UiFeedback.info("Complete payment in the secure payment sheet. Reservation is pending until SelvaLor confirms it.")
        }
    } catch (cause: CancellationException) {
        // Rethrown so that cancellation propagates; otherwise the `Exception` branch would swallow
        // it.
        throw cause
    } catch (cause: ApiRequestException) {
        // The API problem, together with the `CHECKOUT` stage, decides whether the quote is
        // dropped and whether a review is needed. Review cases are shown as warnings, and
        // everything else as errors.
        val recovery = BookingErrorPresentation.forApi(cause.problem, BookingRequestStage.CHECKOUT)
        if (recovery.clearQuote) quote.value = null
        checkoutReviewRequired.value = recovery.requiresBookingReview
        message.value = if (recovery.requiresBookingReview) UiFeedback.warning(recovery.text) else UiFeedback.error(recovery.text)
    } catch (cause: IOException) {
        // Network failures never clear the quote.
        val recovery = BookingErrorPresentation.forNetwork(BookingRequestStage.CHECKOUT)
        checkoutReviewRequired.value = recovery.requiresBookingReview
        message.value = if (recovery.requiresBookingReview) UiFeedback.warning(recovery.text) else UiFeedback.error(recovery.text)
    } catch (cause: Exception) {
        // Any other failure, including the hold mismatch, always requires a review of
        // reservations.
        checkoutReviewRequired.value = true
        message.value = UiFeedback.warning("Checkout could not be completed. View reservations before retrying payment.")
    } finally {
        // `busy` is reset on every exit path, including cancellation.
        busy.value = false
    }
}
