/*
 * One reservation in the bookings list: a card with the booking's status, its times in the
 * spot's time zone and its total, tinted while the booking is selected and disabled while the
 * screen is busy. BookingCardClick selects a booking by loading its current copy first.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.BookingRecord
import com.selvalor.android.core.SelvaLorApi
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun BookingRow(item: BookingRecord, selected: Boolean, onClick: () -> Unit, busy: Boolean) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        shape = SelvaLorSurfaceShape,
        colors = CardDefaults.cardColors(
            containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) { BookingCardContent(item) }
}

@Composable
internal fun BookingCardContent(booking: BookingRecord) {
    // An unknown zone id falls back to the device zone.
    val zone = runCatching { ZoneId.of(booking.timeZone) }.getOrDefault(ZoneId.systemDefault())
    val format = DateTimeFormatter.ofPattern("MMM d, h:mm a").withZone(zone)
    Column(
        Modifier.fillMaxWidth().padding(SelvaLorSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
    ) {
        ReservationStatus(booking.status)
        DriverLabeledValue("When", "${format.format(booking.startsAt)} \u2013 ${format.format(booking.endsAt)}")
        ReceiptAmount("Total", booking.totalMinor, booking.currency)
    }
}

internal fun BookingCardClick(
    scope: CoroutineScope,
    api: SelvaLorApi,
    booking: BookingRecord,
    busy: MutableState<Boolean>,
    selected: MutableState<BookingRecord?>,
    message: MutableState<UiFeedback?>,
): () -> Unit = { scope.launch { bookingsScreenSelectBooking(api, booking, busy, selected, message) } }
