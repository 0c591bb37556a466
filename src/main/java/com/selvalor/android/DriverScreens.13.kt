/*
 * Renders the driver's bookings screen: a list of bookings and the selected booking's details,
 * shown side by side on wide screens and one at a time otherwise. The header, list and detail
 * content are each built once as a LazyListScope lambda and then placed into whichever layout
 * applies. All screen state arrives as MutableState holders owned by the caller, so row taps,
 * detail loads, check-in and extension lookups write into those holders and recomposition redraws
 * the panes. Network calls run on the passed scope, and a failure becomes a warning in message
 * rather than an exception.
 */
package com.selvalor.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.selvalor.android.core.BookingRecord
import com.selvalor.android.core.CalendarAccessPresentation
import com.selvalor.android.core.CancellationPolicyPresentation
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.canRequestReview
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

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
    extensionSpot: MutableState<JSONObject?>,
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
                            runCatching { api.bookingDetail(booking.id) }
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
                                    // The first callback asks for extension availability. On
                                    // success both extensionTarget and extensionSpot are written
                                    // together; on failure neither changes and only a warning is
                                    // shown.
                                    scope.launch {
                                        runCatching { api.extensionAvailability(record.id) }
                                            .onSuccess { availability ->
                                                extensionTarget.value = record
                                                extensionSpot.value = availability
                                            }
                                            .onFailure {
                                                message.value = UiFeedback.warning("Parking extension is unavailable right now.")
                                            }
                                    }
                                },
                                {
                                    // The check-in button appears only until the record has a
                                    // checkedInAt time. It is enabled once the ticking clock
                                    // reaches startsAt and no other action is running.
                                    if (record.checkedInAt == null) {
                                        BrandOutlinedButton(
                                            onClick = {
                                                scope.launch {
                                                    // busy disables other busy-gated controls while the
                                                    // call runs. runCatching absorbs the failure, so
                                                    // busy is reset after both success and failure. A
                                                    // successful response replaces the selected record,
                                                    // which also removes the button.
                                                    busy.value = true
                                                    runCatching { api.checkIn(record.id) }
                                                        .onSuccess { selected.value = it }
                                                        .onFailure {
                                                            message.value = UiFeedback.warning("Check-in failed.")
                                                        }
                                                    busy.value = false
                                                }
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
                        if (canRequestReview(record, reservationNow)) {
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
