/*
 * Wakes at a booking's start and then at its end, storing the current instant each time.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.BookingRecord
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay

internal suspend fun bookingsScreenReservationClock(
  current: BookingRecord,
  reservationNow: MutableState<Instant>,
) {
  listOf(current.startsAt, current.endsAt).forEach { moment ->
    val millis = Duration.between(Instant.now(), moment).toMillis()
    // Past moments skip the wait but still update the clock, and the extra millisecond lands just
    // after the boundary.
    if (millis >= 0L) {
      delay(millis + 1L)
    }
    reservationNow.value = Instant.now()
  }
}
