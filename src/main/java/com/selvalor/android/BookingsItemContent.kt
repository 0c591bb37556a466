/*
 * Renders one booking in a lazy list as a clickable card. It maps the row index to a booking,
 * colors the card by the shared selection, and hands clicks to BookingCardClick along with the
 * shared busy, selection and message states.
 */
package com.selvalor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.selvalor.android.core.BookingRecord
import com.selvalor.android.core.SelvaLorApi

import kotlinx.coroutines.CoroutineScope

internal class BookingsItemContent(val items: List<BookingRecord>, private val scope: CoroutineScope, val selected: MutableState<BookingRecord?>, private val api: SelvaLorApi, private val message: MutableState<UiFeedback?>, private val busy: MutableState<Boolean>, private val refreshing: MutableState<Boolean>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must be within the bounds of items, or the lookup
        // throws.
        val booking = this.items[index]
        // The selected booking is highlighted with the primary container color.
        val colors = CardDefaults.cardColors(containerColor = if (selected.value?.id == booking.id) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.surface
        })
        Card(
            onClick = remember(scope, selected, api, booking, message) {
                BookingCardClick(scope, api, booking, busy, selected, message)
            },
            enabled = !busy.value && !refreshing.value,
            shape = SelvaLorSurfaceShape,
            colors = colors,
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            content = { BookingCardContent(booking) }
        )
    }
}
