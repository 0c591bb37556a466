/*
 * Renders a card for one parking booking that redraws each second, working out from the current
 * instant whether the booking is upcoming, active or ended. The clock state and its refresh loop
 * are both keyed on the booking id and end time, so a changed booking resets the clock and
 * restarts the loop. From these statuses the card picks its countdown target, its ring label, its
 * end-time wording, a low-time warning and which actions to show.
 */
package com.selvalor.android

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
