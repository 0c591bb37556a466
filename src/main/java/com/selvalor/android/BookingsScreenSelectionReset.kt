/*
 * Clears the selection once bookings have loaded and no loaded record shares the selected record's
 * id.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.BookingRecord

internal fun bookingsScreenSelectionReset(
  loaded: MutableState<Boolean>,
  selected: MutableState<BookingRecord?>,
  bookings: MutableState<List<BookingRecord>>,
) {
  if (loaded.value && selected.value != null) {
    val loadedBookings = bookings.value
    // An empty loaded list always clears the selection.
    if (loadedBookings.none { it.id == selected.value?.id }) {
      selected.value = null
    }
  }
}
