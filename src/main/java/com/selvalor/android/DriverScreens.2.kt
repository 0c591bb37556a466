/*
 * Drives the confirm-and-pay screen for reserving a parking spot or extending an existing booking.
 * The driver picks or enters a vehicle and requests a quote. The flow then creates a hold and a
 * booking, and pays either in the Stripe PaymentSheet or in a hosted checkout page opened in a
 * browser. Any path that may have taken money converges on one polling effect. It reads the
 * booking by `confirmationRequestID` until a policy reports a final outcome. Most flow state lives
 * in `rememberSaveable`, so a pending checkout, its idempotency keys and the poll target survive
 * activity recreation and the return from the browser.
 */
package com.selvalor.android

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.BookingConfirmationPollPolicy
import com.selvalor.android.core.BookingRecord
import com.selvalor.android.core.BookingStartPolicy
import com.selvalor.android.core.CancellationPolicyPresentation
import com.selvalor.android.core.ConfirmationPollOutcome
import com.selvalor.android.core.HostedCheckoutPolicy
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.ProblemError
import com.selvalor.android.core.QuotePresentation
import com.selvalor.android.core.QuoteRecord
import com.selvalor.android.core.SpotPublic
import com.selvalor.android.core.canOpenParkingPass
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import com.stripe.android.paymentsheet.PaymentSheetResultCallback
import java.net.URI
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Stores a null quote as an empty string and turns an empty string back into null, so a nullable
 * record fits a saveable `String`. Non-null values round-trip through `serialize` and
 * `deserialize`.
 */
private val nullableQuoteRecordSaver = Saver<QuoteRecord?, String>(
    save = { it?.serialize().orEmpty() },
    restore = { it.takeIf(String::isNotEmpty)?.let(QuoteRecord::deserialize) },
)

/**
 * Same null-as-empty-string scheme as the quote saver, applied to the booking record.
 */
private val nullableBookingRecordSaver = Saver<BookingRecord?, String>(
    save = { it?.serialize().orEmpty() },
    restore = { it.takeIf(String::isNotEmpty)?.let(BookingRecord::deserialize) },
)

/**
 * Same null-as-empty-string scheme for a spot record.
 */
private val nullableSpotPublicSaver = Saver<SpotPublic?, String>(
    save = { it?.serialize().orEmpty() },
    restore = { it.takeIf(String::isNotEmpty)?.let(SpotPublic::deserialize) },
)

/**
 * Saves a `JSONObject` as its JSON text and rebuilds it with the `JSONObject(String)` constructor;
 * null maps to and from an empty string.
 */
private val nullableJsonObjectSaver = Saver<JSONObject?, String>(
    save = { it?.toString().orEmpty() },
    restore = { it.takeIf(String::isNotEmpty)?.let(::JSONObject) },
)

/**
 * `period` is matched against "hour", "month" and other values, which are treated as days.
 * `extensionOf` switches the screen into extension mode. `durationMinutes` seeds the extension
 * minutes field and is the duration sent for every non-hourly or non-extension request.
 */
@Composable
fun BookingScreen(
    api: SelvaLorApi,
    spot: SpotPublic,
    period: String,
    startsAt: Instant,
    durationMinutes: Int,
    emailVerified: Boolean,
    onBack: () -> Unit,
    onBookings: () -> Unit,
    extensionOf: String? = null,
    extensionVehicleID: String? = null,
    initialCalendarUnits: Int = 1,
    onUpdateStartsAt: ((Instant) -> Unit)? = null,
    onParkingPass: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    // Holds the booking ID whose confirmation already fired haptics and the parking-pass callback.
    // Because it is saveable, a poll re-run after recreation does not repeat them.
    var acknowledgedConfirmation by rememberSaveable { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Kept with plain `remember`, so the list is fetched again after recreation. Until
    // `vehiclesLoaded` becomes true, the vehicle item shows only a loading line.
    var vehicles by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var vehiclesLoaded by remember { mutableStateOf(false) }

    // Null hides the add-vehicle form. Any non-null value shows it, and only the empty-list button
    // ever sets it.
    var showAddVehicle by rememberSaveable { mutableStateOf<Boolean?>(null) }
    // An extension preselects the vehicle of the booking being extended. When this stays null, the
    // quote request is built from the typed vehicle fields instead.
    var selectedVehicle by rememberSaveable { mutableStateOf(extensionVehicleID) }

    // A non-null quote removes the "Review price" button and shows the receipt, the cancellation
    // terms and the checkout footer.
    var quote by rememberSaveable(stateSaver = nullableQuoteRecordSaver) {
        mutableStateOf<QuoteRecord?>(null)
    }
    var booking by rememberSaveable(stateSaver = nullableBookingRecordSaver) {
        mutableStateOf<BookingRecord?>(null)
    }
    // Set as soon as `createBooking` returns. The poll effect only runs for this exact ID, and
    // every error path after booking creation falls back to polling it.
    var createdBookingID by rememberSaveable { mutableStateOf<String?>(null) }
    // Setting this to a booking ID starts the confirmation poll. The poll clears it again when it
    // finishes, unless a newer request has replaced it.
    var confirmationRequestID by rememberSaveable { mutableStateOf<String?>(null) }
    // Hold details from `createHold`. The expiry, in epoch milliseconds, is used on browser return
    // to decide whether the old checkout session can still be resumed.
    var holdID by rememberSaveable { mutableStateOf<String?>(null) }
    var holdExpiresAtEpoch by rememberSaveable { mutableStateOf<Long?>(null) }
    // Idempotency key for `createHold`. It is saveable, so a retry after recreation reuses the
    // same key. The server may replace it through `keyToRetainForRetry`.
    var holdKey by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    // Idempotency key for `createBooking`. It is derived from the hold key and hold ID, and
    // replaced with a fresh UUID only when a checkout error is not one of the stable cases.
    var checkoutKey by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    var paymentSubmitted by rememberSaveable { mutableStateOf(false) }
    // URL of the open hosted checkout. It is unsaved, so recreation drops it, and the cancellation
    // handler then relies on `hostedCheckoutPending` alone.
    var checkoutSession by remember { mutableStateOf<String?>(null) }
    // True while payment happens in the external browser rather than in PaymentSheet. This changes
    // the retry wording and enables the resume hook.
    var hostedCheckoutPending by rememberSaveable { mutableStateOf(false) }
    // Incremented to restart the poll even when `confirmationRequestID` already holds the same
    // booking ID. A running loop compares its captured revision against this value and stops when
    // they differ.
    var confirmationPollRevision by rememberSaveable { mutableIntStateOf(0) }
    // Set when checkout fails with `availability_conflict`. It hides the footer and shows a card
    // that sends the driver back. A new quote resets it.
    var pricingReviewRequired by rememberSaveable { mutableStateOf(false) }
    var message by rememberSaveable(stateSaver = uiFeedbackSaver) {
        mutableStateOf<UiFeedback?>(null)
    }
    // Not saved, so a recreated screen never starts out disabled by a request it no longer tracks.
    var loading by remember { mutableStateOf(false) }
    // Calendar-unit count typed or shown for new bookings. It is sent as `calendarUnits`, falling
    // back to 0 when the text is empty or not numeric.
    var formDuration by rememberSaveable {
        mutableStateOf(initialCalendarUnits.toString())
    }
    var extensionDuration by rememberSaveable {
        mutableStateOf(durationMinutes.toString())
    }
    // Only an hourly extension takes its minutes from the editable field. For example, a field of
    // "90" gives 90, and an empty field gives 0 for the server to judge. All other cases use
    // `durationMinutes` unchanged.
    val duration = if (extensionOf != null && period == "hour") {
        extensionDuration.toIntOrNull() ?: 0
    } else {
        durationMinutes
    }

    var plate by rememberSaveable { mutableStateOf("") }
    var licenseState by rememberSaveable { mutableStateOf("") }
    var make by rememberSaveable { mutableStateOf("") }
    var model by rememberSaveable { mutableStateOf("") }
    var color by rememberSaveable { mutableStateOf("") }
    var series by rememberSaveable { mutableStateOf("sedan") }

    // The state is recreated whenever `startsAt` changes, and writing to it recomposes the screen
    // so `bookingStartError` is recomputed against the current time.
    val startClock = remember(startsAt) { mutableStateOf(Instant.now()) }
    // Ticks the clock until the start time passes, then stops. For a start 5 minutes away, it
    // waits 60.05 s, then again, until about 30 s remain. It then waits 30.05 s, finds remaining ≤
    // 0, and breaks.
    LaunchedEffect(startsAt) {
        while (true) {
            val now = Instant.now()
            startClock.value = now
            val remaining = startsAt.toEpochMilli() - now.toEpochMilli()
            if (remaining <= 0) break
            // The cap keeps the start check fresh at least every minute. The extra 50 ms makes the
            // final tick land just after `startsAt` instead of just before it.
            delay(remaining.coerceAtMost(60_000) + 50)
        }
    }
    // A non-null result is shown in red and disables both the quote button and the payment button.
    val bookingStartError = BookingStartPolicy.startError(
        now = startClock.value,
        period = period,
        startsAt = startsAt,
        isExtension = extensionOf != null,
    )
    // Resuming only makes sense when a hosted checkout was launched for a booking that already
    // exists.
    val hostedCheckoutResumeAvailable = hostedCheckoutPending &&
        paymentSubmitted &&
        createdBookingID != null

    // Runs when the driver returns from the hosted checkout. It is re-created when its keys
    // change, so it always reads the current hold expiry and booking ID.
    val onHostedCheckoutResumed = remember(holdExpiresAtEpoch, createdBookingID, confirmationRequestID) {
        {
            val expiresAt = holdExpiresAtEpoch
            // Past the hold expiry, the old checkout URL is dropped so it is not reused. The
            // booking is still polled, because the payment may already have gone through.
            if (!HostedCheckoutPolicy.canResumeHold(expiresAt, System.currentTimeMillis())) {
                checkoutSession = null
            }
            // Points the poll at the created booking and bumps the revision. This restarts the
            // effect even when it was already polling that same ID.
            createdBookingID?.let { bookingID ->
                confirmationRequestID = bookingID
                confirmationPollRevision += 1
            }
            Unit
        }
    }
    // Calls the resume lambda when a hosted checkout is pending. The hook itself is defined
    // outside this screen.
    OnHostedCheckoutResume(hostedCheckoutResumeAvailable, onHostedCheckoutResumed)

    // The callback only records the outcome. Confirmation is never assumed from PaymentSheet
    // alone; it comes from the server poll that a completed result triggers.
    val paymentSheet = PaymentSheet.Builder(
        PaymentSheetResultCallback { result ->
            when (result) {
                is PaymentSheetResult.Completed -> {
                    // Marking the payment as submitted hides the checkout footer, so a second
                    // payment cannot be started while the booking is confirmed.
                    paymentSubmitted = true
                    message = UiFeedback.info("Payment submitted. Checking reservation status with SelvaLor.")
                    // Without a booking ID there is nothing to poll, so the info message is
                    // replaced with one that sends the driver to Reservations.
                    if (createdBookingID != null) {
                        confirmationRequestID = createdBookingID
                    } else {
                        message = UiFeedback.warning("Payment submitted. Open Reservations and pull down to update the status before trying again.")
                    }
                }
                is PaymentSheetResult.Canceled -> {
                    // After a cancel or a failure, the footer comes back so the same quote can be
                    // retried.
                    paymentSubmitted = false
                    message = UiFeedback.info("Payment canceled. The space is not reserved.")
                }
                is PaymentSheetResult.Failed -> {
                    paymentSubmitted = false
                    message = UiFeedback.error("Payment could not be completed. Review the hold before retrying.")
                }
            }
        },
    ).build()

    // Confirmation poll. It re-launches whenever the target ID, the created booking or the
    // revision changes, and Compose cancels the previous run at that point.
    LaunchedEffect(confirmationRequestID, createdBookingID, confirmationPollRevision) {
        // A null target means no confirmation is wanted, so clearing the ID from inside the loop
        // ends the effect without a new poll.
        val bookingID = confirmationRequestID ?: return@LaunchedEffect
        // Guards against a stale or mismatched target. Only the booking created on this screen is
        // polled.
        if (bookingID != createdBookingID) return@LaunchedEffect
        // Captured so a later bump, which starts a newer poll, makes this run exit and leave the
        // request ID alone.
        val requestRevision = confirmationPollRevision
        var attempt = 0
        try {
            while (true) {
                // Each read returns a booking or null. Cancellation is rethrown so the effect can
                // stop. Other failures become null and are handled by the policy below as an
                // unreachable read.
                val status = try {
                    api.booking(bookingID)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: ApiRequestException) {
                    // Access problems will not fix themselves through retries, so the poll stops
                    // at once. The `finally` block still clears the request ID.
                    if (error.problem.code in setOf("unauthorized", "forbidden", "email_unverified")) {
                        message = UiFeedback.error(
                            "${error.problem.message} Open Reservations after restoring account access.",
                        )
                        return@LaunchedEffect
                    }
                    null
                } catch (error: Exception) {
                    null
                }
                // Bails out if the effect was cancelled while the request was running, before any
                // state is written.
                currentCoroutineContext().ensureActive()
                // If the target or revision moved on during the read, this result belongs to an
                // older request and is discarded.
                if (confirmationRequestID != bookingID || confirmationPollRevision != requestRevision) {
                    return@LaunchedEffect
                }
                // A failed read keeps the last known booking instead of blanking it.
                if (status != null) {
                    booking = status
                }
                // The policy maps the latest status and the attempt count to one of five outcomes.
                // A null status means the read failed. RETRY loops, and every other outcome ends
                // the poll.
                when (BookingConfirmationPollPolicy.afterRead(status?.status, attempt)) {
                    ConfirmationPollOutcome.CONFIRMED -> {
                        paymentSubmitted = false
                        checkoutSession = null
                        quote = null
                        message = UiFeedback.success("Reservation confirmed by SelvaLor. Open Reservations for access details.")
                        // Runs the one-time confirmation side effects only for a booking not yet
                        // acknowledged. The parking pass opens only when `canOpenParkingPass`
                        // allows it at this moment.
                        if (acknowledgedConfirmation != bookingID) {
                            acknowledgedConfirmation = bookingID
                            haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                            if (status != null && canOpenParkingPass(status, Instant.now())) {
                                onParkingPass?.invoke(bookingID)
                            }
                        }
                        break
                    }

                    ConfirmationPollOutcome.FAILED -> {
                        paymentSubmitted = false
                        checkoutSession = null
                        // A `payment_failed` status keeps the quote, so the footer can offer
                        // payment again. Any other failure clears it, so a fresh price has to be
                        // requested.
                        if (status?.status != "payment_failed") quote = null
                        message = UiFeedback.warning(
                            "SelvaLor reports ${status?.status}. This space is not confirmed. Review Reservations before trying payment again.",
                        )
                        break
                    }

                    // `paymentSubmitted` is left true here, so the footer stays hidden and the
                    // driver is pushed to check Reservations before paying again.
                    ConfirmationPollOutcome.TIMED_OUT -> {
                        message = UiFeedback.warning(
                            "SelvaLor could not confirm this reservation after repeated checks. Open Reservations and pull down before trying payment again.",
                        )
                        break
                    }

                    ConfirmationPollOutcome.UNRECOGNIZED -> {
                        checkoutSession = null
                        message = UiFeedback.warning(
                            "SelvaLor returned a reservation status this app cannot interpret. Open Reservations for the latest status.",
                        )
                        break
                    }

                    // The wording depends on why the retry happened: a failed read, a pending
                    // browser checkout, or a normal wait after PaymentSheet.
                    ConfirmationPollOutcome.RETRY -> {
                        message = UiFeedback.warning(
                            when {
                                status == null -> "Could not reach SelvaLor for a status update. Retrying; do not pay again."
                                hostedCheckoutPending -> "Checking payment status with SelvaLor. Do not start another checkout."
                                else -> "Payment submitted. Waiting for SelvaLor to confirm the reservation."
                            },
                        )
                        // Polls every 2 s. The attempt count lets `BookingConfirmationPollPolicy`
                        // decide when to report TIMED_OUT.
                        delay(2_000)
                        attempt += 1
                    }
                }
            }
        } finally {
            // Clears the target only if it still belongs to this run, so a request set by a newer
            // poll or by checkout is not wiped.
            if (confirmationRequestID == bookingID && confirmationPollRevision == requestRevision) {
                confirmationRequestID = null
            }
        }
    }

    // Fetches saved vehicles whenever the signed-in user changes.
    LaunchedEffect(api.currentUserId) {
        // With no user, nothing is fetched, so `vehiclesLoaded` stays false and the loading line
        // remains.
        if (api.currentUserId.isNullOrBlank()) return@LaunchedEffect
        try {
            vehicles = api.vehicles()
            vehiclesLoaded = true
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiRequestException) {
            message = UiFeedback.error(error.problem.message)
        } catch (error: Exception) {
            message = UiFeedback.error("Could not load vehicles. Check your connection.")
        }
    }

    // Scrolls when a new quote arrives, keyed on the quote ID.
    LaunchedEffect(quote?.id) {
        if (quote != null) {
            // The email notice, when shown, adds one item before the others. The target index is
            // therefore one higher for unverified accounts. This works because every item above it
            // is always emitted.
            val quoteItemIndex = if (!emailVerified) 4 else 3
            listState.animateScrollToItem(index = quoteItemIndex)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Takes the remaining height, so the checkout footer below stays pinned to the bottom
        // while the list scrolls.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            state = listState,
            contentPadding = PaddingValues(SelvaLorSpacing.screen),
            verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack),
        ) {
            item { Wayfinding("Confirm & pay") }
            // An optional item; `quoteItemIndex` above accounts for it.
            if (!emailVerified) item { SelvaLorNotice(SelvaLorCopy.EMAIL_VERIFY_REQUIRED) }
            item { ContextualFeedback(message) }

            item {
                SelvaLorCard {
                    Column(
                        Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            spot.title,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            spot.neighborhood,
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            SelvaLorPresentation.durationLabel(period, duration),
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            SelvaLorPresentation.startLabel(startsAt, period),
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // "Change time" is offered only for new bookings, and only when the caller
                        // can update the start. It navigates back rather than editing here.
                        if (extensionOf == null && onUpdateStartsAt != null) {
                            TextButton(
                                onClick = onBack,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text("Change time")
                            }
                        }
                        if (extensionOf != null) {
                            // In extension mode only hourly bookings are editable. The field keeps
                            // digits only, at most 3, and the hint shows the spot's range in
                            // minutes; a maximum of 8 hours shows as 480.
                            when (period) {
                                "month" -> Text(
                                    "Months",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                "hour" -> OutlinedTextField(
                                    value = extensionDuration,
                                    onValueChange = { extensionDuration = it.filter(Char::isDigit).take(3) },
                                    label = { Text("Total minutes") },
                                    enabled = !loading,
                                    singleLine = true,
                                    shape = RoundedCornerShape(SelvaLorRadius.field),
                                    supportingText = { Text("${spot.minimumHourMinutes} to ${spot.maximumHourHours * 60}") },
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                else -> OutlinedTextField(
                                    value = duration.toString(),
                                    onValueChange = {},
                                    label = { Text("Days") },
                                    enabled = false,
                                    singleLine = true,
                                    shape = RoundedCornerShape(SelvaLorRadius.field),
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        } else {
                            // For new bookings the hourly count is editable, with the same
                            // digits-only, 3-character limit. Days are shown read-only from
                            // `formDuration`.
                            when (period) {
                                "hour" -> OutlinedTextField(
                                    value = formDuration,
                                    onValueChange = {
                                        formDuration = it.filter(Char::isDigit).take(3)
                                    },
                                    label = { Text("Hours") },
                                    enabled = !loading,
                                    singleLine = true,
                                    shape = RoundedCornerShape(16.dp),
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                "month" -> Text(
                                    "Months",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                else -> OutlinedTextField(
                                    value = formDuration,
                                    onValueChange = { },
                                    label = { Text("Days") },
                                    enabled = false,
                                    singleLine = true,
                                    shape = RoundedCornerShape(16.dp),
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                    }
                }
            }

            item {
                // The item is emitted even when there is no error, so item positions below it stay
                // fixed.
                if (bookingStartError != null) {
                    Text(
                        text = bookingStartError,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
            item {
                // The branches are checked in order, so the add form wins over the vehicle list
                // once it is opened.
                when {
                    !vehiclesLoaded -> Text("Loading vehicles…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Typed vehicle details. They are used only when no saved vehicle is selected,
                    // and checked when the quote is requested.
                    showAddVehicle != null -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        SegmentedText(
                            "Body type",
                            listOf("sedan" to "Sedan", "suv" to "SUV", "pickup" to "Pickup"),
                            series,
                            onSelected = { series = it },
                        )
                        OutlinedTextField(value = plate, onValueChange = { plate = it }, label = { Text("Plate") }, singleLine = true, shape = RoundedCornerShape(16.dp))
                        OutlinedTextField(value = licenseState, onValueChange = { licenseState = it }, label = { Text("State") }, singleLine = true, shape = RoundedCornerShape(16.dp))
                        OutlinedTextField(value = make, onValueChange = { make = it }, label = { Text("Make") }, singleLine = true, shape = RoundedCornerShape(16.dp))
                        OutlinedTextField(value = model, onValueChange = { model = it }, label = { Text("Model") }, singleLine = true, shape = RoundedCornerShape(16.dp))
                        OutlinedTextField(value = color, onValueChange = { color = it }, label = { Text("Color") }, singleLine = true, shape = RoundedCornerShape(16.dp))
                    }
                    // Preselects a body type from the spot's vehicle class, compared
                    // case-insensitively, before opening the form. Unknown classes default to
                    // sedan.
                    vehicles.isEmpty() -> OutlinedButton(onClick = {
                        series = when (spot.vehicleClass.lowercase()) {
                            "compact" -> "sedan"
                            "midsize" -> "suv"
                            "fullsize", "oversized" -> "pickup"
                            else -> "sedan"
                        }
                        showAddVehicle = true
                    }) { Text("Add a vehicle") }
                    else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            "Choose a vehicle",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Each saved vehicle is a selectable row, matched by its `id` string.
                        // `optString` yields an empty string for missing fields.
                        vehicles.forEach { vehicle ->
                            val id = vehicle.optString("id")
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .background(
                                        if (selectedVehicle == id) {
                                            MaterialTheme.colorScheme.primaryContainer
                                        } else {
                                            Color.Transparent
                                        },
                                        RoundedCornerShape(16.dp),
                                    )
                                    .clickable { selectedVehicle = id }
                                    .padding(16.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(
                                    Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.micro),
                                ) {
                                    // Joins the non-blank make, model and color. For example, make
                                    // "Honda" with a blank model and color "Blue" shows "Honda
                                    // Blue". When all three are blank it shows "Vehicle".
                                    Text(listOfNotNull(vehicle.optString("make").takeIf { it.isNotBlank() }, vehicle.optString("model").takeIf { it.isNotBlank() }, vehicle.optString("color").takeIf { it.isNotBlank() }).joinToString(" ").ifBlank { "Vehicle" }, fontWeight = FontWeight.SemiBold)
                                    // State and plate with the surrounding space trimmed, so a
                                    // missing state does not leave a leading blank.
                                    Text("${vehicle.optString("state")} ${vehicle.optString("plate")}".trim(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                }
                                if (selectedVehicle == id) {
                                    Icon(Icons.Outlined.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                                }
                            }
                        }
                    }
                }
            }

            // Shown until a quote exists. Once a quote arrives, this item disappears and the
            // receipt and footer take over.
            if (quote == null) item {
                Button(
                    onClick = {
                        loading = true
                        scope.launch {
                            try {
                                // A selected saved vehicle is sent by ID alone. Otherwise the
                                // typed fields are validated and sent in full.
                                val vehiclePayload = if (selectedVehicle != null) {
                                    JSONObject()
                                        .put("vehicle_id", selectedVehicle)
                                } else {
                                    // Requires a plate of at least 2 characters, a state of
                                    // exactly 2 characters, and non-blank make, model and color,
                                    // all after trimming. For example, " ca " passes and is sent
                                    // as "CA".
                                    if (plate.trim().length < 2 || licenseState.trim().length != 2 || make.trim().isEmpty() || model.trim().isEmpty() || color.trim().isEmpty()) {
                                        message = UiFeedback.error("Please add your car before booking.")
                                        loading = false
                                        return@launch
                                    }
                                    JSONObject()
                                        .put("plate", plate.trim().uppercase())
                                        .put("state", licenseState.trim().uppercase())
                                        .put("make", make.trim())
                                        .put("model", model.trim())
                                        .put("color", color.trim())
                                        .put("vehicle_series", series)
                                }
                                // A successful quote replaces any earlier one. That changes
                                // `quote?.id`, which scrolls the list down.
                                quote = api.createQuote(
                                    spotID = spot.id,
                                    startsAt = startsAt,
                                    period = period,
                                    duration = duration,
                                    calendarUnits = formDuration.toIntOrNull() ?: 0,
                                    extensionOf = extensionOf,
                                    vehicle = vehiclePayload,
                                )
                                // A fresh quote clears the availability-conflict state, so the
                                // footer can show again.
                                pricingReviewRequired = false
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: ApiRequestException) {
                                message = UiFeedback.error(error.problem.message)
                            } catch (error: Exception) {
                                message = UiFeedback.error(SelvaLorCopy.CONNECTION_IMPACT)
                            } finally {
                                loading = false
                            }
                        }
                    },
                    enabled = !loading && bookingStartError == null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (loading) "Checking price…" else "Review price") }
            }

            // Shown after checkout reports `availability_conflict`. It hides the footer and sends
            // the driver back to choose again.
            if (pricingReviewRequired) item {
                SelvaLorCard {
                    Text(
                        "This space is no longer available at the shown price. Review the current availability before paying.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(SelvaLorSpacing.compact))
                    OutlinedButton(
                        onClick = onBack,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Back") }
                }
            }

            // The receipt and the terms come from the same quote, so the policy version shown
            // matches the one accepted at checkout.
            quote?.let { receipt ->
                item {
                    SelvaLorCard {
                        Text("Your reservation", fontWeight = FontWeight.Bold)
                        Receipt(originalQuoteRecord = receipt)
                        Text("The exact price and availability are checked again before checkout.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                item {
                    SelvaLorCard {
                        // Terms are looked up by the quote's policy version, not the newest
                        // version.
                        val terms = CancellationPolicyPresentation.termsFor(receipt.cancellationPolicyVersion)
                        Text("Cancellation policy", fontWeight = FontWeight.SemiBold)
                        Text(terms.summary, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        TextButton(onClick = {}) {
                            Text("Version: ${receipt.cancellationPolicyVersion}")
                        }
                    }
                }
            }

            // Appears once any booking has been created, so the driver can check its status
            // outside this screen.
            if (booking != null) item {
                OutlinedButton(
                    onClick = onBookings,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Open Reservations") }
            }
        }

        // The footer is shown only while a quote exists, no payment is in flight, and no price
        // review is pending.
        quote?.takeIf { !paymentSubmitted && !pricingReviewRequired }?.let { receipt ->
            val terms = CancellationPolicyPresentation.termsFor(receipt.cancellationPolicyVersion)
            // The total label is built from the server's amounts, not recomputed on the device.
            val presentation = QuotePresentation.fromServer(receipt.amounts)
            CheckoutActionFooter {
                Text(presentation.totalLabel, fontWeight = FontWeight.Bold)
                Text(
                    terms.summary,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(
                    onClick = {
                        loading = true
                        scope.launch {
                            try {
                                // `holdKey` makes a repeated tap or retry hit the same hold
                                // instead of creating a second one.
                                val hold = api.createHold(
                                    quoteID = receipt.id,
                                    clientRequestID = holdKey,
                                )
                                holdID = hold.holdID
                                holdExpiresAtEpoch = hold.expiresAt
                                // The server may ask the client to retry with a specific key.
                                // Otherwise the current key is kept.
                                holdKey = hold.keyToRetainForRetry ?: holdKey
                                // The booking key is derived from the final hold key and the hold
                                // ID, so a retry for the same hold reuses the same booking
                                // request.
                                checkoutKey = api.bookingCheckoutKey(holdKey, hold.holdID)
                                paymentSubmitted = false
                                message = UiFeedback.info("Checking the latest price and starting secure checkout…")
                                // The accepted policy version is the one shown with the quote.
                                val created = api.createBooking(
                                    holdID = hold.holdID,
                                    clientRequestID = checkoutKey,
                                    acceptedCancellationPolicyVersion = receipt.cancellationPolicyVersion,
                                    promotionCode = null,
                                )
                                val bookingID = created.id
                                booking = created
                                // Recorded before any payment step, so every later failure or
                                // cancellation can still fall back to polling this booking.
                                createdBookingID = bookingID
                                // A client secret leads to PaymentSheet. Otherwise the hosted
                                // browser checkout is used.
                                if (HostedCheckoutPolicy.shouldOpenPaymentSheet(false, created.clientSecret)) {
                                    val clientSecret = created.clientSecret
                                        ?: error("SelvaLor did not return payment details.")
                                    hostedCheckoutPending = false
                                    message = UiFeedback.info("Opening secure payment…")
                                    // The result arrives later through the PaymentSheet callback,
                                    // which starts the poll on completion.
                                    paymentSheet.presentWithPaymentIntent(
                                        clientSecret,
                                        api.configuration.paymentSheetConfiguration(),
                                    )
                                } else {
                                    // Polling starts before the browser opens, so the status is
                                    // checked even if the driver never returns through the resume
                                    // hook.
                                    paymentSubmitted = true
                                    hostedCheckoutPending = true
                                    confirmationRequestID = bookingID
                                    message = UiFeedback.info("Opening secure SelvaLor checkout…")
                                    // The URL must parse and pass `isReviewedHostedURL` for the
                                    // configured backend. Any other case throws and lands in the
                                    // generic handler, which polls the created booking.
                                    val checkoutUrl = created.checkoutUrl
                                        ?.let(URI::create)
                                        ?.takeIf { candidateURI ->
                                            HostedCheckoutPolicy.isReviewedHostedURL(
                                                url = candidateURI,
                                                backend = api.configuration.backend,
                                            )
                                        }
                                        ?: error("SelvaLor did not return a secure checkout page.")
                                    checkoutSession = checkoutUrl.toString()
                                    // Returns false when no activity could be opened; that case is
                                    // turned into an error below.
                                    val opened = HostedCheckoutPolicy.openReviewedCheckout(checkoutUrl) {
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.toString())))
                                    }
                                    if (!opened) error("No secure browser is available for checkout.")
                                    message = UiFeedback.info(
                                        "Complete or cancel payment in the secure browser. This screen will refresh when you return.",
                                    )
                                }
                            } catch (error: ApiRequestException) {
                                // Decides whether the current hold and booking keys are still
                                // valid for a retry.
                                val stableRequests = when (val problem = error.problem) {
                                    is ProblemError.ConflictError -> {
                                        // An availability conflict switches the screen to the
                                        // price-review card and does not keep the keys.
                                        pricingReviewRequired = problem.code == "availability_conflict"
                                        // For these two codes the server still holds the earlier
                                        // request, so the same keys must be reused.
                                        problem.code in setOf("confirmation_pending", "idempotency_conflict")
                                    }
                                    is ProblemError.Validation -> {
                                        // A validation error keeps the keys and polls the booking
                                        // if one was created. With no booking, the target becomes
                                        // null and no poll runs.
                                        confirmationRequestID = createdBookingID
                                        true
                                    }
                                    else -> false
                                }
                                // An unstable failure discards the hold and checkout session and
                                // draws a new booking key. The hold key is kept.
                                if (!stableRequests) {
                                    holdID = null
                                    checkoutSession = null
                                    checkoutKey = UUID.randomUUID().toString()
                                }
                                // Reopens the footer, so the driver can retry after reading the
                                // error.
                                paymentSubmitted = false
                                message = UiFeedback.error(error.problem.message)
                            } catch (error: CancellationException) {
                                // Cancellation can come mid-checkout, after payment may have
                                // begun. The screen therefore assumes the payment was submitted
                                // and polls the created booking instead of offering to pay again.
                                confirmationRequestID = createdBookingID
                                paymentSubmitted = true
                                // Stays pending once a browser checkout session exists, so the
                                // resume hook can restart the poll later.
                                hostedCheckoutPending = hostedCheckoutPending || checkoutSession != null
                                message = UiFeedback.warning(SelvaLorCopy.CHECKOUT_CANCELLED)
                            } catch (error: Exception) {
                                // Covers network errors and the `error(...)` calls above. If a
                                // booking exists, its status is polled and the poll sets the
                                // message. For example, a rejected checkout URL after
                                // `createBooking` leads to polling, not a retry. With no booking,
                                // a connection message is shown.
                                paymentSubmitted = false
                                confirmationRequestID = if (createdBookingID != null) {
                                    createdBookingID
                                } else {
                                    message = UiFeedback.error(SelvaLorCopy.CONNECTION_IMPACT)
                                    null
                                }
                            } finally {
                                loading = false
                            }
                        }
                    },
                    enabled = bookingStartError == null && !loading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (loading) "Starting payment…" else "Continue to payment") }
            }
        }
    }
}

@Composable
private fun CheckoutActionFooter(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = SelvaLorSpacing.screen, vertical = SelvaLorSpacing.compact),
        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.compact),
        content = content,
    )
}
