/*
 * Requests a server price quote for a parking booking and writes the outcome into Compose state
 * holders that the caller owns. A local start-time check runs first, and only if it passes is busy
 * set and the API called. A successful quote resets any hold and hosted-checkout state and issues
 * new hold and checkout keys. Each failure kind maps to a warning or error message, while
 * cancellation is rethrown.
 */
package com.selvalor.android

import android.util.Log

import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.BookingErrorPresentation
import com.selvalor.android.core.BookingRequestStage
import com.selvalor.android.core.BookingStartPolicy
import com.selvalor.android.core.ExpiredBookingStartException
import com.selvalor.android.core.SelvaLorApi

import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun requestBookingQuote(
    period: String,
    startsAt: Instant,
    extensionOf: String?,
    api: SelvaLorApi,
    spot: com.selvalor.android.core.SpotPublic,
    chosenDuration: Int,
    clockNow: androidx.compose.runtime.MutableState<Instant>,
    quote: androidx.compose.runtime.MutableState<com.selvalor.android.core.QuoteRecord?>,
    message: androidx.compose.runtime.MutableState<UiFeedback?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    selectedVehicle: androidx.compose.runtime.MutableState<String?>,
    calendarUnitsText: androidx.compose.runtime.MutableState<String>,
    holdId: androidx.compose.runtime.MutableState<String?>,
    hostedCheckoutUrl: androidx.compose.runtime.MutableState<String?>,
    holdExpiresAtEpoch: androidx.compose.runtime.MutableState<Long?>,
    hostedCheckoutStarted: androidx.compose.runtime.MutableState<Boolean>,
    holdKey: androidx.compose.runtime.MutableState<String>,
    checkoutKey: androidx.compose.runtime.MutableState<String>,
) {
    // The same instant feeds the check and, on failure, clockNow, so the displayed clock matches
    // the time the start was judged against; a rejected start never reaches the server and leaves
    // busy untouched.
    val observedStart = Instant.now()
    val preliminaryError = BookingStartPolicy.startError(observedStart, period, startsAt, extensionOf != null)
    if (preliminaryError != null) {
        clockNow.value = observedStart
        quote.value = null
        message.value = UiFeedback.warning(preliminaryError)
        return
    }
    busy.value = true
    try {
        quote.value = null
        // A missing vehicle throws here and falls to the generic Exception handler below, which
        // logs it and shows the generic failure text.
        val vehicle = selectedVehicle.value!!
        // Empty or non-numeric text becomes 0, so "abc" is sent as 0 units.
        val units = calendarUnitsText.value.toIntOrNull() ?: 0
        val priced = api.quote(spot.id, vehicle, startsAt, chosenDuration, period, units, extensionOf)
        quote.value = priced
        // Any hold or checkout from an earlier quote is discarded, and fresh random keys are
        // issued, so later hold and checkout steps start from this quote.
        holdId.value = null
        hostedCheckoutUrl.value = null
        holdExpiresAtEpoch.value = null
        hostedCheckoutStarted.value = false
        holdKey.value = UUID.randomUUID().toString()
        checkoutKey.value = UUID.randomUUID().toString()
        message.value = UiFeedback.info("Review the server price and policy before payment.")
    } catch (cancelled: CancellationException) {
        // Cancellation must propagate instead of being reported as a quote failure.
        throw cancelled
    } catch (expired: ExpiredBookingStartException) {
        // The clock is refreshed before re-running the start check, so the message reflects the
        // current time, then falls back to the exception text and finally a fixed sentence.
        clockNow.value = Instant.now()
        quote.value = null
        val currentError = BookingStartPolicy.startError(clockNow.value, period, startsAt, extensionOf != null)
            ?: expired.message
            ?: "Your selected arrival time has passed."
        message.value = UiFeedback.warning(currentError)
    } catch (error: ApiRequestException) {
        // The presentation decides whether the stale quote is dropped and whether the problem
        // reads as a warning or an error.
        val presentation = BookingErrorPresentation.forApi(error.problem, BookingRequestStage.QUOTE)
        if (presentation.clearQuote) quote.value = null
        message.value =
            if (presentation.requiresBookingReview) UiFeedback.warning(presentation.text)
            else UiFeedback.error(presentation.text)
    } catch (_: IOException) {
        message.value = UiFeedback.error(BookingErrorPresentation.forNetwork(BookingRequestStage.QUOTE).text)
    } catch (error: Exception) {
        Log.e("SelvaLor", "Quote failed", error)
        message.value = UiFeedback.error("SelvaLor could not read the quote. Try requesting it again later.")
    } finally {
        // Runs on every path, including cancellation, so the busy flag never stays set.
        busy.value = false
    }
}
