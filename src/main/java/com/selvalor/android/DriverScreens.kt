/*
 * Creates a driver's vehicle through the API and then updates screen state held in Compose
 * MutableState holders. The function raises a busy flag, sends the form fields, reloads the
 * vehicle list, selects the new vehicle and collapses the add form, then reports success or a
 * mapped error.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.QuoteRecord
import com.selvalor.android.core.VehicleInput
import org.json.JSONObject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.selvalor.android.core.BookingRecord
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import android.content.Context
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.res.stringResource
import com.selvalor.android.core.SpotPublic
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.VerticalDivider
import com.selvalor.android.core.CalendarAccessPresentation
import com.selvalor.android.core.CancellationPolicyPresentation
import com.selvalor.android.core.canRequestReview
import kotlinx.coroutines.isActive
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.canCheckIn
import com.selvalor.android.core.canOpenParkingPass
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.UUID
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.saveable.Saver
import com.selvalor.android.core.BookingDecoder
import com.selvalor.android.core.QuoteDecoder
import com.selvalor.android.core.SpotDecoder
import org.json.JSONArray
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import com.selvalor.android.core.BookingConfirmationPollPolicy
import com.selvalor.android.core.BookingStartPolicy
import com.selvalor.android.core.ConfirmationPollOutcome
import com.selvalor.android.core.HostedCheckoutPolicy
import com.selvalor.android.core.QuotePresentation
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import com.stripe.android.paymentsheet.PaymentSheetResultCallback
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import androidx.compose.material3.HorizontalDivider
import com.selvalor.android.core.StartTimePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.text.TextStyle

internal suspend fun saveVehicle(
    api: SelvaLorApi,
    busy: MutableState<Boolean>,
    plate: MutableState<String>,
    issuingState: MutableState<String>,
    vehicleType: MutableState<String>,
    make: MutableState<String>,
    model: MutableState<String>,
    color: MutableState<String>,
    vehicles: MutableState<List<JSONObject>>,
    vehiclesLoaded: MutableState<Boolean>,
    selectedVehicle: MutableState<String?>,
    addVehicleExpanded: MutableState<Boolean>,
    quote: MutableState<QuoteRecord?>,
    message: MutableState<UiFeedback?>,
) {
    busy.value = true
    try {
        val created = api.createVehicle(
            VehicleInput(
                plate.value,
                issuingState.value,
                vehicleType.value,
                make.value,
                model.value,
                color.value,
            ),
        )
        // The list is fetched again from the server instead of inserting the created object, so it
        // matches server state.
        vehicles.value = api.vehicles()
        vehiclesLoaded.value = true
        // A missing "id" throws here and falls through to the generic failure message, even though
        // the list is already refreshed.
        selectedVehicle.value = created.getString("id")
        addVehicleExpanded.value = false
        // Reset the add-vehicle form and drop any quote computed for the previous vehicle
        plate.value = ""
        issuingState.value = ""
        make.value = ""
        model.value = ""
        color.value = ""
        // The type resets to "sedan" rather than empty, so the form keeps a default choice.
        vehicleType.value = "sedan"
        quote.value = null
        message.value = UiFeedback.success("Vehicle saved.")
    } catch (error: ApiRequestException) {
        // Specific catches come before Exception, so API errors keep their own message.
        message.value = UiFeedback.error(error.problem.message)
    } catch (_: IllegalArgumentException) {
        message.value = UiFeedback.error("Enter a complete vehicle and two-letter issuing state.")
    } catch (_: Exception) {
        message.value = UiFeedback.error("Could not save vehicle. Try again.")
    } finally {
        // Runs on every path, so the busy flag never stays set after a failure.
        busy.value = false
    }
}

/*
 * Drives the confirm-and-pay screen for reserving a parking spot or extending an existing booking.
 * The driver picks or enters a vehicle and requests a quote. The flow then creates a hold and a
 * booking, and pays either in the Stripe PaymentSheet or in a hosted checkout page opened in a
 * browser. Any path that may have taken money converges on one polling effect. It reads the
 * booking by `confirmationRequestID` until a policy reports a final outcome. Most flow state lives
 * in `rememberSaveable`, so a pending checkout, its idempotency keys and the poll target survive
 * activity recreation and the return from the browser.
 */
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
    val vehiclesState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var vehicles by vehiclesState
    val vehiclesLoadedState = remember { mutableStateOf(false) }
    var vehiclesLoaded by vehiclesLoadedState

    // The empty-list button opens the add-vehicle form, and saving a vehicle closes it again.
    val showAddVehicleState = rememberSaveable { mutableStateOf(false) }
    var showAddVehicle by showAddVehicleState
    // An extension preselects the vehicle of the booking being extended. Otherwise the driver
    // chooses a saved vehicle, or adds one, before a quote can be requested.
    val selectedVehicleState = rememberSaveable { mutableStateOf(extensionVehicleID) }
    var selectedVehicle by selectedVehicleState

    // A non-null quote removes the "Review price" button and shows the receipt, the cancellation
    // terms and the checkout footer.
    val quoteState = rememberSaveable(stateSaver = nullableQuoteRecordSaver) {
        mutableStateOf<QuoteRecord?>(null)
    }
    var quote by quoteState
    var booking by rememberSaveable(stateSaver = nullableBookingRecordSaver) {
        mutableStateOf<BookingRecord?>(null)
    }
    // Set as soon as checkout returns the booking. The poll effect only runs for this exact ID,
    // and every error path after booking creation falls back to polling it.
    val createdBookingIDState = rememberSaveable { mutableStateOf<String?>(null) }
    var createdBookingID by createdBookingIDState
    // Setting this to a booking ID starts the confirmation poll. The poll clears it again when it
    // finishes, unless a newer request has replaced it.
    val confirmationRequestIDState = rememberSaveable { mutableStateOf<String?>(null) }
    var confirmationRequestID by confirmationRequestIDState
    // Hold details from `hold`. The expiry, in epoch milliseconds, is used on browser return
    // to decide whether the old checkout session can still be resumed.
    val holdIDState = rememberSaveable { mutableStateOf<String?>(null) }
    var holdID by holdIDState
    val holdExpiresAtEpochState = rememberSaveable { mutableStateOf<Long?>(null) }
    var holdExpiresAtEpoch by holdExpiresAtEpochState
    // Idempotency key for `hold`. It is saveable, so a retry after recreation reuses the same
    // key. Each new quote draws a fresh one.
    val holdKeyState = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    // Idempotency key for `checkout`, with the same lifecycle as the hold key.
    val checkoutKeyState = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    val paymentSubmittedState = rememberSaveable { mutableStateOf(false) }
    var paymentSubmitted by paymentSubmittedState
    // URL of the open hosted checkout. It is unsaved, so recreation drops it, and the cancellation
    // handler then relies on `hostedCheckoutPending` alone.
    val checkoutSessionState = remember { mutableStateOf<String?>(null) }
    var checkoutSession by checkoutSessionState
    // True while payment happens in the external browser rather than in PaymentSheet. This changes
    // the retry wording and enables the resume hook.
    val hostedCheckoutPendingState = rememberSaveable { mutableStateOf(false) }
    var hostedCheckoutPending by hostedCheckoutPendingState
    // Incremented to restart the poll even when `confirmationRequestID` already holds the same
    // booking ID. A running loop compares its captured revision against this value and stops when
    // they differ.
    val confirmationPollRevisionState = rememberSaveable { mutableIntStateOf(0) }
    var confirmationPollRevision by confirmationPollRevisionState
    // Set when checkout fails in a way that needs a review before paying again. It hides the
    // footer and shows a card that sends the driver back. A new quote resets it.
    val pricingReviewRequiredState = rememberSaveable { mutableStateOf(false) }
    var pricingReviewRequired by pricingReviewRequiredState
    val messageState = rememberSaveable(stateSaver = uiFeedbackSaver) {
        mutableStateOf<UiFeedback?>(null)
    }
    var message by messageState
    // Not saved, so a recreated screen never starts out disabled by a request it no longer tracks.
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    // Calendar-unit count typed or shown for new bookings. It is sent as the quote's units,
    // falling back to 0 when the text is empty or not numeric.
    val formDurationState = rememberSaveable {
        mutableStateOf(initialCalendarUnits.toString())
    }
    var formDuration by formDurationState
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

    val plateState = rememberSaveable { mutableStateOf("") }
    var plate by plateState
    val licenseStateState = rememberSaveable { mutableStateOf("") }
    var licenseState by licenseStateState
    val makeState = rememberSaveable { mutableStateOf("") }
    var make by makeState
    val modelState = rememberSaveable { mutableStateOf("") }
    var model by modelState
    val colorState = rememberSaveable { mutableStateOf("") }
    var color by colorState
    val vehicleTypeState = rememberSaveable { mutableStateOf("sedan") }
    var vehicleType by vehicleTypeState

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
                            if (status != null && status.canOpenParkingPass(Instant.now())) {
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
                        delay(BookingConfirmationPollPolicy.retryDelayMillis)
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
            item { BrandEyebrow("Confirm & pay") }
            // An optional item; `quoteItemIndex` above accounts for it.
            if (!emailVerified) item { VerifyEmailNotice() }
            item { ContextualFeedback(message) }

            item {
                SelvaLorCard {
                    Column(
                        Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            spot.publicName ?: "Parking space",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            spot.accessPreview,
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
                            // digits only, at most 3, and the hint shows the hourly range in
                            // minutes, 15 minutes to 18 hours.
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
                                    supportingText = { Text("15 to ${18 * 60}") },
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
                    // and checked and saved as a vehicle when the quote is requested.
                    showAddVehicle -> Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small)) {
                        LabeledSegmentedControl(
                            "Body type",
                            listOf("sedan" to "Sedan", "suv" to "SUV", "truck" to "Pickup"),
                            vehicleType,
                            onSelected = { vehicleType = it },
                        )
                        OutlinedTextField(value = plate, onValueChange = { plate = it }, label = { Text("Plate") }, singleLine = true, shape = RoundedCornerShape(16.dp))
                        OutlinedTextField(value = licenseState, onValueChange = { licenseState = it }, label = { Text("State") }, singleLine = true, shape = RoundedCornerShape(16.dp))
                        OutlinedTextField(value = make, onValueChange = { make = it }, label = { Text("Make") }, singleLine = true, shape = RoundedCornerShape(16.dp))
                        OutlinedTextField(value = model, onValueChange = { model = it }, label = { Text("Model") }, singleLine = true, shape = RoundedCornerShape(16.dp))
                        OutlinedTextField(value = color, onValueChange = { color = it }, label = { Text("Color") }, singleLine = true, shape = RoundedCornerShape(16.dp))
                    }
                    // Preselects the first body type, in the order offered, that the spot permits
                    // before opening the form. A spot without vehicle limits defaults to sedan.
                    vehicles.isEmpty() -> OutlinedButton(onClick = {
                        vehicleType = listOf("sedan", "suv", "truck").firstOrNull {
                            spot.vehicleLimits?.permittedVehicleTypes?.contains(it) == true
                        } ?: "sedan"
                        showAddVehicle = true
                    }) { Text("Add a vehicle") }
                    else -> Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small)) {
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
                                    .padding(SelvaLorSpacing.medium),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(
                                    Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight),
                                ) {
                                    // Joins the non-blank make, model and color. For example, make
                                    // "Honda" with a blank model and color "Blue" shows "Honda
                                    // Blue". When all three are blank it shows "Vehicle".
                                    Text(listOfNotNull(vehicle.optString("make").takeIf { it.isNotBlank() }, vehicle.optString("model").takeIf { it.isNotBlank() }, vehicle.optString("color").takeIf { it.isNotBlank() }).joinToString(" ").ifBlank { "Vehicle" }, fontWeight = FontWeight.SemiBold)
                                    // State and plate with the surrounding space trimmed, so a
                                    // missing state does not leave a leading blank.
                                    Text("${vehicle.optString("issuing_state")} ${vehicle.optString("plate")}".trim(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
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
                        scope.launch {
                            // A selected saved vehicle is quoted by ID alone. Otherwise the typed
                            // fields are validated and saved as a vehicle, which selects it.
                            if (selectedVehicle == null) {
                                // Requires a plate of at least 2 characters, a state of exactly 2
                                // characters, and non-blank make, model and color, all after
                                // trimming. For example, " ca " passes and is sent as "CA".
                                if (plate.trim().length < 2 || licenseState.trim().length != 2 || make.trim().isEmpty() || model.trim().isEmpty() || color.trim().isEmpty()) {
                                    message = UiFeedback.error("Please add your car before booking.")
                                    return@launch
                                }
                                plate = plate.trim().uppercase(); licenseState = licenseState.trim().uppercase()
                                saveVehicle(api, loadingState, plateState, licenseStateState, vehicleTypeState, makeState, modelState, colorState, vehiclesState, vehiclesLoadedState, selectedVehicleState, showAddVehicleState, quoteState, messageState)
                                if (selectedVehicle == null) return@launch
                            }
                            // A successful quote replaces any earlier one. That changes
                            // `quote?.id`, which scrolls the list down.
                            requestBookingQuote(period, startsAt, extensionOf, api, spot, duration, startClock, quoteState, messageState, loadingState, selectedVehicleState, formDurationState, holdIDState, checkoutSessionState, holdExpiresAtEpochState, hostedCheckoutPendingState, holdKeyState, checkoutKeyState)
                            // A fresh quote clears the checkout-review state, so the footer can
                            // show again.
                            if (quote != null) pricingReviewRequired = false
                        }
                    },
                    enabled = !loading && bookingStartError == null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (loading) "Checking price…" else "Review price") }
            }

            // Shown after checkout reports that the booking needs a review. It hides the footer and
            // sends the driver back to choose again.
            if (pricingReviewRequired) item {
                SelvaLorCard {
                    Text(
                        "This space is no longer available at the shown price. Review the current availability before paying.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(SelvaLorSpacing.small))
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
                        Receipt(quote = receipt)
                        Text("The exact price and availability are checked again before checkout.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                item {
                    SelvaLorCard {
                        // Terms are looked up by the quote's policy version, not the newest
                        // version.
                        val terms = CancellationPolicyPresentation.termsFor(receipt.cancellationPolicyVersion)
                        Text("Cancellation policy", fontWeight = FontWeight.SemiBold)
                        BookingCancellationTerms(terms, receipt)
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
                // Reuses a stored hold, starts checkout for it, then pays in PaymentSheet or the
                // hosted checkout page. Its results arrive through the same state holders that the
                // PaymentSheet callback, the resume hook and the poll use.
                CheckoutActionButton(presentation, terms, bookingStartError, holdID, loading, paymentSubmitted, pricingReviewRequired, scope) {
                    checkoutBooking(api, receipt, context, paymentSheet, loadingState, holdIDState, holdKeyState, holdExpiresAtEpochState, checkoutKeyState, createdBookingIDState, paymentSubmittedState, hostedCheckoutPendingState, checkoutSessionState, messageState, confirmationRequestIDState, confirmationPollRevisionState, quoteState, pricingReviewRequiredState)
                }
            }
        }
    }
}

/*
 * Private pairs of top-level functions that read and write the current value of a Compose state
 * holder supplied by the caller. No state lives here: the caller creates and owns every holder and
 * passes it in on each call, so the same function works on any holder of the matching type. Each
 * setter simply overwrites the value, and because the write goes through Compose snapshot state,
 * composables that read that holder are scheduled to recompose.
 */
/**
 * The holder is nullable, so passing null to the setter clears the stored string rather than
 * failing.
 */
private fun acknowledgedConfirmation(holder: MutableState<String?>) = holder.value
private fun setAcknowledgedConfirmation(holder: MutableState<String?>, value: String?) { holder.value = value }
/**
 * The setter swaps in a whole new list reference. Changing a JSONObject element in place never
 * writes to the holder, so Compose is not told that anything changed.
 */
private fun vehicles(holder: MutableState<List<JSONObject>>) = holder.value
private fun setVehicles(holder: MutableState<List<JSONObject>>, value: List<JSONObject>) { holder.value = value }
private fun vehiclesLoaded(holder: MutableState<Boolean>) = holder.value
private fun setVehiclesLoaded(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }
/**
 * Unlike the plain Boolean holders, this holder is a Boolean? and has three states: true, false,
 * and null.
 */
private fun addVehicleExpanded(holder: MutableState<Boolean?>) = holder.value
private fun setAddVehicleExpanded(holder: MutableState<Boolean?>, value: Boolean?) { holder.value = value }
private fun selectedVehicle(holder: MutableState<String?>) = holder.value
private fun setSelectedVehicle(holder: MutableState<String?>, value: String?) { holder.value = value }
/**
 * The quote and booking holders store whole record objects. The setter replaces the reference, and
 * null leaves the holder empty.
 */
private fun quote(holder: MutableState<QuoteRecord?>) = holder.value
private fun setQuote(holder: MutableState<QuoteRecord?>, value: QuoteRecord?) { holder.value = value }
private fun booking(holder: MutableState<BookingRecord?>) = holder.value
private fun setBooking(holder: MutableState<BookingRecord?>, value: BookingRecord?) { holder.value = value }
private fun bookingId(holder: MutableState<String?>) = holder.value
private fun setBookingId(holder: MutableState<String?>, value: String?) { holder.value = value }
private fun pollRequestId(holder: MutableState<String?>) = holder.value
private fun setPollRequestId(holder: MutableState<String?>, value: String?) { holder.value = value }
private fun holdId(holder: MutableState<String?>) = holder.value
private fun setHoldId(holder: MutableState<String?>, value: String?) { holder.value = value }
/**
 * The holder is a nullable Long, so null stands for no value instead of a sentinel number such as
 * zero.
 */
private fun holdExpiresAtEpoch(holder: MutableState<Long?>) = holder.value
private fun setHoldExpiresAtEpoch(holder: MutableState<Long?>, value: Long?) { holder.value = value }
private fun holdKey(holder: MutableState<String?>) = holder.value
private fun setHoldKey(holder: MutableState<String?>, value: String?) { holder.value = value }
private fun checkoutKey(holder: MutableState<String?>) = holder.value
private fun setCheckoutKey(holder: MutableState<String?>, value: String?) { holder.value = value }
private fun paymentPending(holder: MutableState<Boolean>) = holder.value
private fun setPaymentPending(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }
private fun hostedCheckoutUrl(holder: MutableState<String?>) = holder.value
private fun setHostedCheckoutUrl(holder: MutableState<String?>, value: String?) { holder.value = value }
private fun hostedCheckoutStarted(holder: MutableState<Boolean>) = holder.value
private fun setHostedCheckoutStarted(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }
/**
 * A MutableIntState is read and written through intValue. This keeps the count as a primitive Int,
 * so reads and writes avoid boxing.
 */
private fun pollRevision(holder: MutableIntState) = holder.intValue
private fun setPollRevision(holder: MutableIntState, value: Int) { holder.intValue = value }
private fun checkoutReviewRequired(holder: MutableState<Boolean>) = holder.value
private fun setCheckoutReviewRequired(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }
/**
 * The setter takes null, which clears the stored UiFeedback value.
 */
private fun message(holder: MutableState<UiFeedback?>) = holder.value
private fun setMessage(holder: MutableState<UiFeedback?>, value: UiFeedback?) { holder.value = value }
private fun busy(holder: MutableState<Boolean>) = holder.value
private fun setBusy(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }
/**
 * The text holders are non-null Strings, so a caller must pass a String and cannot pass null to
 * these setters.
 */
private fun calendarUnitsText(holder: MutableState<String>) = holder.value
private fun setCalendarUnitsText(holder: MutableState<String>, value: String) { holder.value = value }
private fun extensionMinutesText(holder: MutableState<String>) = holder.value
private fun setExtensionMinutesText(holder: MutableState<String>, value: String) { holder.value = value }
private fun plate(holder: MutableState<String>) = holder.value
private fun setPlate(holder: MutableState<String>, value: String) { holder.value = value }
private fun state(holder: MutableState<String>) = holder.value
private fun setState(holder: MutableState<String>, value: String) { holder.value = value }
private fun make(holder: MutableState<String>) = holder.value
private fun setMake(holder: MutableState<String>, value: String) { holder.value = value }
private fun model(holder: MutableState<String>) = holder.value
private fun setModel(holder: MutableState<String>, value: String) { holder.value = value }
private fun color(holder: MutableState<String>) = holder.value
private fun setColor(holder: MutableState<String>, value: String) { holder.value = value }
private fun vehicleType(holder: MutableState<String>) = holder.value
private fun setVehicleType(holder: MutableState<String>, value: String) { holder.value = value }
/**
 * Instant is immutable, so the held time changes only when the setter stores a new Instant.
 */
private fun clockNow(holder: MutableState<java.time.Instant>) = holder.value
private fun setClockNow(holder: MutableState<java.time.Instant>, value: java.time.Instant) { holder.value = value }

/*
 * Builds the driver's booking review screen as a fixed sequence of keyed lazy-list items: parking
 * details, an email notice when needed, vehicle choice, the quote action, the server quote
 * breakdown, booking status and a footer. All state is owned by the caller and passed in as
 * MutableState holders, so the child builders share one set of holders. For example, quoteState
 * goes to the parking, vehicle and quote-action builders and is also read here to decide whether
 * the quote item exists. The quote and booking items appear only when their holders are non-null.
 */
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
    onUpdateStartsAt: ((Instant) -> Unit)?,
    holdIdState: MutableState<String?>,
    holdExpiresAtEpochState: MutableState<Long?>,
    hostedCheckoutStartedState: MutableState<Boolean>,
    holdKeyState: MutableState<String>,
    checkoutKeyState: MutableState<String>,
    messageState: MutableState<UiFeedback?>,
    clockNowState: MutableState<Instant>,
    hostedCheckoutUrlState: MutableState<String?>,
    addVehicleExpandedState: MutableState<Boolean?>,
    vehiclesState: MutableState<List<JSONObject>>,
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
            BookingDetailsSection(
                startsAt = startsAt, period = period, extensionOf = extensionOf,
                extensionMinutesText = extensionMinutesTextState, quote = quoteState,
                durationMinutes = durationMinutes, calendarUnitsText = calendarUnitsTextState,
                startValidationError = startValidationError, spot = spot, busy = busyState,
                paymentPending = paymentPendingState,
                checkoutReviewRequired = checkoutReviewRequiredState,
                onUpdateStartsAt = onUpdateStartsAt, holdId = holdIdState,
                holdExpiresAtEpoch = holdExpiresAtEpochState,
                hostedCheckoutStarted = hostedCheckoutStartedState,
                holdKey = holdKeyState, checkoutKey = checkoutKeyState,
                message = messageState,
                clockNow = clockNowState,
                hostedCheckoutUrl = hostedCheckoutUrlState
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
            VehicleSection(
                addVehicleExpanded = addVehicleExpandedState, vehicles = vehiclesState,
                extensionOf = extensionOf, selectedVehicle = selectedVehicleState,
                quote = quoteState, busy = busyState,
                paymentPending = paymentPendingState,
                checkoutReviewRequired = checkoutReviewRequiredState,
                vehiclesLoaded = vehiclesLoadedState, plate = plateState,
                state = regionState, make = makeState, model = modelState,
                color = colorState, scope = scope, api = api,
                vehicleType = vehicleTypeState, message = messageState,
                emailVerified = emailVerified
            )
        }
    }
    // The quote action is always emitted, even after a quote exists. It receives the hold,
    // checkout and payment holders that the parking section also uses, so both sections see one
    // state of hold and payment progress.
    item(key = "quote_cta") {
        BookingQuoteItem(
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
                    Receipt(quote)
                }
                BrandSection(title = "Before you pay", tone = BrandSectionTone.Amber) {
                    BookingCancellationTerms(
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
        BookingPaymentActionsItem(
            pollRequestIDState = pollRequestIdState, bookingIdState = bookingIdState,
            pollRevisionState = pollRevisionState, onBookings = onBookings,
            busyState = busyState, messageState = messageState,
            hostedCheckoutUrlState = hostedCheckoutUrlState, paymentPendingState = paymentPendingState,
            holdExpiresAtEpochState = holdExpiresAtEpochState, context = context
        )
    }
}

/**
 * The server's price lines of a quote, as the booking screen's receipt and the price breakdown
 * section show them.
 */
@Composable
private fun Receipt(quote: QuoteRecord) {
    val amounts = QuotePresentation.fromServer(quote.amounts)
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

/** Shown while the account's email is not verified; the server refuses quotes until it is. */
@Composable
private fun VerifyEmailNotice() {
    FeedbackMessage("Verify your email before reserving this spot.", FeedbackKind.Warning)
}

/** Short texts for a booking's length and start, as the booking screen's summary shows them. */
private object SelvaLorPresentation {
    /** "90 minutes" for an hourly booking; other periods show their label, such as "Daily". */
    fun durationLabel(period: String, minutes: Int): String =
        if (period == "hour") "$minutes minutes" else parkingPeriodLabel(period)

    /** The start in the device's zone, with the time only for hourly bookings. */
    fun startLabel(startsAt: Instant, period: String): String =
        "Starts " + startsAt.atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern(if (period == "hour") "MMM d, h:mm a z" else "MMM d, yyyy"))
}

/*
 * Renders two sections of the driver booking form inside a Compose column: booking details (start
 * time, period, length input and a way to recover from a rejected start time) and vehicle choice
 * with an add-vehicle form. Neither section keeps its own state; both read and write MutableState
 * objects owned by the caller, so every edit here flows straight back to the booking screen. Any
 * input that changes what would be priced sets quote to null, so a fresh quote must be requested.
 * Editing controls are disabled while busy, while payment is pending or while checkout review is
 * required.
 */
@Composable
private fun ColumnScope.BookingDetailsSection(
    startsAt: Instant,
    period: String,
    extensionOf: String?,
    extensionMinutesText: MutableState<String>,
    quote: MutableState<QuoteRecord?>,
    durationMinutes: Int,
    calendarUnitsText: MutableState<String>,
    startValidationError: String?,
    spot: SpotPublic,
    busy: MutableState<Boolean>,
    paymentPending: MutableState<Boolean>,
    checkoutReviewRequired: MutableState<Boolean>,
    onUpdateStartsAt: ((Instant) -> Unit)?,
    holdId: MutableState<String?>,
    holdExpiresAtEpoch: MutableState<Long?>,
    hostedCheckoutStarted: MutableState<Boolean>,
    holdKey: MutableState<String>,
    checkoutKey: MutableState<String>,
    message: MutableState<UiFeedback?>,
    clockNow: MutableState<Instant>,
    hostedCheckoutUrl: MutableState<String?>,
) {
    // Fall back to the device zone when the spot's zone id is invalid.
    val spotZone = runCatching { ZoneId.of(spot.timeZone) }.getOrDefault(ZoneId.systemDefault())
    // The start is shown in the spot's zone, not the device's, so with this pattern a driver sees
    // text such as "Mar 4, 3:15 PM PST".
    BrandDetail("Start", startsAt.atZone(spotZone).format(DateTimeFormatter.ofPattern("MMM d, h:mm a z")))
    BrandDetail("Period", parkingPeriodLabel(period))
    // Order matters here: an hourly extension must be matched before the plain hourly branch,
    // which would otherwise catch it and show a fixed duration instead of the editable minutes
    // field.
    when {
        period == "hour" && extensionOf != null -> BrandOutlinedTextField(
            value = extensionMinutesText.value,
            onValueChange = remember(extensionMinutesText, quote) {{ value: String -> extensionMinutesText.value = value; quote.value = null }},
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value && !paymentPending.value && !checkoutReviewRequired.value,
            label = { Text("Extension length (minutes)") },
            singleLine = true,
        )
        // Plain hourly bookings show their length read-only; only extensions and calendar periods
        // take typed input.
        period == "hour" -> BrandDetail("Duration", "$durationMinutes minutes")
        else -> BrandOutlinedTextField(
            value = calendarUnitsText.value,
            onValueChange = remember(calendarUnitsText, quote) {{ value: String -> calendarUnitsText.value = value; quote.value = null }},
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value && !paymentPending.value && !checkoutReviewRequired.value,
            label = { Text("Number of ${period}s") },
            singleLine = true,
        )
    }
    if (startValidationError != null) {
        FeedbackMessage(startValidationError, FeedbackKind.Warning)
        // The recovery button appears only for new bookings (not extensions) whose start is not
        // after the screen clock, when the caller can accept a new start, nothing is in flight and
        // no hold exists yet.
        if (extensionOf == null && !startsAt.isAfter(clockNow.value) && onUpdateStartsAt != null &&
            !busy.value && !paymentPending.value && !checkoutReviewRequired.value && holdId.value == null) {
            BrandOutlinedButton(
                onClick = remember(quote, holdId, holdExpiresAtEpoch, hostedCheckoutStarted, holdKey, checkoutKey, message, onUpdateStartsAt) {{
                    // The new start is computed from the real current time rather than clockNow,
                    // so a clock that has not ticked cannot produce a start that is already past.
                    val updated = StartTimePolicy.nextQuarterHour(Instant.now())
                    // Quote, hold and checkout state all belong to the old start time, so all of
                    // them are cleared together.
                    quote.value = null; holdId.value = null; holdExpiresAtEpoch.value = null
                    hostedCheckoutUrl.value = null; hostedCheckoutStarted.value = false
                    // Fresh random keys replace the old ones, so later hold and checkout requests
                    // carry keys that are not tied to the discarded attempt.
                    holdKey.value = UUID.randomUUID().toString(); checkoutKey.value = UUID.randomUUID().toString()
                    message.value = UiFeedback.info("Arrival time updated. Request a quote to continue.")
                    // The caller is told of the new start only after every dependent value has
                    // been reset.
                    onUpdateStartsAt(updated)
                }},
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Use next available time")
            }
        }
    }
}

@Composable
private fun ColumnScope.VehicleSection(
    addVehicleExpanded: MutableState<Boolean?>,
    vehicles: MutableState<List<JSONObject>>,
    extensionOf: String?,
    selectedVehicle: MutableState<String?>,
    quote: MutableState<QuoteRecord?>,
    busy: MutableState<Boolean>,
    paymentPending: MutableState<Boolean>,
    checkoutReviewRequired: MutableState<Boolean>,
    vehiclesLoaded: MutableState<Boolean>,
    plate: MutableState<String>,
    state: MutableState<String>,
    make: MutableState<String>,
    model: MutableState<String>,
    color: MutableState<String>,
    scope: CoroutineScope,
    api: SelvaLorApi,
    vehicleType: MutableState<String>,
    message: MutableState<UiFeedback?>,
    emailVerified: Boolean,
) {
    // One chip is drawn per loaded vehicle. Selecting a chip also clears the quote, and the chips
    // are disabled for extensions, which keep their original vehicle.
    vehicles.value.forEach { vehicle ->
        val id = vehicle.optString("id")
        BrandFilterChip(
            selected = selectedVehicle.value == id,
            onClick = remember(selectedVehicle, id, quote) {{
                selectedVehicle.value = id; quote.value = null
            }},
            label = { Text("${vehicle.optString("make")} ${vehicle.optString("model")} • ${vehicle.optString("plate")}") },
            enabled = extensionOf == null && !busy.value && !paymentPending.value && !checkoutReviewRequired.value,
        )
    }
    // Without an explicit choice, open the form once vehicles have loaded and none exist.
    val expanded = addVehicleExpanded.value ?: (vehiclesLoaded.value && vehicles.value.isEmpty())
    BrandDisclosure(
        title = "Add your vehicle",
        expanded = expanded,
        onExpandedChange = remember(addVehicleExpanded) {{ addVehicleExpanded.value = it }},
    ) {
        // Plate and state text are uppercased on every keystroke, so what the driver sees is
        // exactly what is stored.
        OutlinedTextField(plate.value, { plate.value = it.uppercase() }, Modifier.fillMaxWidth(), label = { Text("Plate") })
        OutlinedTextField(state.value, { state.value = it.uppercase() }, Modifier.fillMaxWidth(), label = { Text("State") })
        OutlinedTextField(make.value, { make.value = it }, Modifier.fillMaxWidth(), label = { Text("Make") })
        OutlinedTextField(model.value, { model.value = it }, Modifier.fillMaxWidth(), label = { Text("Model") })
        OutlinedTextField(color.value, { color.value = it }, Modifier.fillMaxWidth(), label = { Text("Color") })
    }
}

/*
 * Composable pieces of a driver booking screen: a button that requests a price quote, a panel with
 * overstay and cancellation terms, and the payment follow-up actions. All state lives in
 * MutableState holders passed in by the caller, so these functions read and write shared values
 * rather than owning any. BookingQuoteItem gates its button on those values and hands them to
 * launchQuoteRequest, which runs requestBookingQuote in the caller's coroutine scope.
 * BookingPaymentActionsItem uses the pending-payment flag and checkout URL to choose which buttons
 * appear, and requests a status check by writing to the poll state holders.
 */
@Composable
private fun LazyItemScope.BookingQuoteItem(
    scope: CoroutineScope,
    period: String,
    startsAt: Instant,
    extensionOf: String?,
    clockNowState: MutableState<Instant>,
    quoteState: MutableState<QuoteRecord?>,
    messageState: MutableState<UiFeedback?>,
    api: SelvaLorApi,
    spot: SpotPublic,
    selectedVehicleState: MutableState<String?>,
    chosenDuration: Int,
    calendarUnitsTextState: MutableState<String>,
    holdIdState: MutableState<String?>,
    holdExpiresAtEpochState: MutableState<Long?>,
    hostedCheckoutStartedState: MutableState<Boolean>,
    holdKeyState: MutableState<String>,
    checkoutKeyState: MutableState<String>,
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
    messageState: MutableState<UiFeedback?>,
    busyState: MutableState<Boolean>,
    selectedVehicleState: MutableState<String?>,
    calendarUnitsTextState: MutableState<String>,
    holdIdState: MutableState<String?>,
    hostedCheckoutUrlState: MutableState<String?>,
    holdExpiresAtEpochState: MutableState<Long?>,
    hostedCheckoutStartedState: MutableState<Boolean>,
    holdKeyState: MutableState<String>,
    checkoutKeyState: MutableState<String>,
) {
    scope.launch {
        requestBookingQuote(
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
            } ?: FeedbackMessage("Cancellation terms for this quote are unavailable. Contact SelvaLor support before paying.", kind = FeedbackKind.Warning)
}

/**
 * Shows a loading skeleton, the current feedback, and whichever payment buttons the pending state
 * allows, and always offers a way to the bookings list.
 */
@Composable
private fun LazyItemScope.BookingPaymentActionsItem(
    busyState: MutableState<Boolean>,
    messageState: MutableState<UiFeedback?>,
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
        BrandSkeletonCards(count = 2)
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
            { openOrResumeCheckout(context, url, holdExpiresAtEpochState, messageState, hostedCheckoutUrlState, bookingIdState, pollRequestIDState, pollRevisionState) }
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

/*
 * Driver checkout pieces. A helper either opens the hosted payment page while the hold can still
 * be resumed, or clears the stale link and asks for the booking status to be polled again. A
 * footer lays its content out in a centred column no wider than the readable width. A button block
 * shows the total and launches checkout in the caller's scope. Shared state comes in as
 * MutableState holders owned by the caller.
 */
private fun openOrResumeCheckout(
    context: Context,
    url: String,
    holdExpiresAtEpoch: MutableState<Long?>,
    message: MutableState<UiFeedback?>,
    hostedCheckoutUrl: MutableState<String?>,
    bookingId: MutableState<String?>,
    pollRequestID: MutableState<String?>,
    pollRevision: MutableIntState
) {
    // Expiry is checked against the current wall-clock time on every call, so the same stored hold
    // can pass on one tap and fail on a later one.
    if (HostedCheckoutPolicy.canResumeHold(holdExpiresAtEpoch.value, System.currentTimeMillis())) {
        try {
            openHostedCheckout(context, url)
        } catch (_: Exception) {
            // Any exception from opening the page only produces a warning; the URL and hold are
            // left in place.
            message.value = UiFeedback.warning("Secure payment could not be opened. Check Reservations before trying again.")
        }
    } else {
        // The hold has expired: drop the stale checkout link and re-poll the booking status.
        hostedCheckoutUrl.value = null
        // The poll target is set to the current booking id, which may be null.
        pollRequestID.value = bookingId.value
        // Incrementing the revision changes observable state even when the booking id equals the
        // previous poll target.
        pollRevision.intValue += 1
        message.value = UiFeedback.warning("The hold window has ended. Refresh reservation status before trying payment again.")
    }
}

@Composable
fun CheckoutActionFooter(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 4.dp
    ) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier
                    .widthIn(max = SelvaLorReadableWidth)
                    .fillMaxWidth()
                    .padding(horizontal = SelvaLorSpacing.screen, vertical = SelvaLorSpacing.small),
                verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
                horizontalAlignment = Alignment.Start,
                content = { content() }
            )
        }
    }
}

@Composable
private fun CheckoutActionButton(
    shown: QuotePresentation,
    cancellationTerms: String?,
    startValidationError: String?,
    holdId: String?,
    busy: Boolean,
    paymentPending: Boolean,
    checkoutReviewRequired: Boolean,
    scope: CoroutineScope,
    startDriverCheckout: suspend CoroutineScope.() -> Unit
) {
    ReceiptAmount("Total", shown.driverTotalMinor, shown.currency)
    // The click lambda is rebuilt only when the scope or the checkout block changes, and each
    // click launches a new coroutine.
    val onClick: () -> Unit = remember(scope, startDriverCheckout) {
        { scope.launch(block = startDriverCheckout) }
    }
    BrandButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy &&
            !paymentPending &&
            !checkoutReviewRequired &&
            cancellationTerms != null &&
            (holdId != null || startValidationError == null)
    ) {
        Text("Continue to payment")
    }
}

/*
 * Compose building blocks for driver screens. A receipt amount row switches between a side-by-side
 * and a stacked layout based on a width check. A reservation status string becomes a rounded label
 * whose colors come from the current Material color scheme.
 */
// Places the label and the formatted amount side by side when they fit the available
// width, otherwise stacks them with the amount aligned to the end.
@Composable
private fun BoxWithConstraintsScope.ReceiptAmountContent(
    labelWidth: Int,
    gap: Int,
    amountWidth: Int,
    label: String,
    labelStyle: TextStyle,
    formatted: String,
    amountStyle: TextStyle,
) {
    // The caller supplies the widths in the same pixel units as constraints.maxWidth, and an exact
    // fit still counts as fitting. For example, 120 + 8 + 60 = 188 against a maxWidth of 200 gives
    // the row.
    if (labelWidth + gap + amountWidth <= constraints.maxWidth) {
        Row(horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small)) {
            // The weight lets the label take the leftover width, which pushes the amount to the
            // end. Baseline alignment keeps the two texts level despite their different styles.
            Text(
                label,
                modifier = Modifier.weight(1f).alignByBaseline(),
                style = labelStyle,
            )
            Text(
                formatted,
                modifier = Modifier.alignByBaseline(),
                style = amountStyle,
            )
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight)) {
            Text(label, style = labelStyle)
            Text(
                formatted,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.End,
                style = amountStyle,
            )
        }
    }
}

@Composable
internal fun ReservationStatus(status: String) {
    val colors = MaterialTheme.colorScheme
    // Any status not listed, including unknown ones, gets the muted pair. "completed" differs from
    // that fallback only in its text color.
    val (container, content) = when (status) {
        "available", "confirmed", "paid" -> colors.primaryContainer to colors.onPrimaryContainer
        "rejected", "payment_failed", "hold_expired" -> colors.errorContainer to colors.onErrorContainer
        "completed" -> colors.surfaceVariant to colors.onSurface
        else -> colors.surfaceVariant to colors.onSurfaceVariant
    }
    // "payment_failed" becomes "Payment failed", since only the first character is uppercased. An
    // empty status stays empty.
    val label = status.replace('_', ' ').replaceFirstChar { character: Char ->
        character.uppercase()
    }
    Surface(
        color = container,
        contentColor = content,
        shape = SelvaLorControlShape,
    ) {
        Text(
            label,
            modifier = Modifier.padding(
                horizontal = SelvaLorSpacing.small,
                vertical = SelvaLorSpacing.tight
            ),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/*
 * Renders a card for one parking booking that redraws each second, working out from the current
 * instant whether the booking is upcoming, active or ended. The clock state and its refresh loop
 * are both keyed on the booking id and end time, so a changed booking resets the clock and
 * restarts the loop. From these statuses the card picks its countdown target, its ring label, its
 * end-time wording, a low-time warning and which actions to show.
 */
@Composable
private fun ActiveParkingSessionCard(
    booking: BookingRecord,
    onExtend: () -> Unit,
    primaryAction: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    // The keys mean a different booking or a changed end time starts from a fresh instant, not one
    // kept from before.
    var now by remember(booking.id, booking.endsAt) { mutableStateOf(Instant.now()) }
    // Refresh the clock once per second until the session has ended.
    LaunchedEffect(booking.id, booking.endsAt) {
        while (true) {
            now = Instant.now()
            // The loop ends once the end time is reached, so an ended card stops ticking. An
            // upcoming booking keeps ticking through its start, because its start is before its
            // end.
            if (!now.isBefore(booking.endsAt)) break
            delay(1_000)
        }
    }
    val isUpcoming = now.isBefore(booking.startsAt)
    val isExpired = !now.isBefore(booking.endsAt)
    val isActive = hasActiveCountdown(booking, now)
    // An upcoming booking counts down to its start, and any other booking counts down to its end.
    val targetEnd = if (isUpcoming) booking.startsAt else booking.endsAt
    // Whole seconds left, rounded up.
    val remainingSeconds = (targetEnd.toEpochMilli() - now.toEpochMilli()).coerceAtLeast(0L).let { (it + 999) / 1_000 }
    // The warning needs an active countdown with 1 to 900 seconds left, so a countdown at 0 never
    // shows it.
    val showsExtensionWarning = isActive && remainingSeconds in 1..(15 * 60)
    // Hours do not wrap at 24. For example, 90,061 seconds formats as "25:01:01".
    val countdown = "%02d:%02d:%02d".format(
        Locale.US,
        remainingSeconds / 3_600,
        (remainingSeconds % 3_600) / 60,
        remainingSeconds % 60
    )
    // ZoneId.of throws on an invalid or unknown id, and that case falls back to the device's zone.
    val sessionZone = runCatching { ZoneId.of(booking.timeZone) }.getOrDefault(ZoneId.systemDefault())
    val endsAtLocal = booking.endsAt.atZone(sessionZone)
    // The date and time are both taken in the session zone. A same-day end drops the month and day
    // from the pattern.
    val endsToday = endsAtLocal.toLocalDate() == Instant.now().atZone(sessionZone).toLocalDate()
    val exactEndDateTime = endsAtLocal.format(
        if (endsToday) DateTimeFormatter.ofPattern("h:mm a z") else DateTimeFormatter.ofPattern("MMM d, h:mm a z")
    )
    val exactEndDate = if (endsToday) "Ends today at $exactEndDateTime" else "Ends $exactEndDateTime"
    val endSummary = if (isExpired) {
        if (endsToday) "Ended at $exactEndDateTime" else "Ended $exactEndDateTime"
    } else {
        exactEndDate
    }

    Surface(modifier = modifier.fillMaxWidth(), shape = SelvaLorSurfaceShape, color = MaterialTheme.colorScheme.primaryContainer) {
        Column(
            modifier = Modifier.padding(SelvaLorSpacing.medium),
            verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                if (isExpired) "Session ended" else if (isUpcoming) "Upcoming reservation" else "Active parking session",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onPrimaryContainer
            )
            ActiveParkingCountdownRing(
                fraction = parkingCountdownFraction(booking.startsAt, booking.endsAt, now),
                countdown = countdown,
                label = if (isUpcoming) "Until parking starts" else "Time remaining",
                warning = showsExtensionWarning,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
            Text(endSummary, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (showsExtensionWarning) {
                Surface(modifier = Modifier.fillMaxWidth(), shape = SelvaLorControlShape, color = MaterialTheme.colorScheme.errorContainer) {
                    Text(
                        "Less than 15 minutes remain. Extend now to avoid interruption.",
                        modifier = Modifier.padding(SelvaLorSpacing.medium),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            primaryAction()
            // The lock-screen action needs an active countdown, while extending stays offered
            // until the session has ended.
            if (isActive) LockScreenCountdownAction(booking)
            if (!isExpired) BrandOutlinedButton(onExtend, Modifier.fillMaxWidth()) { Text("Extend parking") }
        }
    }
}

/*
 * Draws a half-ring countdown gauge for an active parking session, with the countdown and a
 * caption set inside it. The text widths are measured first. Once the available width is known,
 * the layout checks whether both lines fit between the ends of the arc. If they do, the text is
 * centred in the half ring; otherwise it is pinned to the top.
 */
@Composable
private fun ActiveParkingCountdownRing(
    fraction: Float,
    countdown: String,
    label: String,
    warning: Boolean,
    modifier: Modifier = Modifier,
) {
    val accent = MaterialTheme.colorScheme.onPrimaryContainer
    val trackColor = accent.copy(alpha = 0.16f)
    // Only the progress arc switches to the error colour when warning is set; the track and the
    // text keep the accent colour.
    val progressColor = if (warning) MaterialTheme.colorScheme.error else accent
    // Tabular figures keep the digits from shifting while the countdown ticks.
    val timerStyle = MaterialTheme.typography.headlineSmall.copy(fontFeatureSettings = "tnum")
    val captionStyle = MaterialTheme.typography.labelSmall
    val textMeasurer = rememberTextMeasurer()
    // Measured with the same styles the Text calls use and kept to one line, so these widths match
    // what is drawn and can be compared with the ring below.
    val timerSize = textMeasurer.measure(countdown, timerStyle, maxLines = 1).size
    val captionSize = textMeasurer.measure(label, captionStyle, maxLines = 1).size

    // The two-line label is held as a lambda so the Box inside the constraints scope can place it.
    val countdownLabel = @Composable {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                countdown,
                color = accent,
                textAlign = TextAlign.Center,
                style = timerStyle,
            )
            Text(
                label,
                color = accent,
                textAlign = TextAlign.Center,
                style = captionStyle,
            )
        }
    }

    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
    ) {
        // Example: 360dp of width gives a diameter of 208.8dp and a stroke of about 19.8dp.
        val circleSize = maxWidth * 0.58f
        val strokeWidth = circleSize * 0.095f
        val strokeWidthPx = with(LocalDensity.current) { strokeWidth.toPx() }
        // The text gets the diameter minus 1.2 stroke widths. This is converted to pixels because
        // the measured text sizes are in pixels.
        val usableWidthPx = with(LocalDensity.current) { (circleSize - strokeWidth * 1.2f).toPx() }
        val timerFits = timerSize.width.toFloat() <= usableWidthPx
        val captionFits = captionSize.width.toFloat() <= usableWidthPx

        Canvas(
            modifier = Modifier
                .width(circleSize)
                .height(circleSize / 2f),
        ) {
            // The canvas is as wide as the circle but only half as tall, so only the upper half of
            // the ring shows.
            val diameter = size.width
            // The arc is inset by half the stroke so the stroke stays inside the canvas at the top
            // and sides.
            val topLeft = Offset(strokeWidthPx / 2f, strokeWidthPx / 2f)
            val arcSize = Size(diameter - strokeWidthPx, diameter - strokeWidthPx)
            drawArc(
                color = trackColor,
                startAngle = 180f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = strokeWidthPx, cap = StrokeCap.Round),
            )
            // Both arcs start at 9 o'clock (180°) and sweep clockwise. A fraction of 0.5 gives
            // 90°, which ends at the top centre.
            drawArc(
                color = progressColor,
                startAngle = 180f,
                sweepAngle = 180f * fraction,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = strokeWidthPx, cap = StrokeCap.Round),
            )
        }

        // Center the texts inside the arc only when both fit between the stroke ends.
        Box(
            modifier = Modifier
                .width(circleSize)
                .height(circleSize / 2f),
            contentAlignment = if (timerFits && captionFits) Alignment.Center else Alignment.TopCenter,
        ) {
            countdownLabel()
        }
    }
}

/*
 * Supports the driver's reservation screens with a suspend refresh that reloads reservations into
 * Compose state, and a cancellation confirm button whose click closes the dialog and launches
 * cancellation of the selected reservation. All state lives in MutableState holders owned by the
 * calling screen, so these functions only read and write shared screen state. The refresh must run
 * inside a coroutine, while the click handler launches its own on the caller's scope.
 */
/**
 * Reloads the reservation list, reconciles the parking countdowns with it,
 * reloads the selected reservation if there is one and bumps the refresh
 * revision. Errors are shown as feedback; the loading flag is always cleared.
 */
private suspend fun SelvaLorApi.refresh(
    context: Context,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<UiFeedback?>,
    bookings: MutableState<List<BookingRecord>>,
    didLoad: MutableState<Boolean>,
    selected: MutableState<BookingRecord?>,
    detailRefreshToken: MutableIntState,
) {
    // Setting the flag and clearing the old error before the network call keeps a stale error from
    // showing while a retry is in progress.
    loading.value = true
    errorMessage.value = null
    try {
        val fresh = this.bookings()
        bookings.value = fresh
        // Reconciling against the list just stored keeps the countdowns matched to exactly what
        // the screen shows.
        ParkingCountdownDisplay.reconcile(context, bookings.value)
        // This is set only after a successful fetch, so a failed first load leaves it false.
        didLoad.value = true
        val current = selected.value
        if (current != null) {
            // The selected reservation is fetched again by id so its details follow server
            // changes. If this throws, the list is already updated but the token below is not
            // bumped.
            selected.value = booking(current.id)
        }
        // Incrementing, for example from 3 to 4, tells detail observers to reload even when the
        // selected value compares equal.
        detailRefreshToken.intValue += 1
    } catch (error: ApiRequestException) {
        // The server's problem message is shown here, while any other exception gets the generic
        // text below.
        errorMessage.value = UiFeedback.error(error.problem.message)
    } catch (error: Exception) {
        errorMessage.value = UiFeedback.error("Could not load reservations. Try again.")
    } finally {
        // Clearing the flag in finally means it resets on success and after either catch.
        loading.value = false
    }
}

/**
 * Confirm button of the cancellation dialog for the selected reservation.
 */
@Composable
private fun BookingsCancelConfirmButton(
    confirmingCancellation: MutableState<Boolean>,
    target: MutableState<BookingRecord?>,
    scope: CoroutineScope,
    reservationCancellationStatus: MutableState<JSONObject?>,
    api: SelvaLorApi,
    reservationCancellationKey: MutableState<String>,
    refreshToken: MutableIntState,
    message: MutableState<UiFeedback?>,
    refreshing: MutableState<Boolean>,
    bookings: MutableState<List<BookingRecord>>,
    didLoad: MutableState<Boolean>,
) {
    // The same lambda is kept across recompositions while the listed holders stay the same
    // instances.
    val onClick = remember(
        confirmingCancellation,
        target,
        scope,
        reservationCancellationStatus,
        api,
        reservationCancellationKey,
        refreshToken,
        message,
    ) {
        {
            bookingsCancelClick(
                confirmingCancellation = confirmingCancellation,
                target = target,
                scope = scope,
                api = api,
                refreshing = refreshing,
                reservationCancellationKey = reservationCancellationKey,
                reservationCancellationStatus = reservationCancellationStatus,
                bookings = bookings,
                didLoad = didLoad,
                refreshToken = refreshToken,
                message = message,
            )
        }
    }
    BrandButton(onClick) {
        Text("Cancel reservation")
    }
}

/**
 * Closes the cancellation confirmation and, when a reservation is selected,
 * launches its cancellation.
 */
private fun bookingsCancelClick(
    confirmingCancellation: MutableState<Boolean>,
    target: MutableState<BookingRecord?>,
    scope: CoroutineScope,
    api: SelvaLorApi,
    refreshing: MutableState<Boolean>,
    reservationCancellationKey: MutableState<String>,
    reservationCancellationStatus: MutableState<JSONObject?>,
    bookings: MutableState<List<BookingRecord>>,
    didLoad: MutableState<Boolean>,
    refreshToken: MutableIntState,
    message: MutableState<UiFeedback?>,
) {
    // The dialog closes first, synchronously, even when no reservation is selected.
    confirmingCancellation.value = false
    // A null target makes the click only dismiss the dialog. The record is captured at click time,
    // so later changes to target do not alter the launched cancellation.
    target.value?.let { selected ->
        scope.launch {
            cancelBookingAction(
                api = api,
                current = selected,
                busy = refreshing,
                cancellationKey = reservationCancellationKey,
                cancellationStatus = reservationCancellationStatus,
                selected = target,
                bookings = bookings,
                loaded = didLoad,
                refreshRevision = refreshToken,
                message = message,
            )
        }
    }
}

/*
 * Runs the driver's bookings screen: pulling down reloads bookings from the API into Compose state
 * owned by the caller, and an extension flow shows a booking form for an existing booking. Each
 * helper receives the state holders as MutableState parameters and writes into them, so every part
 * shares one set of bookings, selection and flags. A refresh starts only when neither busy nor
 * refreshing is set. refreshRevision goes up by one after each successful reload, and the pull
 * content keeps the selection in step whenever the loaded flag or the list changes.
 */
internal suspend fun refreshBookingsOnPull(
    api: SelvaLorApi,
    context: android.content.Context,
    refreshing: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    bookings: MutableState<List<BookingRecord>>,
    loaded: MutableState<Boolean>,
    selected: MutableState<BookingRecord?>,
    refreshRevision: androidx.compose.runtime.MutableIntState,
) {
    // Sets refreshing before the request and clears any earlier message, so an old error does not
    // stay on screen during a new load.
    setRefreshing(refreshing, true)
    message.value = null
    try {
        val bookingPage = api.bookings()
        // The order matters: the list is stored and marked loaded first, so bookingsScreenSelectionReset
        // sees the new data. The revision goes up only when the load succeeds.
        setBookings(bookings, bookingPage)
        setBookingPageLoaded(loaded, true)
        bookingsScreenSelectionReset(loaded, selected, bookings)
        incrementRefreshRevision(refreshRevision)
    } catch (e: ApiRequestException) {
        // API errors get a localized message. Any other exception falls back to the generic
        // remote_error string, and the list that was already shown stays as it was.
        message.value = UiFeedback.error(localizedApiMessage(context, e))
    } catch (e: Exception) {
        message.value = UiFeedback.error(context.getString(R.string.remote_error))
    } finally {
        // Runs whether the load succeeds or fails, so refreshing is always cleared and a later
        // pull can be accepted again.
        setRefreshing(refreshing, false)
    }
}

// Pull-to-refresh is ignored while another operation or refresh is running.
private fun refreshBookingsIfIdle(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    api: SelvaLorApi,
    context: android.content.Context,
    message: MutableState<UiFeedback?>,
    bookings: MutableState<List<BookingRecord>>,
    loaded: MutableState<Boolean>,
    selected: MutableState<BookingRecord?>,
    refreshRevision: androidx.compose.runtime.MutableIntState,
) {
    // When busy or refreshing is true, the pull does nothing: no coroutine starts and no message
    // is set.
    if (!isBusy(busy) && !isRefreshing(refreshing)) {
        scope.launch {
            refreshBookingsOnPull(api, context, refreshing, message, bookings, loaded, selected, refreshRevision)
        }
    }
}

@Composable
private fun cancelDismissButton(confirmingCancellation: MutableState<Boolean>) {
    // Keyed on the state object, so the same dismiss lambda is reused across recompositions until
    // a different state holder is passed.
    val dismiss = remember(confirmingCancellation) {
        { setConfirmingCancellation(confirmingCancellation, false) }
    }
    BrandOutlinedButton(onClick = dismiss) {
        Text(text = stringResource(R.string.what_next))
    }
}

@Composable
private fun BoxWithConstraintsScope.extensionBookingContent(
    context: android.content.Context,
    refreshing: MutableState<Boolean>,
    bookings: MutableState<List<BookingRecord>>,
    loaded: MutableState<Boolean>,
    selected: MutableState<BookingRecord?>,
    refreshRevision: androidx.compose.runtime.MutableIntState,
    message: MutableState<UiFeedback?>,
    scope: CoroutineScope,
    api: SelvaLorApi,
    extensionSpot: MutableState<SpotPublic?>,
    extensionTarget: MutableState<BookingRecord?>,
    target: BookingRecord,
) {
    // Narrow widths fill the whole box. From the tablet breakpoint up, the column fills the
    // height, is capped at the readable width and is pinned to the top centre.
    val compactSurface = maxWidth < SelvaLorTabletBreakpoint
    val constrainedModifier = if (compactSurface) {
        Modifier.fillMaxSize()
    } else {
        Modifier
            .fillMaxHeight()
            .widthIn(max = SelvaLorReadableWidth)
            .align(Alignment.TopCenter)
    }
    Column(modifier = constrainedModifier) {
        // extensionSpot must be non-null whenever this content is shown, or the !! throws. Both
        // back and booked clear the target and the spot, which leaves extension mode. Only a
        // completed booking also reloads the list.
        BookingScreen(
            api = api,
            spot = extensionSpotValue(extensionSpot)!!,
            period = target.period,
            startsAt = target.endsAt,
            durationMinutes = 60,
            // A driver who holds this booking has already passed the email check that booking needs.
            emailVerified = true,
            onBack = {
                setExtensionTarget(extensionTarget, null)
                setExtensionSpot(extensionSpot, null)
            },
            onBookings = {
                setExtensionTarget(extensionTarget, null)
                setExtensionSpot(extensionSpot, null)
                scope.launch {
                    // Launched in the caller's scope, so the reload is tied to that scope rather
                    // than to this content, which leaves the composition once the extension state
                    // is cleared.
                    refreshBookingsOnPull(api, context, refreshing, message, bookings, loaded, selected, refreshRevision)
                }
            },
            extensionOf = target.id,
            extensionVehicleID = target.vehicleId,
        )
    }
}

@Composable
private fun BoxScope.bookingsPullContent(
    selected: MutableState<BookingRecord?>,
    loaded: MutableState<Boolean>,
    bookings: MutableState<List<BookingRecord>>,
    onOneTimeReservations: () -> Unit,
    message: MutableState<UiFeedback?>,
    onBack: () -> Unit,
    scope: CoroutineScope,
    api: SelvaLorApi,
    extensionSpot: MutableState<SpotPublic?>,
    extensionTarget: MutableState<BookingRecord?>,
    onParkingPass: (String) -> Unit,
    context: android.content.Context,
    confirmingCancellation: MutableState<Boolean>,
    cancellationStatus: MutableState<JSONObject?>,
    refreshRevision: androidx.compose.runtime.MutableIntState,
    listState: androidx.compose.foundation.lazy.LazyListState,
    busy: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
) {
    // The loaded flag and the list are read here so that the effect below restarts with new keys
    // whenever either one changes.
    val bookingPageLoaded = isLoaded(loaded)
    val availableBookings = bookingsValue(bookings)
    // Keep the selection in step with the loaded bookings.
    LaunchedEffect(bookingPageLoaded, availableBookings) { bookingsScreenSelectionReset(loaded, selected, bookings) }
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // BoxWithConstraints provides the width that BookingsScreenPanes uses, together with all
        // the shared state and callbacks passed through unchanged.
        BookingsScreenPanes(
            context = context,
            busy = busy,
            refreshing = refreshing,
            bookings = bookings,
            loaded = loaded,
            selected = selected,
            refreshRevision = refreshRevision,
            listState = listState,
            message = message,
            onBack = onBack,
            scope = scope,
            api = api,
            extensionSpot = extensionSpot,
            extensionTarget = extensionTarget,
            onOneTimeReservations = onOneTimeReservations,
            onParkingPass = onParkingPass,
            confirmingCancellation = confirmingCancellation,
            cancellationStatus = cancellationStatus,
        )
    }
}

/*
 * Renders the driver's bookings screen: a list of bookings and the selected booking's details,
 * shown side by side on wide screens and one at a time otherwise. The header, list and detail
 * content are each built once as a LazyListScope lambda and then placed into whichever layout
 * applies. All screen state arrives as MutableState holders owned by the caller, so row taps,
 * detail loads, check-in and extension lookups write into those holders and recomposition redraws
 * the panes. Network calls run on the passed scope, and a failure becomes a warning in message
 * rather than an exception.
 */
/**
 * State is passed as holders rather than plain values so the lambdas below can both read and write
 * it. The BoxWithConstraintsScope receiver supplies the maxWidth used to pick the layout.
 */
@Composable
private fun BoxWithConstraintsScope.BookingsScreenPanes(
    selected: MutableState<BookingRecord?>,
    onOneTimeReservations: () -> Unit,
    message: MutableState<UiFeedback?>,
    onBack: () -> Unit,
    scope: CoroutineScope,
    api: SelvaLorApi,
    extensionSpot: MutableState<SpotPublic?>,
    extensionTarget: MutableState<BookingRecord?>,
    onParkingPass: (String) -> Unit,
    context: Context,
    confirmingCancellation: MutableState<Boolean>,
    cancellationStatus: MutableState<JSONObject?>,
    refreshRevision: MutableIntState,
    listState: LazyListState,
    busy: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    bookings: MutableState<List<BookingRecord>>,
) {
    // Wide screens show the list and the selected reservation side by side.
    val twoPane = maxWidth >= SelvaLorTabletBreakpoint

    // The remember keys are holder references, which stay the same across recompositions, so the
    // lambda is rebuilt mainly when twoPane or a callback changes. Values such as busy and
    // refreshing are read through .value inside the items, so the header still shows their current
    // state.
    val header: LazyListScope.() -> Unit = remember(selected, twoPane, onOneTimeReservations, message, onBack) {
        {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.medium)) {
                    BrandTextButton(
                        onClick = {
                            message.value = null
                            if (!twoPane && selected.value != null) {
                                // In single-pane mode the detail replaces the list, so Back first
                                // returns to the list. In two-pane mode the list is always
                                // visible, and with nothing selected there is nothing to close, so
                                // Back leaves the screen.
                                selected.value = null
                            } else {
                                onBack()
                            }
                        },
                    ) {
                        Text("Back")
                    }
                    Text("My bookings", style = MaterialTheme.typography.headlineSmall)
                    BrandOutlinedButton(onClick = onOneTimeReservations, enabled = !busy.value) {
                        Text("One-time reservations")
                    }
                    when {
                        // Refreshing takes precedence over the empty-state text. The empty-state
                        // text shows only after a load has finished, so an empty list before the
                        // first load shows neither line.
                        refreshing.value -> Text("Refreshing bookings\u2026")
                        loaded.value && bookings.value.isEmpty() -> Text("You have no bookings yet.")
                    }
                    FeedbackMessage(message.value)
                }
            }
        }
    }

    val list: LazyListScope.() -> Unit = remember(selected, scope, api, message) {
        {
            // Rows are keyed by booking id so row state follows a booking when the list is
            // reordered. Ids must be unique, because LazyColumn rejects duplicate keys.
            items(bookings.value, key = { it.id }) { booking ->
                BookingRow(
                    item = booking,
                    selected = selected.value?.id == booking.id,
                    onClick = {
                        selected.value = booking
                        scope.launch {
                            // The row's summary record is selected at once and the full detail is
                            // fetched afterwards. The id check drops late responses: if the user
                            // taps A and then B, and A's detail arrives after B was selected, A's
                            // detail is ignored because the selected id is now B.
                            runCatching { api.booking(booking.id) }
                                .onSuccess { detail ->
                                    if (selected.value?.id == detail.id) selected.value = detail
                                }
                                .onFailure {
                                    message.value = UiFeedback.warning("Booking details could not be refreshed.")
                                }
                        }
                    },
                    busy = busy.value || refreshing.value,
                )
            }
        }
    }

    val detail: LazyListScope.() -> Unit = remember(
        selected,
        scope,
        extensionSpot,
        api,
        extensionTarget,
        message,
        onParkingPass,
        context,
        confirmingCancellation,
        cancellationStatus,
        refreshRevision,
    ) {
        {
            // With no selection the detail lambda emits no items.
            selected.value?.let { record ->
                item {
                    val cancellationTerms = CancellationPolicyPresentation.termsFor(record.cancellationPolicyVersion)
                    /**
                     * The clock is keyed on the record's id and times, so selecting another
                     * record, or getting new times, starts a fresh value.
                     */
                    var reservationNow by remember(record.id, record.startsAt, record.endsAt) {
                        mutableStateOf(Instant.now())
                    }
                    /**
                     * The clock ticks every second and stops once now is at or after endsAt. For
                     * example, with an end at 10:00:00, a tick at 10:00:00.3 stores that instant
                     * and breaks. The controls gated on the start and end times then update
                     * without any user action.
                     */
                    LaunchedEffect(record.id, record.startsAt, record.endsAt) {
                        while (isActive) {
                            reservationNow = Instant.now()
                            if (!reservationNow.isBefore(record.endsAt)) break
                            delay(1_000)
                        }
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.medium)) {
                        // Statuses are compared as literal strings, and only "confirmed" bookings
                        // get the active-session card.
                        if (record.status == "confirmed") {
                            ActiveParkingSessionCard(
                                record,
                                {
                                    // The first callback loads the booking's spot for the extension. On
                                    // success both extensionTarget and extensionSpot are written
                                    // together; on failure neither changes and only a message is
                                    // shown.
                                    scope.launch { bookingsScreenExtensionLoad(api, record, extensionSpot, extensionTarget, message) }
                                },
                                {
                                    // The check-in button appears only until the record has a
                                    // checkedInAt time. It is enabled once the ticking clock
                                    // reaches startsAt and no other action is running.
                                    if (record.checkedInAt == null) {
                                        BrandOutlinedButton(
                                            onClick = {
                                                // busy disables other busy-gated controls while the
                                                // call runs. A confirmed arrival stamps the selected
                                                // record, which also removes the button.
                                                scope.launch { bookingsScreenCheckIn(api, record, busy, selected, message) }
                                            },
                                            enabled = !busy.value && !reservationNow.isBefore(record.startsAt),
                                        ) {
                                            Text("Check in")
                                        }
                                    }
                                },
                            )
                        }
                        BrandSection("Reservation details", tone = BrandSectionTone.Blue) {
                            // Underscores in the status are shown as spaces, so a status like a_b
                            // reads "a b".
                            DriverLabeledValue("Status", record.status.replace('_', ' '))
                            DriverLabeledValue("Starts", record.startsAt.toString())
                            DriverLabeledValue("Ends", record.endsAt.toString())
                            // The parking pass button hides live when the clock passes endsAt.
                            if (record.status == "confirmed" && reservationNow.isBefore(record.endsAt)) {
                                BrandOutlinedButton(onClick = { onParkingPass(record.id) }) {
                                    Text("Show parking pass")
                                }
                            }
                        }
                        // Review eligibility is checked against the ticking clock, so the section
                        // can appear while the screen is open.
                        if (record.canRequestReview(reservationNow)) {
                            BookingReviewSection(api, record.id)
                        }
                        BrandSection("Access", tone = BrandSectionTone.Teal) {
                            // Calendar access lines are shown only when the record has calendar
                            // access data.
                            record.calendarAccess?.let { calendarAccess ->
                                for (line in CalendarAccessPresentation.lines(calendarAccess)) {
                                    Text(line)
                                }
                            }
                            if (record.exactAddress != null) {
                                DriverLabeledValue("Address", record.exactAddress)
                                // The address is percent-encoded into a maps directions URL and
                                // opened with ACTION_VIEW.
                                BrandOutlinedButton(
                                    onClick = {
                                        val uri = Uri.parse(
                                            "https://www.google.com/maps/dir/?api=1&destination=" +
                                                Uri.encode(record.exactAddress)
                                        )
                                        val mapIntent = Intent(Intent.ACTION_VIEW, uri)
                                        try {
                                            // With no app able to handle the intent, startActivity
                                            // throws ActivityNotFoundException, which is turned
                                            // into a warning instead of a crash.
                                            context.startActivity(mapIntent)
                                        } catch (e: ActivityNotFoundException) {
                                            message.value = UiFeedback.warning(
                                                "No maps or browser app is available to open directions."
                                            )
                                        }
                                    },
                                ) {
                                    Text("Get directions")
                                }
                            }
                            if (record.privateInstructions != null) {
                                BrandReadingPanel {
                                    DriverLabeledValue("Host access instructions", record.privateInstructions)
                                }
                            }
                            // The check-in time is formatted in the record's own time zone. A
                            // missing or unknown zone id makes ZoneId.of throw, and the device
                            // zone is used instead. The output has an abbreviated month, day,
                            // 12-hour time and zone.
                            record.checkedInAt?.let { checkedInAt ->
                                val zone = runCatching { ZoneId.of(record.timeZone) }
                                    .getOrDefault(ZoneId.systemDefault())
                                val formatter = DateTimeFormatter.ofPattern("MMM d, h:mm a z").withZone(zone)
                                BrandDetail("Checked in", formatter.format(checkedInAt))
                            }
                        }
                        BrandDisclosure("Reference") {
                            BrandDetail("Reservation", record.id)
                        }
                        BrandDisclosure("Cancellation", tone = BrandSectionTone.Amber) {
                            // Without terms for the record's policy version a warning is shown,
                            // and the cancel button below stays disabled. This means a booking
                            // can't be cancelled from here without its terms being shown.
                            cancellationTerms?.let { terms ->
                                BrandReadingPanel {
                                    Text(terms, style = MaterialTheme.typography.bodyMedium)
                                }
                            } ?: FeedbackMessage(
                                "Cancellation terms are unavailable. Contact support before cancelling.",
                                FeedbackKind.Warning,
                            )
                            if (record.status == "confirmed") {
                                BrandTextButton(
                                    onClick = { confirmingCancellation.value = true },
                                    enabled = !busy.value && cancellationTerms != null,
                                ) {
                                    Text("Cancel reservation")
                                }
                            }
                            // The status JSON carries refund_minor in minor currency units,
                            // currency and refund_status. minorMoney formats the amount, and
                            // refund_status is shown beside it.
                            cancellationStatus.value?.let { status ->
                                Text(
                                    "Refund: " +
                                        minorMoney(status.getLong("refund_minor"), status.getString("currency")) +
                                        " \u00b7 " + status.getString("refund_status")
                                )
                                // A refund of exactly zero is explained as expected under the
                                // terms rather than left looking like an error.
                                if (status.getLong("refund_minor") == 0L) {
                                    FeedbackMessage(
                                        "No refund is due under this reservation's cancellation terms.",
                                        FeedbackKind.Info,
                                    )
                                }
                                // Any refund_status other than "succeeded" counts as incomplete
                                // and points the user to pull-to-refresh.
                                if (status.getString("refund_status") != "succeeded") {
                                    Text("Cancellation is recorded. The refund is not complete; pull down to check its status.")
                                }
                            }
                        }
                        // The revision is passed as an int, so bumping refreshRevision changes the
                        // argument and recomposes the support panel.
                        SupportCasePanel(api, record.id, refreshRevision.intValue)
                    }
                }
            }
        }
    }

    val panePadding = PaddingValues(SelvaLorSpacing.screen)
    val paneSpacing = Arrangement.spacedBy(SelvaLorSpacing.stack)
    // In two-pane mode the list takes 40% of the width and the detail 60%. Each pane scrolls on
    // its own and pads for the keyboard.
    if (twoPane) {
        Row(Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.weight(0.4f).fillMaxHeight().imePadding(),
                contentPadding = panePadding,
                verticalArrangement = paneSpacing,
            ) {
                header()
                list()
            }
            VerticalDivider()
            // The shared listState is given to the detail pane here and to the single column
            // below. The list pane in two-pane mode keeps its own scroll state.
            LazyColumn(
                modifier = Modifier.weight(0.6f).fillMaxHeight().imePadding(),
                state = listState,
                contentPadding = panePadding,
                verticalArrangement = paneSpacing,
            ) {
                // The right pane always shows something: a prompt to select a booking, or a note
                // when there are none.
                if (selected.value == null) {
                    item {
                        Text(
                            if (bookings.value.isEmpty()) "No bookings to show."
                            else "Select a booking to see its details."
                        )
                    }
                } else {
                    detail()
                }
            }
        }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize().imePadding(),
            state = listState,
            contentPadding = panePadding,
            verticalArrangement = paneSpacing,
        ) {
            header()
            // The single column always shows the header, followed by either the list or the
            // selected booking's detail.
            if (selected.value == null) {
                list()
            } else {
                detail()
            }
        }
    }
}

/*
 * Renders the driver's reservations screen. BookingsScreen owns all state as remembered
 * MutableState holders and hands them to bookingsPullContent, whose panes show the list and the
 * chosen booking's detail, side by side on wide screens and one at a time otherwise. Bookings
 * arrive through refresh on first composition and through refreshBookingsIfIdle on
 * pull-to-refresh. While an extension is being booked the screen shows the booking flow for the
 * same spot instead, and the cancellation dialog asks before a reservation is cancelled.
 */
/**
 * Holds the screen's state: bookings is the last loaded list, loaded turns true only after a
 * successful load, selected is the booking shown in detail, and the extension target and spot
 * hold the booking being extended. Setting selected opens a booking's detail and clearing it
 * returns to the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookingsScreen(
    api: SelvaLorApi,
    onBack: () -> Unit,
    onParkingPass: ((String) -> Unit)?,
    onOneTimeReservations: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val bookings = remember { mutableStateOf<List<BookingRecord>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<UiFeedback?>(null) }
    val selected = remember { mutableStateOf<BookingRecord?>(null) }
    val extensionSpot = remember { mutableStateOf<SpotPublic?>(null) }
    val extensionTarget = remember { mutableStateOf<BookingRecord?>(null) }
    val refreshRevision = remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    val confirmingCancellation = remember { mutableStateOf(false) }
    // One idempotency key and one refund result per selected booking, so a retried cancellation
    // repeats the same request.
    val cancellationKey = remember(selected.value?.id) { mutableStateOf(UUID.randomUUID().toString()) }
    val cancellationStatus = remember(selected.value?.id) { mutableStateOf<JSONObject?>(null) }

    AppScaffold(title = "Reservations") {
        // Keyed on Unit, so the initial load runs once when the screen enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) {
            api.refresh(context, refreshing, message, bookings, loaded, selected, refreshRevision)
        }
        // Every load that stores the list (first load, pull, reload after a cancellation) reconciles
        // the lock-screen countdowns with it.
        LaunchedEffect(bookings.value) {
            if (loaded.value) ParkingCountdownDisplay.reconcile(context, bookings.value)
        }
        val extending = extensionTarget.value
        if (extending != null && extensionSpot.value != null) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                extensionBookingContent(
                    context, refreshing, bookings, loaded, selected, refreshRevision, message,
                    scope, api, extensionSpot, extensionTarget, extending,
                )
            }
        } else {
            // Pulling reloads in the screen's coroutine scope; the reload sets and clears
            // refreshing, which drives this indicator.
            PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = {
                    refreshBookingsIfIdle(scope, busy, refreshing, api, context, message, bookings, loaded, selected, refreshRevision)
                },
                modifier = Modifier.fillMaxSize(),
            ) {
                bookingsPullContent(
                    selected, loaded, bookings, onOneTimeReservations, message, onBack, scope, api,
                    extensionSpot, extensionTarget, { id -> onParkingPass?.invoke(id) }, context,
                    confirmingCancellation, cancellationStatus, refreshRevision, listState, busy, refreshing,
                )
            }
        }
        if (confirmingCancellation.value) {
            BrandAlertDialog(
                onDismissRequest = { setConfirmingCancellation(confirmingCancellation, false) },
                confirmButton = {
                    BookingsCancelConfirmButton(
                        confirmingCancellation, selected, scope, cancellationStatus, api, cancellationKey,
                        refreshRevision, message, refreshing, bookings, loaded,
                    )
                },
                dismissButton = { cancelDismissButton(confirmingCancellation) },
                title = { Text("Cancel reservation?") },
                text = {
                    Text(
                        selected.value?.let { CancellationPolicyPresentation.termsFor(it.cancellationPolicyVersion) }.orEmpty(),
                    )
                },
            )
        }
    }
}

private fun setRefreshing(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }
private fun setBookings(holder: MutableState<List<BookingRecord>>, value: List<BookingRecord>) { holder.value = value }
private fun setBookingPageLoaded(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }
private fun incrementRefreshRevision(holder: MutableIntState) { holder.intValue += 1 }
private fun isBusy(holder: MutableState<Boolean>) = holder.value
private fun isRefreshing(holder: MutableState<Boolean>) = holder.value
private fun isLoaded(holder: MutableState<Boolean>) = holder.value
private fun bookingsValue(holder: MutableState<List<BookingRecord>>) = holder.value
private fun setConfirmingCancellation(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }
private fun extensionSpotValue(holder: MutableState<SpotPublic?>) = holder.value
private fun setExtensionSpot(holder: MutableState<SpotPublic?>, value: SpotPublic?) { holder.value = value }
private fun setExtensionTarget(holder: MutableState<BookingRecord?>, value: BookingRecord?) { holder.value = value }

/*
 * Renders one booking's support panel inside a column: its support cases with their updates and
 * update histories, a report form, and a send or retry button. The caller owns all state as
 * MutableState values and snapshot maps. Clicks pass those same holders to helpers such as
 * reloadCases, loadCaseHistory, submitPhoto and submitCase, so the panel recomposes
 * whenever those values change. Histories and their paging cursors are kept per case id. The busy
 * and submitted flags decide which controls are enabled.
 */
// Content of the booking support panel: the booking's cases with their updates and
// histories, the case paging button, the report kind chips, the description and photo
// controls, and the send button.
@Composable
internal fun ColumnScope.supportCaseBody(
    scope: CoroutineScope,
    api: SelvaLorApi,
    cases: MutableState<List<JSONObject>>,
    cursor: MutableState<String?>,
    message: MutableState<UiFeedback?>,
    description: MutableState<String>,
    submitted: MutableState<Boolean>,
    key: MutableState<String>,
    picker: ManagedActivityResultLauncher<String, Uri?>,
    photoBytes: MutableState<ByteArray?>,
    photoMime: MutableState<String?>,
    photoKey: MutableState<String>,
    photo: MutableState<String?>,
    booking: String,
    kind: MutableState<String>,
    histories: SnapshotStateMap<String, List<JSONObject>>,
    historyCursors: SnapshotStateMap<String, String?>,
    busy: MutableState<Boolean>,
) {
    Text("Booking support", style = MaterialTheme.typography.titleMedium)
    // The shared case list may hold cases for other bookings, so only entries whose booking_id
    // equals this booking are drawn.
    cases.value.filter { it.getString("booking_id") == booking }.forEach { case ->
        Text("${case.getString("kind").replace('_', ' ')}: ${case.getString("status")}")
        // optString gives an empty string for a missing key and the text "null" for a JSON null,
        // so both cases show no update line.
        case.optString("customer_update").takeIf { it.isNotBlank() && it != "null" }?.let { Text(it) }
        val id = case.getString("id")
        BrandOutlinedButton(
            onClick = { loadCaseHistory(scope, api, id, histories, historyCursors, message) },
            content = { Text("Load update history") },
        )
        // A case with no loaded history falls back to an empty list. Entries are ordered by plain
        // string comparison of created_at.
        histories[id].orEmpty().sortedBy { it.getString("created_at") }.forEach { item ->
            Text("${item.getString("created_at")} · ${item.getString("status")}: ${item.getString("message")}")
        }
        // The "more" button shows only while this case id maps to a non-null cursor. An absent key
        // and a null value both hide it.
        historyCursors[id]?.let { next ->
            BrandOutlinedButton(
                onClick = {
                    loadMoreCaseHistory(
                        next,
                        scope,
                        api,
                        id,
                        histories,
                        historyCursors,
                        message,
                    )
                },
                content = { Text("Load more update history") },
            )
        }
    }
    // Refreshing needs a non-null cursor, so the button stays disabled until a cursor value has
    // been stored.
    BrandOutlinedButton(
        onClick = { reloadCases(scope, cursor, api, cases, message) },
        content = { Text("Refresh support cases") },
        enabled = cursor.value != null && !busy.value,
    )
    androidx.compose.foundation.layout.FlowRow(
        horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
    ) {
        kindChips(kind, submitted, key, busy)
    }
    // Once the report is submitted the field is disabled, which keeps the stored key unchanged for
    // a retry.
    BrandOutlinedTextField(
        value = description.value,
        onValueChange = {
            description.value = takeUtf8Bytes(it, 2_000)
            // Edits before submission get a fresh key.
            if (!submitted.value) key.value = UUID.randomUUID().toString()
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Report details") },
        enabled = !busy.value && !submitted.value,
    )
    BrandOutlinedButton(
        onClick = { picker.launch("image/*") },
        content = { Text("Choose photo") },
        enabled = !busy.value && !submitted.value,
    )
    // This button is enabled only when picked bytes exist and no uploaded photo value is set yet.
    // After the upload fills photo, the button disables.
    BrandButton(
        onClick = { submitPhoto(scope, api, busy, photoBytes, photoMime, photoKey, photo, message) },
        content = { Text("Upload selected photo") },
        enabled = !busy.value && !submitted.value && photoBytes.value != null && photo.value == null,
    )
    // Unlike the other controls, this button stays enabled after submission. The length check
    // counts encoded bytes rather than characters, so 700 three-byte characters (2,100 bytes) fail
    // it. For the blocked_spot kind, an uploaded photo is also required.
    BrandButton(
        onClick = {
            submitCase(
                scope,
                api,
                booking,
                busy,
                submitted,
                kind,
                description,
                photo,
                key,
                message,
                photoBytes,
                cases,
                cursor,
            )
        },
        content = { Text(if (submitted.value) "Retry report" else "Send report") },
        enabled = !busy.value &&
            description.value.trim().isNotEmpty() &&
            description.value.toByteArray().size <= 2_000 &&
            (kind.value != "blocked_spot" || photo.value != null),
    )
    // Shows the current feedback set by any of the helpers above.
    FeedbackMessage(message.value)
}

/*
 * Helpers for the driver screens that launch case and case-history requests on a caller-supplied
 * coroutine scope and write the results into Compose state, and a row of kind-selection chips.
 * The request helpers receive their state holders as parameters and only launch
 * work, so the scope's lifetime bounds each request. Case history is paged per case ID: a first
 * load replaces the stored list, and each later load appends using the cursor saved by the
 * previous page.
 */
/**
 * Loads one page of history for a case and merges it into the per-case maps. A null nextCursor
 * means a fresh first page; any non-null cursor continues from the last stored page.
 */
private fun loadCaseHistory(
    requestCoroutineScope: CoroutineScope,
    api: SelvaLorApi,
    caseID: String?,
    caseHistoryState: SnapshotStateMap<String, List<JSONObject>>,
    caseHistoryNextState: SnapshotStateMap<String, String?>,
    messageState: MutableState<UiFeedback?>,
    nextCursor: String? = null,
) {
    requestCoroutineScope.launch {
        try {
            // A null caseID throws here, inside the try, so it surfaces as the generic error
            // message rather than escaping the coroutine.
            val page = api.caseHistory(caseID!!, nextCursor)
            val data = page.getJSONArray("items")
            // A first load discards the old list, so reopening a case never shows stale entries
            // ahead of the new page.
            val current = if (nextCursor == null) emptyList() else caseHistoryState[caseID].orEmpty()
            val incoming = (0 until data.length()).map { data.getJSONObject(it) }
            // distinctBy keeps the first item for each id, so an overlapping page cannot duplicate
            // entries. For example, stored [a, b] plus incoming [b, c] becomes [a, b, c], with the
            // stored b kept.
            caseHistoryState[caseID] = (current + incoming).distinctBy { it.getString("id") }
            // org.json's optString gives "" for a missing key and the text "null" for a JSON null,
            // so both are filtered out. A stored null cursor then marks the last page.
            val nextID = page.optString("next_cursor").takeIf { it.isNotBlank() && it != "null" }
            caseHistoryNextState[caseID] = nextID
        } catch (e: Exception) {
            // Any failure leaves both maps as they were, so a retry with the same cursor fetches
            // the same page again.
            messageState.value = UiFeedback.error("Could not load case history. Try again.")
        }
    }
}

/**
 * Starts paging from the beginning by leaving the cursor at its null default.
 */
private fun loadFirstCaseHistory(
    requestCoroutineScope: CoroutineScope,
    api: SelvaLorApi,
    caseID: String?,
    caseHistoryState: SnapshotStateMap<String, List<JSONObject>>,
    caseHistoryNextState: SnapshotStateMap<String, String?>,
    messageState: MutableState<UiFeedback?>,
) = loadCaseHistory(requestCoroutineScope, api, caseID, caseHistoryState, caseHistoryNextState, messageState)

/**
 * Continues paging; the cursor is non-null here, which routes loadCaseHistory into append mode.
 */
private fun loadMoreCaseHistory(
    nextCursor: String,
    requestCoroutineScope: CoroutineScope,
    api: SelvaLorApi,
    caseID: String?,
    caseHistoryState: SnapshotStateMap<String, List<JSONObject>>,
    caseHistoryNextState: SnapshotStateMap<String, String?>,
    messageState: MutableState<UiFeedback?>,
) = loadCaseHistory(
    requestCoroutineScope,
    api,
    caseID,
    caseHistoryState,
    caseHistoryNextState,
    messageState,
    nextCursor,
)

/**
 * Only launches loadMoreSupportCases in the given scope; the list and cursor state are handed through
 * untouched.
 */
private fun reloadCases(
    requestCoroutineScope: CoroutineScope,
    casesNextState: MutableState<String?>,
    api: SelvaLorApi,
    casesState: MutableState<List<JSONObject>>,
    messageState: MutableState<UiFeedback?>,
) {
    requestCoroutineScope.launch {
        loadMoreSupportCases(api, casesState, casesNextState, messageState)
    }
}

/**
 * One chip per case kind, labelled with underscores shown as spaces.
 */
@Composable
private fun FlowRowScope.kindChips(
    kindState: MutableState<String>,
    submittedState: MutableState<Boolean>,
    keyState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    // Picking a kind also issues a fresh random key, unless the report is submitted, in which case
    // the current key is kept. All chips are disabled while busy or submitted, so the kind
    // cannot change mid-request.
    listOf("no_access", "blocked_spot", "host_cancel", "other").forEach { value ->
        BrandFilterChip(
            selected = kindState.value == value,
            onClick = {
                kindState.value = value
                if (!submittedState.value) keyState.value = UUID.randomUUID().toString()
            },
            label = { Text(value.replace('_', ' ')) },
            enabled = !busyState.value && !submittedState.value,
        )
    }
}

/**
 * Launches uploadSupportCasePhoto in the given scope, passing through the photo bytes, content type, key
 * and resulting photo ID state.
 */
private fun submitPhoto(
    requestCoroutineScope: CoroutineScope,
    api: SelvaLorApi,
    busyState: MutableState<Boolean>,
    photoBytesState: MutableState<ByteArray?>,
    contentTypeState: MutableState<String?>,
    photoKeyState: MutableState<String>,
    photoIDState: MutableState<String?>,
    messageState: MutableState<UiFeedback?>,
) {
    requestCoroutineScope.launch {
        uploadSupportCasePhoto(
            api,
            busyState,
            photoBytesState,
            contentTypeState,
            photoKeyState,
            photoIDState,
            messageState,
        )
    }
}

/**
 * Launches submitSupportCase in the given scope with the booking ID and all form, key, photo and
 * case-list state it needs.
 */
private fun submitCase(
    requestCoroutineScope: CoroutineScope,
    api: SelvaLorApi,
    bookingID: String,
    busyState: MutableState<Boolean>,
    submittedState: MutableState<Boolean>,
    kindState: MutableState<String>,
    descriptionState: MutableState<String>,
    photoIDState: MutableState<String?>,
    keyState: MutableState<String>,
    messageState: MutableState<UiFeedback?>,
    photoBytesState: MutableState<ByteArray?>,
    casesState: MutableState<List<JSONObject>>,
    nextCursorState: MutableState<String?>,
) {
    requestCoroutineScope.launch {
        submitSupportCase(
            api,
            bookingID,
            busyState,
            submittedState,
            kindState,
            descriptionState,
            photoIDState,
            keyState,
            messageState,
            photoBytesState,
            casesState,
            nextCursorState,
        )
    }
}

/*
 * Provides Compose savers that turn a nullable spot or JSON object into a string and back, plus a
 * helper that cuts text to a UTF-8 byte budget. The spot saver writes a one-item search payload,
 * so restoring reuses the search decoder. Both savers store null as an empty string and give back
 * null for blank or unparseable text.
 */
// Saves the spot as a one-item search page so it can be restored with the search decoder.
private val nullableSpotPublicSaver = Saver<SpotPublic?, String>(
    save = { value ->
        if (value == null) {
            ""
        } else {
            val item = JSONObject()
                .put("id", value.id)
                .put("property_id", value.propertyId)
                .put("exact_location", JSONObject().put("lat", value.latitude).put("lng", value.longitude))
                .put("price_from_minor", value.priceFromMinor)
                .put("currency", value.currency)
                .put("time_zone", value.timeZone)
                .put("access_preview", value.accessPreview)
                .put("photo_urls", JSONArray(value.photoUrls))
                .apply {
                    // Optional fields are left out entirely when null rather than written as JSON
                    // null.
                    value.dimensions?.let { put("dimensions", it.toJson()) }
                    value.vehicleLimits?.let { put("vehicle_limits", it.toJson()) }
                    value.selectedRate?.let { rate ->
                        put(
                            "selected_rate",
                            JSONObject()
                                .put("period", rate.period)
                                .put("units", rate.units)
                                .put("unit_price_minor", rate.unitPriceMinor)
                                .put("parking_minor", rate.parkingMinor),
                        )
                    }
                }
            JSONObject().put("items", JSONArray().put(item)).put("next_cursor", JSONObject.NULL).toString()
        }
    },
    restore = { raw ->
        if (raw.isBlank()) {
            null
        } else {
            // singleOrNull gives null unless exactly one item decodes, and any decoding exception
            // also restores as null instead of failing.
            runCatching { SpotDecoder.decodeSearch(raw).singleOrNull() }.getOrNull()
        }
    },
)

private val nullableJsonObjectSaver = Saver<JSONObject?, String>(
    save = { it?.toString() ?: "" },
    restore = { raw ->
        if (raw.isBlank()) {
            null
        } else {
            // Malformed saved text restores as null rather than throwing.
            runCatching { JSONObject(raw) }.getOrNull()
        }
    },
)

// Returns the longest prefix of whole code points whose UTF-8 encoding fits in maxBytes.
fun takeUtf8Bytes(input: String, maxBytes: Int): String {
    if (maxBytes <= 0 || input.isEmpty()) return ""
    val out = StringBuilder(input.length.coerceAtMost(maxBytes))
    var used = 0
    var index = 0
    while (index < input.length) {
        val codePoint = input.codePointAt(index)
        val charCount = Character.charCount(codePoint)
        // UTF-8 length follows the code point range: "é" (0xE9) takes 2 bytes, and an emoji above
        // 0xFFFF takes 4 bytes while spanning two chars.
        val codePointBytes = when {
            codePoint <= 0x7F -> 1
            codePoint <= 0x7FF -> 2
            codePoint <= 0xFFFF -> 3
            else -> 4
        }
        // Stops at the first code point that does not fit, so multi-byte characters and surrogate
        // pairs are never split: "aé" with maxBytes 2 returns "a".
        if (used + codePointBytes > maxBytes) break
        out.appendRange(input, index, index + charCount)
        used += codePointBytes
        index += charCount
    }
    return out.toString()
}
