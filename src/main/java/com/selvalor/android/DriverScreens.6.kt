/*
 * Composable pieces of a driver booking screen: a button that requests a price quote, a panel with
 * overstay and cancellation terms, and the payment follow-up actions. All state lives in
 * MutableState holders passed in by the caller, so these functions read and write shared values
 * rather than owning any. BookingQuoteItem gates its button on those values and hands them to
 * launchQuoteRequest, which runs fetchBookingQuote in the caller's coroutine scope.
 * BookingPaymentActionsItem uses the pending-payment flag and checkout URL to choose which buttons
 * appear, and requests a status check by writing to the poll state holders.
 */
package com.selvalor.android

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.QuoteRecord
import com.selvalor.android.core.SpotPublic
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.BookingQuoteItem(
    scope: CoroutineScope,
    period: String,
    startsAt: Instant,
    extensionOf: String?,
    clockNowState: MutableState<Instant>,
    quoteState: MutableState<QuoteRecord?>,
    messageState: MutableState<UiFeedback>,
    api: SelvaLorApi,
    spot: SpotPublic,
    selectedVehicleState: MutableState<String?>,
    chosenDuration: Int,
    calendarUnitsTextState: MutableState<String>,
    holdIdState: MutableState<String?>,
    holdExpiresAtEpochState: MutableState<Long?>,
    hostedCheckoutStartedState: MutableState<Boolean>,
    holdKeyState: MutableState<String?>,
    checkoutKeyState: MutableState<String?>,
    emailVerified: Boolean,
    startValidationError: String?,
    busyState: MutableState<Boolean>,
    hostedCheckoutUrlState: MutableState<String?>,
    paymentPendingState: MutableState<Boolean>,
    checkoutReviewRequiredState: MutableState<Boolean>,
) {
    // Caching the click lambda on its inputs gives the button the same onClick across
    // recompositions, and builds a new one only when a captured value such as startsAt or
    // chosenDuration changes.
    val requestQuote = remember(
        scope,
        period,
        startsAt,
        extensionOf,
        clockNowState,
        quoteState,
        messageState,
        api,
        spot,
        selectedVehicleState,
        chosenDuration,
        calendarUnitsTextState,
        holdIdState,
        holdExpiresAtEpochState,
        hostedCheckoutStartedState,
        holdKeyState,
        checkoutKeyState,
    ) {
        {
            launchQuoteRequest(
                scope = scope,
                period = period,
                startsAt = startsAt,
                extensionOf = extensionOf,
                api = api,
                spot = spot,
                chosenDuration = chosenDuration,
                clockNowState = clockNowState,
                quoteState = quoteState,
                messageState = messageState,
                busyState = busyState,
                selectedVehicleState = selectedVehicleState,
                calendarUnitsTextState = calendarUnitsTextState,
                holdIdState = holdIdState,
                hostedCheckoutUrlState = hostedCheckoutUrlState,
                holdExpiresAtEpochState = holdExpiresAtEpochState,
                hostedCheckoutStartedState = hostedCheckoutStartedState,
                holdKeyState = holdKeyState,
                checkoutKeyState = checkoutKeyState,
            )
        }
    }
    // Hourly bookings run from 15 minutes to 18 hours in 15-minute steps.
    val validDuration = if (period == "hour") {
        // For example, 90 passes, while 100 fails because 100 % 15 is 10, and 1095 fails because
        // it is over 1080.
        chosenDuration in 15..1080 && chosenDuration % 15 == 0
    } else {
        // Other periods read a unit count from free text, so "3" is valid, but "", "0", "-2" and
        // "abc" all give false.
        calendarUnitsTextState.value.toIntOrNull()?.let { it > 0 } ?: false
    }
    // Every condition must hold, so an in-flight request, a pending payment or a required checkout
    // review blocks a new quote while checkout is under way.
    val quoteActionEnabled = !busyState.value &&
        !paymentPendingState.value &&
        !checkoutReviewRequiredState.value &&
        emailVerified &&
        selectedVehicleState.value != null &&
        startValidationError == null &&
        validDuration
    val quoteLabel = if (extensionOf == null) "Get exact price" else "Get extension price"
    // The first quote gets a full-width primary button, and later re-quotes get a lighter text
    // button, with the same label and handler.
    if (quoteState.value == null) {
        BrandButton(onClick = requestQuote, modifier = Modifier.fillMaxWidth(), enabled = quoteActionEnabled) {
            Text(quoteLabel)
        }
    } else {
        BrandTextButton(onClick = requestQuote, enabled = quoteActionEnabled) { Text(quoteLabel) }
    }
}

/**
 * Returns as soon as the coroutine is launched, and the fetch runs inside the given scope, so it
 * stops if that scope is cancelled.
 */
private fun launchQuoteRequest(
    scope: CoroutineScope,
    period: String,
    startsAt: Instant,
    extensionOf: String?,
    api: SelvaLorApi,
    spot: SpotPublic,
    chosenDuration: Int,
    clockNowState: MutableState<Instant>,
    quoteState: MutableState<QuoteRecord?>,
    messageState: MutableState<UiFeedback>,
    busyState: MutableState<Boolean>,
    selectedVehicleState: MutableState<String?>,
    calendarUnitsTextState: MutableState<String>,
    holdIdState: MutableState<String?>,
    hostedCheckoutUrlState: MutableState<String?>,
    holdExpiresAtEpochState: MutableState<Long?>,
    hostedCheckoutStartedState: MutableState<Boolean>,
    holdKeyState: MutableState<String?>,
    checkoutKeyState: MutableState<String?>,
) {
    scope.launch {
        fetchBookingQuote(
            period,
            startsAt,
            extensionOf,
            api,
            spot,
            chosenDuration,
            clockNowState,
            quoteState,
            messageState,
            busyState,
            selectedVehicleState,
            calendarUnitsTextState,
            holdIdState,
            hostedCheckoutUrlState,
            holdExpiresAtEpochState,
            hostedCheckoutStartedState,
            holdKeyState,
            checkoutKeyState,
        )
    }
}

/**
 * Always shows the overstay disclosure, with overstayBlockMinor formatted as money in the quote's
 * currency, followed by the cancellation policy or a warning.
 */
@Composable
private fun ColumnScope.BookingCancellationTerms(
            cancellationTerms: String?,
            current: QuoteRecord,
) {
    BrandReadingPanel {
                DriverLabeledValue(
                    "Overstay",
                    current.overstayDisclosure(minorMoney(current.overstayBlockMinor, current.amounts.currency)),
                )
            }
            // When the terms are null, no policy text is shown and a warning tells the driver to
            // get help before paying.
            cancellationTerms?.let { terms ->
                Text("Cancellation refunds depend on when you cancel.", style = MaterialTheme.typography.bodyMedium)
                BrandDisclosure("See policy") { Text(terms, style = MaterialTheme.typography.bodyMedium) }
            } ?: FeedbackMessage("Cancellation terms for this quote are unavailable. Contact Lotwise support before paying.", kind = FeedbackKind.Warning)
}

/**
 * Shows a loading skeleton, the current feedback, and whichever payment buttons the pending state
 * allows, and always offers a way to the bookings list.
 */
@Composable
private fun LazyItemScope.BookingPaymentActionsItem(
    busyState: MutableState<Boolean>,
    messageState: MutableState<UiFeedback>,
    hostedCheckoutUrlState: MutableState<String?>,
    paymentPendingState: MutableState<Boolean>,
    holdExpiresAtEpochState: MutableState<Long?>,
    context: Context,
    pollRequestIDState: MutableState<String?>,
    bookingIdState: MutableState<String?>,
    pollRevisionState: MutableIntState,
    onBookings: () -> Unit,
) {
    // The skeleton only adds a placeholder, and the buttons below stay on screen but are disabled
    // while busy.
    if (busyState.value) {
        BrandSkeletonCards(lines = 2)
    }
    FeedbackMessage(messageState.value)
    // A leftover checkout URL is ignored unless a payment is pending, so it alone never brings
    // back the Continue button.
    val continuePaymentUrl = hostedCheckoutUrlState.value
        ?.takeIf { paymentPendingState.value }
    // The opener gets the hold expiry and poll state holders, so opening checkout can update
    // feedback, the URL and polling in one call.
    continuePaymentUrl?.let { url ->
        val openUrl = remember(holdExpiresAtEpochState, context, url, messageState, pollRequestIDState, bookingIdState, pollRevisionState) {
            { openHostedCheckout(context, url, holdExpiresAtEpochState, messageState, hostedCheckoutUrlState, bookingIdState, pollRequestIDState, pollRevisionState) }
        }
        BrandOutlinedButton(
            onClick = openUrl,
            enabled = !busyState.value,
        ) {
            Text("Continue secure payment")
        }
    }
    // A status check needs both a pending payment and a known booking id, because the id is what
    // gets written into the poll request.
    if (paymentPendingState.value && bookingIdState.value != null) {
        val checkPayment = remember(pollRequestIDState, bookingIdState, pollRevisionState) {
            {
                pollRequestIDState.value = bookingIdState.value
                // Incrementing the revision changes state on every press, even when the booking id
                // is already the same as the last request.
                pollRevisionState.intValue += 1
            }
        }
        BrandOutlinedButton(
            onClick = checkPayment,
            enabled = !busyState.value,
        ) {
            Text("Check payment status")
        }
    }
    // Always shown, regardless of busy or pending state, so the driver can leave without waiting
    // for payment to resolve.
    BrandTextButton(onClick = onBookings) {
        Text("Open my bookings without waiting")
    }
}
