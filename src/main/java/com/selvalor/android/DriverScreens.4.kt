/*
 * Builds the driver's booking review screen as a fixed sequence of keyed lazy-list items: parking
 * details, an email notice when needed, vehicle choice, the quote action, the server quote
 * breakdown, booking status and a footer. All state is owned by the caller and passed in as
 * MutableState holders, so the child builders share one set of holders. For example, quoteState
 * goes to the parking, vehicle and quote-action builders and is also read here to decide whether
 * the quote item exists. The quote and booking items appear only when their holders are non-null.
 */
package com.selvalor.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvalor.android.core.BookingRecord
import com.selvalor.android.core.CalendarAccessPresentation
import com.selvalor.android.core.CancellationPolicyPresentation
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.QuotePresentation
import com.selvalor.android.core.QuoteRecord
import com.selvalor.android.core.SpotPublic
import kotlinx.coroutines.CoroutineScope
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * As a LazyListScope extension this must be called from a lazy list's content lambda, and it only
 * declares items. quoteState.value and bookingState.value are read while the items are declared,
 * so a change to either one changes which items the list contains.
 */
fun LazyListScope.bookingLazyColumn(
    emailVerified: Boolean,
    onBack: () -> Unit,
    startsAt: Instant,
    period: String,
    extensionOf: String?,
    extensionMinutesTextState: MutableState<String>,
    quoteState: MutableState<QuoteRecord?>,
    durationMinutes: Int,
    calendarUnitsTextState: MutableState<String>,
    startValidationError: String?,
    spot: SpotPublic,
    busyState: MutableState<Boolean>,
    paymentPendingState: MutableState<Boolean>,
    checkoutReviewRequiredState: MutableState<Boolean>,
    onUpdateStartsAt: (Instant) -> Unit,
    holdIdState: MutableState<String?>,
    holdExpiresAtEpochState: MutableState<Long>,
    hostedCheckoutStartedState: MutableState<Boolean>,
    holdKeyState: MutableState<String?>,
    checkoutKeyState: MutableState<String?>,
    messageState: MutableState<String?>,
    clockNowState: MutableState<Long>,
    hostedCheckoutUrlState: MutableState<String?>,
    addVehicleExpandedState: MutableState<Boolean>,
    vehiclesState: MutableState<List<String>>,
    selectedVehicleState: MutableState<String?>,
    vehiclesLoadedState: MutableState<Boolean>,
    plateState: MutableState<String>,
    regionState: MutableState<String>,
    makeState: MutableState<String>,
    modelState: MutableState<String>,
    colorState: MutableState<String>,
    scope: CoroutineScope,
    api: SelvaLorApi,
    vehicleTypeState: MutableState<String>,
    chosenDuration: Int,
    bookingState: MutableState<BookingRecord?>,
    pollRequestIdState: MutableState<String?>,
    bookingIdState: MutableState<String?>,
    pollRevisionState: MutableIntState,
    onBookings: () -> Unit,
    context: Context
) {
    // Stable string keys let the lazy list keep each item's identity when the conditional items
    // before it appear or disappear.
    item(key = "parking") {
        BrandBackButton(onBack)
        Text("Review parking", style = MaterialTheme.typography.headlineMedium)
        BrandSection(title = "Your parking", tone = BrandSectionTone.Blue) {
            bookingParkingContent(
                startsAt = startsAt, period = period, extensionOf = extensionOf,
                extensionMinutesTextState = extensionMinutesTextState, quoteState = quoteState,
                durationMinutes = durationMinutes, calendarUnitsTextState = calendarUnitsTextState,
                startValidationError = startValidationError, spot = spot, busyState = busyState,
                paymentPendingState = paymentPendingState,
                checkoutReviewRequiredState = checkoutReviewRequiredState,
                onUpdateStartsAt = onUpdateStartsAt, holdIdState = holdIdState,
                holdExpiresAtEpochState = holdExpiresAtEpochState,
                hostedCheckoutStartedState = hostedCheckoutStartedState,
                holdKeyState = holdKeyState, checkoutKeyState = checkoutKeyState,
                messageState = messageState,
                clockNowState = clockNowState,
                hostedCheckoutUrlState = hostedCheckoutUrlState
            )
        }
    }
    // For unverified accounts the notice sits between parking and vehicle. emailVerified is also
    // passed to the vehicle and quote-action builders.
    if (!emailVerified) {
        item(key = "verify_email") {
            VerifyEmailNotice()
        }
    }
    // The vehicle section gets the same quote, busy and payment holders as the parking section,
    // plus its own form holders for adding a vehicle.
    item(key = "vehicle") {
        BrandSection(title = "Choose a vehicle", tone = BrandSectionTone.Teal) {
            bookingVehicleContent(
                addVehicleExpandedState = addVehicleExpandedState, vehiclesState = vehiclesState,
                extensionOf = extensionOf, selectedVehicleState = selectedVehicleState,
                quoteState = quoteState, busyState = busyState,
                paymentPendingState = paymentPendingState,
                checkoutReviewRequiredState = checkoutReviewRequiredState,
                vehiclesLoadedState = vehiclesLoadedState, plateState = plateState,
                regionState = regionState, makeState = makeState, modelState = modelState,
                colorState = colorState, scope = scope, api = api,
                vehicleTypeState = vehicleTypeState, messageState = messageState,
                emailVerified = emailVerified
            )
        }
    }
    // The quote action is always emitted, even after a quote exists. It receives the hold,
    // checkout and payment holders that the parking section also uses, so both sections see one
    // state of hold and payment progress.
    item(key = "quote_cta") {
        bookingQuoteCta(
            scope = scope, period = period, startsAt = startsAt, extensionOf = extensionOf,
            clockNowState = clockNowState, quoteState = quoteState, messageState = messageState,
            api = api, spot = spot, selectedVehicleState = selectedVehicleState,
            chosenDuration = chosenDuration, calendarUnitsTextState = calendarUnitsTextState,
            holdIdState = holdIdState, holdExpiresAtEpochState = holdExpiresAtEpochState,
            hostedCheckoutStartedState = hostedCheckoutStartedState, holdKeyState = holdKeyState,
            checkoutKeyState = checkoutKeyState, emailVerified = emailVerified,
            startValidationError = startValidationError, busyState = busyState,
            hostedCheckoutUrlState = hostedCheckoutUrlState,
            paymentPendingState = paymentPendingState,
            checkoutReviewRequiredState = checkoutReviewRequiredState
        )
    }
    // Server quote
    val quote = quoteState.value
    if (quote != null) {
        item(key = "quote") {
            val amounts = QuotePresentation.fromServer(quote.amounts)
            // The pattern gives an abbreviated month, the day, the four-digit year, a 12-hour time
            // with an AM/PM marker and the zone's short name.
            val fmt = DateTimeFormatter.ofPattern("MMM d, yyyy · h:mm a z")
            // Falls back to the device zone when the quote's zone id cannot be parsed
            val spotZone = runCatching { ZoneId.of(quote.timeZone) }.getOrDefault(ZoneId.systemDefault())
            // Terms are picked by the quote's cancellation policy version. The same quote is
            // passed to the before-pay section with them.
            val cancellationTerms = CancellationPolicyPresentation.termsFor(quote.cancellationPolicyVersion)
            Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack)) {
                BrandSection(title = "Schedule", tone = BrandSectionTone.Teal) {
                    // Start and end are shown in the spot's zone rather than the device's, so they
                    // match the spot's local clock unless the fallback above applies.
                    DriverLabeledValue("Start", quote.startsAt.atZone(spotZone).format(fmt))
                    DriverLabeledValue("End", quote.endsAt.atZone(spotZone).format(fmt))
                    // Calendar access lines are shown only when the quote carries calendarAccess.
                    // Each line from the presentation helper becomes its own Text.
                    quote.calendarAccess?.let { access ->
                        CalendarAccessPresentation.lines(access).forEach { line ->
                            Text(line)
                        }
                    }
                }
                // Every amount is in minor units and uses the single currency from
                // QuotePresentation, so all receipt lines share one currency.
                BrandSection(title = "Price breakdown", tone = BrandSectionTone.Blue) {
                    ReceiptAmount("Parking", amounts.parkingMinor, amounts.currency)
                    // The unit-price line appears only when the quote has a billing rate. It shows
                    // the server's quantity label times the formatted unit price and is not
                    // recalculated here.
                    quote.billingRate?.let { rate ->
                        val unit = minorMoney(rate.unitPriceMinor, amounts.currency)
                        Text("${rate.quantityLabel} × $unit", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    ReceiptAmount("Tax", amounts.taxMinor, amounts.currency)
                    ReceiptAmount("Driver service fee", amounts.driverServiceFeeMinor, amounts.currency)
                    HorizontalDivider()
                    // The total is the server-derived driverTotalMinor and is not a sum of the
                    // lines above. It is emphasized to set it apart.
                    ReceiptAmount("Total", amounts.driverTotalMinor, amounts.currency, emphasized = true)
                }
                BrandSection(title = "Before you pay", tone = BrandSectionTone.Amber) {
                    bookingBeforePayContent(
                        cancellationTerms,
                        quote
                    )
                }
            }
        }
    }
    // Booking status
    val booking = bookingState.value
    // Booking status is shown only when bookingState holds a record, whatever the quote state.
    if (booking != null) {
        item(key = "booking") {
            ReservationStatus(booking.status)
            // The comparison is exact and case-sensitive. Only the status string "confirmed" adds
            // the hint; any other status shows the status alone.
            if (booking.status == "confirmed") {
                Text("Open Reservations to view directions and access details.")
            }
        }
    }

    // The footer is always the last item. It gets the polling request id, booking id and revision
    // counter together with the Context and the checkout and hold holders.
    item(key = "footer") {
        bookingFooter(
            pollRequestIdState = pollRequestIdState, bookingIdState = bookingIdState,
            pollRevisionState = pollRevisionState, onBookings = onBookings,
            busyState = busyState, messageState = messageState,
            hostedCheckoutUrlState = hostedCheckoutUrlState, paymentPendingState = paymentPendingState,
            holdExpiresAtEpochState = holdExpiresAtEpochState, context = context
        )
    }
}
