/*
 * Shows a host the reservations made on their spots and lets them open one for full details. On
 * entry and on pull-to-refresh it loads the list through the API, and tapping a row fetches that
 * booking again before selecting it. Wide screens show the list and the details side by side,
 * while narrow screens swap between them. The busy flag is shared by every loader and blocks back,
 * taps and refresh while set, and message holds the last load error. The open booking survives
 * recreation by being encoded to JSON with encodeHostBookingRecord and decoded again on restore.
 */
package com.selvalor.android

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.HostBookingDecoder
import com.selvalor.android.core.HostBookingRecord
import com.selvalor.android.core.SelvaLorApi
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.math.roundToLong

/**
 * A null selection is saved as an empty string, and restoring a blank string gives null. Restore
 * hands the text to HostBookingDecoder.decode, so a record survives only if that decoder accepts
 * what encodeHostBookingRecord wrote; any decode failure is swallowed by runCatching and the
 * screen reopens with nothing selected.
 */
val nullableHostBookingRecordSaver = Saver<HostBookingRecord?, String>(
    save = { record -> record?.let(::encodeHostBookingRecord).orEmpty() },
    restore = { encoded ->
        if (encoded.isBlank()) null else runCatching { HostBookingDecoder.decode(encoded) }.getOrNull()
    },
)

/**
 * Takes the API used for all loading, plus onBack, which leaves the screen and also serves as the
 * empty-state action.
 */
@Composable
fun HostBookingsScreen(api: SelvaLorApi, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val detailListState = rememberLazyListState()
    // Held with plain remember, so the list is lost on recreation; the LaunchedEffect(Unit)
    // refresh below fills it again.
    var bookings by remember { mutableStateOf<List<HostBookingRecord>>(emptyList()) }
    // Saveable through the custom saver, so after rotation the detail view can reopen before the
    // list has reloaded.
    var selected by rememberSaveable(stateSaver = nullableHostBookingRecordSaver) {
        mutableStateOf<HostBookingRecord?>(null)
    }
    // Saved so that recreation with the same booking open does not jump the details back to the
    // top.
    var lastScrolledBookingId by rememberSaveable { mutableStateOf<String?>(null) }
    // Not saved: a load cut off by recreation is cancelled, and its finally block resets the flag
    // anyway.
    var busy by remember { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf("") }

    // Back is ignored entirely while a load runs. Otherwise it first closes an open booking and
    // only leaves on a second press, even in two-pane mode where the on-screen back button leaves
    // at once.
    BackHandler {
        if (!busy) {
            if (selected != null) selected = null else onBack()
        }
    }

    // Keyed on the id, not the record, so a refresh that swaps in a newer copy of the same booking
    // does not rerun this. For example, with A open, a refresh keeps the key A, and after rotation
    // the effect reruns but finds A already recorded, so neither case scrolls.
    LaunchedEffect(selected?.id) {
        val bookingId = selected?.id
        if (bookingId != null && bookingId != lastScrolledBookingId) {
            detailListState.scrollToItem(0)
            lastScrolledBookingId = bookingId
        }
        // Clearing the marker lets a booking that is closed and opened again start at the top.
        if (bookingId == null) lastScrolledBookingId = null
    }

    // The two calls run in order. If the list call fails, the selection is left untouched, and if
    // only the detail reload fails, the new list is kept beside the old selection.
    suspend fun refresh() {
        busy = true
        message = ""
        try {
            bookings = api.hostBookings()
            // Reload the open reservation so its details stay current.
            selected = selected?.let { api.hostBooking(it.id) }
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancellation, for example when the screen leaves composition, is
            // not caught by the generic branch and shown as an error.
            throw cancelled
        } catch (error: ApiRequestException) {
            // Server-side problems show the API's own message instead of the generic text.
            message = error.problem.message
        } catch (error: Exception) {
            message = "Could not load host reservations. Try again."
        } finally {
            // Runs on success, failure and cancellation alike, so the screen can never stay stuck
            // in the busy state.
            busy = false
        }
    }

    // Runs once each time the screen enters composition, including after recreation.
    LaunchedEffect(Unit) {
        refresh()
    }

    // The guard stops a second pull from starting a refresh that would overlap the first.
    BrandPullToRefresh(
        isRefreshing = busy,
        onRefresh = { if (!busy) scope.launch { refresh() } },
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Decides the layout. Two-pane mode keeps the list visible, so the header never
            // switches to its details wording there.
            val twoPane = maxWidth >= SelvaLorTabletBreakpoint

            // Shared header for every layout. In single-pane mode with a booking open, its back
            // button returns to the list instead of leaving the screen.
            val header: LazyListScope.() -> Unit = {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack)) {
                        BrandBackButton(
                            onClick = {
                                if (selected != null && !twoPane) selected = null else onBack()
                            },
                            enabled = !busy,
                        )
                        Text(
                            if (selected != null && !twoPane) "Reservation details" else "Host reservations",
                            style = MaterialTheme.typography.headlineMedium,
                        )
                        // Skeletons appear only on a first load with no data; later refreshes keep
                        // the existing rows visible.
                        if (busy && bookings.isEmpty()) {
                            BrandSkeletonCards()
                        }
                        if (message.isNotBlank()) {
                            FeedbackMessage(message, FeedbackKind.Error)
                        }
                        // The empty state needs all three conditions: not loading, no error and no
                        // rows. This keeps it from flashing during a load or hiding a failure.
                        if (!busy && message.isBlank() && bookings.isEmpty()) {
                            BrandEmptyState(
                                "No reservations for your spots yet.",
                                "Manage spots",
                                onBack,
                                icon = BrandEmptyIcon.CALENDAR,
                            )
                        }
                    }
                }
            }

            val list: LazyListScope.() -> Unit = {
                if (bookings.isNotEmpty()) {
                    item {
                        // Totals are taken from the list rows, and false selects the compact,
                        // non-gradient style.
                        HostEarningsDashboard(HostEarningsSummary.from(bookings), false)
                    }
                }
                items(bookings, key = { it.id }) { booking ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !busy) {
                                // Taps are disabled while busy, so only one detail fetch runs at a
                                // time. The booking is selected only after it loads, so a failure
                                // leaves the previous selection as it was.
                                scope.launch {
                                    busy = true
                                    message = ""
                                    try {
                                        selected = api.hostBooking(booking.id)
                                    } catch (cancelled: CancellationException) {
                                        throw cancelled
                                    } catch (error: ApiRequestException) {
                                        message = error.problem.message
                                    } catch (error: Exception) {
                                        message = "Could not load host reservations. Try again."
                                    } finally {
                                        busy = false
                                    }
                                }
                            },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.medium),
                    ) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
                        ) {
                            Text(
                                text = parkingPeriodLabel(booking.period),
                                style = MaterialTheme.typography.titleMedium,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                            // Shows the host payout from the list row, not from the full detail
                            // record.
                            Text(
                                text = "${minorMoney(booking.hostPayoutMinor, booking.currency)} expected",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        ReservationStatus(booking.status)
                    }
                }
            }

            // Adds nothing when no booking is open. Putting the id in the key gives each booking
            // its own item identity when the selection changes.
            val detail: LazyListScope.() -> Unit = {
                selected?.let { record ->
                    item(key = "detail-${record.id}") {
                        Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.large)) {
                            // In two-pane mode the section title is generic and the period is
                            // shown as a label beneath it; in single-pane mode the period itself
                            // is the title, since the header already reads "Reservation details".
                            HostFormSection(if (twoPane) "Reservation details" else parkingPeriodLabel(record.period)) {
                                ReservationStatus(record.status)
                                if (twoPane) {
                                    Text(
                                        text = parkingPeriodLabel(record.period),
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                }
                                // replaceFirstChar only upper-cases the first letter, so "upper
                                // level" becomes "Upper level".
                                BrandDetail(
                                    "Spot",
                                    "${record.areaPosition.replaceFirstChar { it.uppercase() }} · ${record.accessPreview}",
                                )
                                // Times are shown in the booking's own zone, not the device zone,
                                // unless formatHostTime has to fall back.
                                BrandDetail("Booked from", formatHostTime(record.startsAt, record.timeZone))
                                BrandDetail("Booked until", formatHostTime(record.endsAt, record.timeZone))
                                // Adds one "Access" row per window; an empty list adds none.
                                record.accessWindows.forEach { window ->
                                    BrandDetail(
                                        "Access",
                                        "${formatHostTime(window.startsAt, record.timeZone)} to ${
                                            formatHostTime(window.endsAt, record.timeZone)
                                        }",
                                    )
                                }
                            }

                            HostFormSection("Price breakdown") { HostBookingReceipt(record) }

                            HostFormSection("Location and access") {
                                val exactAddress = record.exactAddress
                                if (exactAddress != null) {
                                    Text(exactAddress, style = MaterialTheme.typography.bodyLarge)
                                }
                                record.privateInstructions?.let {
                                    HostReadingNote(it, MaterialTheme.colorScheme.surface)
                                }
                                // The fallback text appears only when both the address and the
                                // instructions are missing.
                                if (exactAddress == null && record.privateInstructions == null) {
                                    Text("Address details unavailable.", style = MaterialTheme.typography.bodyMedium)
                                }
                            }

                            HostFormSection("Driver vehicle") {
                                record.vehicle?.let { vehicle ->
                                    Text(
                                        "${vehicle.plate} · ${vehicle.issuingState}",
                                        style = MaterialTheme.typography.titleSmall,
                                    )
                                    Text(
                                        "${vehicle.color} ${vehicle.make} ${vehicle.model} · ${vehicle.type}",
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                } ?: Text(
                                    if (record.status == "confirmed" || record.status == "completed") {
                                        "Vehicle details unavailable."
                                    } else {
                                        "Vehicle details appear after confirmation."
                                    },
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }
            }

            // Three layouts share one pair of list states: two panes, list only, or details only.
            if (twoPane) {
                Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                    // The list takes 40% of the width and the details take the remaining 60%.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.weight(0.4f).fillMaxHeight(),
                        contentPadding = PaddingValues(SelvaLorSpacing.screen),
                        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack),
                    ) {
                        header()
                        list()
                    }
                    VerticalDivider()
                    LazyColumn(
                        state = detailListState,
                        modifier = Modifier.weight(0.6f).fillMaxHeight(),
                        contentPadding = PaddingValues(SelvaLorSpacing.screen),
                        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack),
                    ) {
                        // The prompt appears only when there are rows to pick from, so it never
                        // sits beside the empty state.
                        if (selected == null && bookings.isNotEmpty()) {
                            item {
                                HostSectionNote(
                                    title = "Select a reservation",
                                    message = "Choose a booking to review access, address, price, and driver details.",
                                )
                            }
                        }
                        detail()
                    }
                }
            } else if (selected == null) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(SelvaLorSpacing.screen),
                    verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack),
                ) {
                    header()
                    list()
                }
            } else {
                // Uses the detail list state, so the scroll reset in the LaunchedEffect above
                // applies in this layout too.
                LazyColumn(
                    state = detailListState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(SelvaLorSpacing.screen),
                    verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack),
                ) {
                    header()
                    detail()
                }
            }
        }
    }
}

/**
 * Draws one line per money row. A row with no amount shows a "not recorded" note instead of a
 * zero, and each emphasized row gets a divider above it.
 */
@Composable
private fun HostBookingReceipt(booking: HostBookingRecord) {
    HostBookingMoneyPresentation.rows(booking).forEach { row ->
        row.amountMinor?.let { amount ->
            if (row.emphasized) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            ReceiptAmount(
                row.label,
                amount,
                booking.currency,
                row.emphasized,
            )
        } ?: BrandDetail(
            row.label,
            "not recorded for this reservation",
        )
    }
}

/**
 * The amounts count up from zero to their totals over 520 ms. The animation restarts from zero
 * whenever totalsByCurrency changes, so a refresh that changes the earnings plays it again.
 */
@Composable
internal fun HostEarningsDashboard(summary: HostEarningsSummary, prominent: Boolean = true) {
    val progress = remember { Animatable(0f) }
    LaunchedEffect(summary.totalsByCurrency) {
        progress.snapTo(0f)
        progress.animateTo(1f, tween(520))
    }

    val colors = MaterialTheme.colorScheme
    val contentColor = if (prominent) colorResource(R.color.selvalor_white) else colors.onSurface
    val supportingColor = if (prominent) contentColor else colors.onSurfaceVariant
    val surfaceModifier =
        if (prominent) Modifier.background(selvaLorPrimaryGradient()) else Modifier

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = SelvaLorSurfaceShape,
        colors = CardDefaults.cardColors(containerColor = colors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(surfaceModifier)
                .padding(if (prominent) SelvaLorSpacing.large else SelvaLorSpacing.medium),
            verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Expected earnings", style = MaterialTheme.typography.labelLarge, color = supportingColor)
            if (summary.hasConfirmedEarnings) {
                val finalAmounts = summary.formattedAmounts.joinToString(" · ")
                // Until progress reaches 1, each positive per-currency total is scaled by progress
                // and rounded. For example, 12345 minor units at progress 0.5 gives 6172.5, which
                // rounds to 6173. Zero totals are dropped, and the final text comes from
                // formattedAmounts.
                val displayedAmounts = if (progress.value >= 1f) finalAmounts else summary.totalsByCurrency
                    .filterValues { it > 0L }
                    .entries
                    .joinToString(" · ") { (currency, amount) ->
                        minorMoney((amount.toDouble() * progress.value).roundToLong(), currency)
                    }
                Text(
                    text = displayedAmounts,
                    modifier = Modifier.clearAndSetSemantics {
                        contentDescription = finalAmounts
                    },
                    color = if (prominent) contentColor else colors.primary,
                    style = if (prominent) MaterialTheme.typography.headlineLarge
                    else MaterialTheme.typography.headlineSmall,
                )
            } else {
                Text(
                    "No confirmed earnings yet.",
                    color = contentColor,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Text(
                summary.bookingCountLabel,
                color = supportingColor,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                "See actual payouts in Stripe.",
                color = supportingColor,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Builds the JSON kept in saved state by nullableHostBookingRecordSaver. Instants are written with
 * toString in ISO-8601 form. The processing fee is written as an explicit JSON null when missing,
 * while the optional address, instructions, vehicle id and vehicle are left out entirely when
 * null.
 */
fun encodeHostBookingRecord(value: HostBookingRecord): String {
    val windows = JSONArray()
    value.accessWindows.forEach { item ->
        windows.put(
            JSONObject()
                .put("starts_at", item.startsAt.toString())
                .put("ends_at", item.endsAt.toString()),
        )
    }
    val payload = JSONObject()
        .put("id", value.id)
        .put("spot_id", value.spotId)
        .put("period", value.period)
        .put("status", value.status)
        .put("starts_at", value.startsAt.toString())
        .put("ends_at", value.endsAt.toString())
        .put("time_zone", value.timeZone)
        .put("access_windows", windows)
        .put("parking_minor", value.parkingMinor)
        .put("total_minor", value.totalMinor)
        .put("currency", value.currency)
        .put("host_commission_minor", value.hostCommissionMinor)
        .put("host_processing_fee_minor", value.hostProcessingFeeMinor ?: JSONObject.NULL)
        .put("host_payout_minor", value.hostPayoutMinor)
        .put("spot", JSONObject()
            .put("area_position", value.areaPosition)
            .put("access_preview", value.accessPreview))
    value.exactAddress?.let { payload.put("exact_address", it) }
    value.privateInstructions?.let { payload.put("private_access_instructions", it) }
    value.vehicleId?.let { payload.put("vehicle_id", it) }
    value.vehicle?.let { vehicle ->
        payload.put("vehicle", JSONObject()
            .put("plate", vehicle.plate)
            .put("issuing_state", vehicle.issuingState)
            .put("vehicle_type", vehicle.type)
            .put("make", vehicle.make)
            .put("model", vehicle.model)
            .put("color", vehicle.color))
    }
    return payload.toString()
}

fun formatHostTime(time: Instant, zone: String): String {
    // ZoneId.of throws on an unknown or malformed id; runCatching turns that into the device's
    // default zone instead of crashing the row.
    val zoneId = runCatching { ZoneId.of(zone) }.getOrDefault(ZoneId.systemDefault())
    // The pattern gives the abbreviated month, day, year, 12-hour time with AM/PM and the zone
    // name, using the default locale. A new formatter is built on every call.
    return time.atZone(zoneId).format(DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a z"))
}
