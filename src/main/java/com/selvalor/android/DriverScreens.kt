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

private suspend fun saveVehicle(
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
    selectedVehicle: MutableState<String>,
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

    Surface(modifier = modifier.fillMaxWidth(), shape = selvaLorSurfaceShape, color = MaterialTheme.colorScheme.primaryContainer) {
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
                Surface(modifier = Modifier.fillMaxWidth(), shape = selvaLorControlShape, color = MaterialTheme.colorScheme.errorContainer) {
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
    cancelling: MutableState<Boolean>,
    target: MutableState<BookingRecord?>,
    scope: CoroutineScope,
    reservationCancellationStatus: MutableState<JSONObject?>,
    api: SelvaLorApi,
    reservationCancellationKey: MutableState<String>,
    refreshToken: MutableIntState,
    errorMessage: MutableState<UiFeedback?>,
    refreshing: MutableState<Boolean>,
    bookings: MutableState<List<BookingRecord>>,
    didLoad: MutableState<Boolean>,
) {
    // The same lambda is kept across recompositions while the listed holders stay the same
    // instances.
    val onClick = remember(
        cancelling,
        target,
        scope,
        reservationCancellationStatus,
        api,
        reservationCancellationKey,
        refreshToken,
        errorMessage,
    ) {
        {
            bookingsCancelClick(
                cancelling = cancelling,
                target = target,
                scope = scope,
                api = api,
                refreshing = refreshing,
                reservationCancellationKey = reservationCancellationKey,
                reservationCancellationStatus = reservationCancellationStatus,
                bookings = bookings,
                didLoad = didLoad,
                refreshToken = refreshToken,
                errorMessage = errorMessage,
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
    cancelling: MutableState<Boolean>,
    target: MutableState<BookingRecord?>,
    scope: CoroutineScope,
    api: SelvaLorApi,
    refreshing: MutableState<Boolean>,
    reservationCancellationKey: MutableState<String>,
    reservationCancellationStatus: MutableState<JSONObject?>,
    bookings: MutableState<List<BookingRecord>>,
    didLoad: MutableState<Boolean>,
    refreshToken: MutableIntState,
    errorMessage: MutableState<UiFeedback?>,
) {
    // The dialog closes first, synchronously, even when no reservation is selected.
    cancelling.value = false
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
                message = errorMessage,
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
        // The order matters: the list is stored and marked loaded first, so syncBookingSelection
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
    val compactSurface = maxWidth < selvaLorTabletBreakpoint
    val constrainedModifier = if (compactSurface) {
        Modifier.fillMaxSize()
    } else {
        Modifier
            .fillMaxHeight()
            .widthIn(max = selvaLorReadableWidth)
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
        // BoxWithConstraints provides the width that bookingsBoxContent uses, together with all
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
                Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.Medium)) {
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
                    Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.Medium)) {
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

    val panePadding = PaddingValues(SelvaLorSpacing.Screen)
    val paneSpacing = Arrangement.spacedBy(SelvaLorSpacing.Stack)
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
 * Only launches reloadCaseList in the given scope; the list and cursor state are handed through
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
    conflictState: MutableState<Boolean>,
    keyState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    // Picking a kind also issues a fresh random key, unless a conflict is flagged, in which case
    // the current key is kept. All chips are disabled while busy or in conflict, so the kind
    // cannot change mid-request.
    listOf("no_access", "blocked_spot", "host_cancel", "other").forEach { value ->
        BrandFilterChip(
            selected = kindState.value == value,
            onClick = {
                kindState.value = value
                if (!conflictState.value) keyState.value = UUID.randomUUID().toString()
            },
            label = { Text(value.replace('_', ' ')) },
            enabled = !busyState.value && !conflictState.value,
        )
    }
}

/**
 * Launches uploadCasePhoto in the given scope, passing through the photo bytes, content type, key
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
 * Launches submitCaseReport in the given scope with the booking ID and all form, key, photo and
 * case-list state it needs.
 */
private fun submitCase(
    requestCoroutineScope: CoroutineScope,
    api: SelvaLorApi,
    bookingID: String,
    busyState: MutableState<Boolean>,
    conflictState: MutableState<Boolean>,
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
            conflictState,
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
