/*
 * Renders the driver's reservations as a list plus a detail view for one chosen booking, switching
 * between a single column and a side-by-side layout on expanded windows. BookingsScreen owns all
 * state as remembered MutableState holders and hands them down, so BookingCard, BookingDetail,
 * checkInControl and refresh write straight into the values the screen reads. Bookings arrive
 * through refresh, which runs on first composition and on pull-to-refresh. The check-in action
 * calls bookingAction and then patches the selected record. The busy and refreshing flags disable
 * buttons and show skeleton placeholders while a request is in flight.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.BookingRecord
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.canCheckIn
import com.selvalor.android.core.canOpenParkingPass
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds the screen's state: bookings is the last loaded list, loaded turns true only after a
 * successful load, selected is the booking shown in detail, and the two extension strings keep the
 * extension form input across recompositions. Setting selected opens a booking's detail and
 * clearing it returns to the list; this is the only navigation inside the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookingsScreen(
    api: SelvaLorApi,
    onBack: () -> Unit,
    onParkingPass: ((String) -> Unit)?,
    onOneTimeReservations: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val bookings = remember { mutableStateOf<List<BookingRecord>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<UiFeedback?>(null) }
    val selected = remember { mutableStateOf<BookingRecord?>(null) }
    val extensionSpot = remember { mutableStateOf("") }
    val extensionTarget = remember { mutableStateOf("") }
    // Two panes are used only when the window is expanded and a booking is selected; an expanded
    // window with nothing selected still uses the single column layout.
    val twoPane = LocalWindowSizeClass.current.isExpanded && selected.value != null

    AppScaffold(title = "Reservations") {
        // Keyed on Unit, so the initial load runs once when the screen enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) {
            refresh(api, bookings, loaded, refreshing, message, upcomingOnly = true, selected)
        }

        // Pulling launches the same refresh in the screen's coroutine scope; refresh itself sets
        // and clears refreshing, which drives this indicator.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { scope.launch { refresh(api, bookings, loaded, refreshing, message, upcomingOnly = true, selected) } },
            modifier = Modifier.fillMaxSize(),
        ) {
            // Header, list and detail are built as LazyListScope extension lambdas, so the same
            // items can be placed into either the single column or the split layout.
            val header: LazyListScope.() -> Unit = {
                item {
                    // In the single column the detail replaces the list, so a back button clears
                    // the selection; in two panes the list stays visible and no back button is
                    // drawn.
                    if (selected.value != null && !twoPane) {
                        BrandBackButton({ selected.value = null }, enabled = !busy.value)
                    }
                    Text("Reservations", style = MaterialTheme.typography.headlineMedium)
                    if (!(selected.value != null && !twoPane)) {
                        BrandTextButton(
                            onOneTimeReservations,
                            enabled = !busy.value && !refreshing.value,
                        ) {
                            Text("One-time reservations")
                        }
                    }
                    FeedbackMessage(message.value)
                    // Skeleton cards show both during a refresh and during a check-in request.
                    if (refreshing.value || busy.value) {
                        BrandSkeletonCards()
                    }
                    // The empty state needs a successful load that returned no items and no
                    // pending feedback; after a failed load, loaded is false and the error message
                    // shows instead, so a failed request is not presented as having no
                    // reservations.
                    if (loaded.value && !refreshing.value && !busy.value && selected.value == null &&
                        bookings.value.isEmpty() && message.value == null
                    ) {
                        BrandEmptyState(
                            "Your next parking trip starts here.",
                            "Find parking",
                            onCta = onBack,
                            icon = BrandEmptyIcon.CALENDAR,
                        )
                    }
                }
            }
            // Keying items by booking id keeps each card's identity stable when a refresh reorders
            // or replaces the list.
            val list: LazyListScope.() -> Unit = { items(bookings.value, key = BookingRecord::id) { booking -> BookingCard(booking, selected) } }
            val detail: LazyListScope.() -> Unit = {
                val current = selected.value
                if (current != null) item {
                    // reservationNow lives inside the detail item, so the clock and its loop start
                    // fresh whenever the detail item enters composition, such as when a booking is
                    // selected.
                    val reservationNow = remember { mutableStateOf(Instant.now()) }
                    // Keeps the check-in and parking pass availability up to date
                    LaunchedEffect(Unit) {
                        while (true) {
                            reservationNow.value = Instant.now()
                            // One tick every 60,000 ms means a check-in or parking pass window
                            // that opens is noticed at most about a minute late; the loop ends
                            // when the item leaves composition and its effect is cancelled.
                            delay(60_000)
                        }
                    }
                    BookingDetail(
                        current,
                        selected,
                        api,
                        scope,
                        busy,
                        message,
                        extensionSpot,
                        extensionTarget,
                        reservationNow,
                        onParkingPass,
                    )
                }
            }
            // Single column: the header comes first, then either the list or, once a booking is
            // selected, its detail in the same scroll.
            if (!twoPane) {
                LazyColumn(contentPadding = PaddingValues(ScreenPadding), verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.md), modifier = Modifier.fillMaxSize()) {
                    header(this)
                    if (selected.value == null) {
                        list(this)
                    }
                    detail(this)
                }
            } else {
                // The list keeps a fixed 420 dp width and the detail surface takes all remaining
                // width through weight(1f).
                Row(Modifier.fillMaxSize().adaptiveContentMaxWidth()) {
                    LazyColumn(
                        contentPadding = PaddingValues(ScreenPadding),
                        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.md),
                        modifier = Modifier.width(420.dp).fillMaxHeight(),
                    ) {
                        header(this)
                        list(this)
                    }

                    Surface(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        color = SelvaLorColors.Surface,
                        tonalElevation = 2.dp,
                    ) {
                        LazyColumn(
                            contentPadding = PaddingValues(ScreenPadding),
                            verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.md),
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            // Placeholder for the detail pane while nothing is selected
                            if (selected.value == null && bookings.value.isNotEmpty()) {
                                item {
                                    Text("Select a reservation to see its details.")
                                }
                            }
                            detail(this)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Both a tap on the card and the Manage button select this record, which opens its detail.
 */
@Composable
private fun BookingCard(record: BookingRecord, selected: MutableState<BookingRecord?>) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        onClick = { selected.value = record },
        colors = CardDefaults.cardColors(containerColor = SelvaLorColors.Surface),
    ) {
        Column(Modifier.fillMaxWidth().padding(SelvaLorSpacing.md), verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.sm)) {
            ReservationTicket(record, modifier = Modifier.fillMaxWidth())
            ReceiptAmount("Total", record.totalMinor, record.currency, emphasized = false)
            BrandSecondaryButton({ selected.value = record }, Modifier.fillMaxWidth()) {
                Text("Manage")
            }
        }
    }
}

/**
 * Shows one booking with the extension form, the check-in action, its times and its total, and
 * draws nothing when record is null. The extension and check-in requests run in the screen's
 * scope, so they keep running while the screen stays composed even if this detail leaves
 * composition.
 */
@Composable
private fun BookingDetail(
    record: BookingRecord?,
    selected: MutableState<BookingRecord?>,
    api: SelvaLorApi,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    extensionSpot: MutableState<String>,
    extensionTarget: MutableState<String>,
    reservationNow: MutableState<Instant>,
    onParkingPass: ((String) -> Unit)?,
) {
    val current = record ?: return
    Surface(color = SelvaLorColors.Surface) {
        Column(
            Modifier.fillMaxWidth().padding(SelvaLorSpacing.md),
            verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.sm),
        ) {
            // The trailing lambda launches requestExtension with the current record and the shared
            // form fields; its result is reported through message.
            extensionForm(current, extensionSpot, extensionTarget) {
                scope.launch {
                    requestExtension(api, current, extensionSpot, extensionTarget, message)
                }
            }

            // checkInControl fills the section's actions slot and draws nothing while check-in is
            // not allowed.
            BrandSection(
                actions = { checkInControl(current, scope, api, selected, message, reservationNow, busy) },
            ) {
                ReservationStatus(current.status)
                val timeFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy \u00b7 h:mm a z")
                // Falls back to the device zone when the booking's zone id is invalid
                val zone = runCatching { ZoneId.of(current.timeZone) }.getOrDefault(ZoneId.systemDefault())
                // Start and end instants are shown in the booking's own zone rather than the
                // device zone, unless the zone lookup above fell back.
                DriverLabeledValue("Start", current.startsAt.atZone(zone).format(timeFormatter))
                DriverLabeledValue("End", current.endsAt.atZone(zone).format(timeFormatter))
                ReceiptAmount("Total", current.totalMinor, current.currency, emphasized = true)
                // The pass button needs both the time-based check against the ticking clock and a
                // handler from the caller; passing null for onParkingPass hides it at any time.
                if (canOpenParkingPass(current, reservationNow.value) && onParkingPass != null) {
                    BrandTextButton({ onParkingPass(current.id) }) {
                        Text("Parking Pass")
                    }
                }
            }
        }
    }
}

/**
 * Loads all bookings and reconciles the selection with the new list. Any exception from
 * api.bookings() is caught by runCatching and turned into feedback, so callers never see a thrown
 * failure.
 */
internal suspend fun refresh(
    api: SelvaLorApi,
    bookings: MutableState<List<BookingRecord>>,
    loaded: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    message: MutableState<UiFeedback?>,
    upcomingOnly: Boolean,
    selected: MutableState<BookingRecord?>,
) {
    refreshing.value = true
    // Clears old feedback first, so an earlier error does not linger while the new request runs.
    message.value = null
    runCatching { api.bookings() }
        .onSuccess {
            bookings.value = it
            // Re-selects by id so the detail shows the freshly loaded copy. If the selected
            // booking is gone, selected becomes null and the screen returns to the list; for
            // example, with "b2" selected and a new list of "b1" and "b3", nothing stays selected.
            selected.value = it.firstOrNull { selection -> selection.id == selected.value?.id }
            loaded.value = true
            message.value = null
        }
        .onFailure {
            // On failure the list is emptied and loaded is reset, so stale bookings are not shown
            // next to the error.
            bookings.value = emptyList()
            loaded.value = false
            message.value = it.presentation(AuthFailureContext.Session)
        }
    // Runs after both branches, so the refresh indicator always stops.
    refreshing.value = false
}

/**
 * Shows a Check in button only while canCheckIn allows it for the current clock value. The button
 * is disabled while busy, so repeated taps during a request do not start a second call.
 */
@Composable
private fun checkInControl(
    current: BookingRecord,
    scope: CoroutineScope,
    api: SelvaLorApi,
    selected: MutableState<BookingRecord?>,
    message: MutableState<UiFeedback?>,
    reservationNow: MutableState<Instant>,
    busy: MutableState<Boolean>,
) {
    if (!canCheckIn(current, reservationNow.value)) return
    BrandButton(
        {
            scope.launch {
                busy.value = true
                message.value = null
                // The check-in action is posted with an empty JSON object as its body.
                runCatching { api.bookingAction(current.id, "check-in", "{}") }
                    .onSuccess {
                        // Only the selected copy is marked as checked in, so the detail reflects
                        // it at once without a reload.
                        selected.value = selected.value?.copy(checkedIn = true)
                        message.value = UiFeedback("You can now manage this parking trip.", UiMessageSeverity.Success)
                    }
                    .onFailure { error -> message.value = error.presentation(AuthFailureContext.Session) }
                // busy is cleared after either success or failure, which re-enables the buttons
                // and hides the skeletons.
                busy.value = false
            }
        },
        Modifier.fillMaxWidth(),
        !busy.value,
    ) {
        Text("Check in")
    }
}
