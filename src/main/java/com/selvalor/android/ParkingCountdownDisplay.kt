/*
 * Puts the remaining time of an active parking session on the lock screen: a public, ongoing
 * notification on the app's booking_updates channel whose chronometer counts down to the
 * booking's end. reconcile runs after each reservations load and clears the countdowns of
 * bookings that are no longer active, and brings the shown ones up to date with the loaded end
 * times.
 */
package com.selvalor.android

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.selvalor.android.core.BookingRecord
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * A countdown is active for a confirmed booking from its start (inclusive) to its end (exclusive).
 */
internal fun hasActiveCountdown(booking: BookingRecord, now: Instant): Boolean =
    booking.status == "confirmed" && !now.isBefore(booking.startsAt) && now.isBefore(booking.endsAt)

internal object ParkingCountdownDisplay {
    /** Each countdown is tagged with its booking id, so one booking has at most one notification. */
    private const val TAG_PREFIX = "parking_countdown:"
    private const val NOTIFICATION_ID = 1

    /**
     * Posts the countdown and returns true, or returns false when the session is not active, or
     * when notifications are off or refused.
     */
    fun show(context: Context, booking: BookingRecord): Boolean {
        val now = Instant.now()
        if (!hasActiveCountdown(booking, now)) return false
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return false
        val zone = runCatching { ZoneId.of(booking.timeZone) }.getOrDefault(ZoneId.systemDefault())
        val endsAt = DateTimeFormatter.ofPattern("h:mm a z").withZone(zone).format(booking.endsAt)
        // Tapping the notice opens the app.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val notice = NotificationCompat.Builder(context, "booking_updates")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Parking time remaining")
            .setContentText("Your parking ends at $endsAt.")
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(true)
            .setWhen(booking.endsAt.toEpochMilli())
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
            // The system removes the notice when the session ends, even if the app is not running.
            .setTimeoutAfter(booking.endsAt.toEpochMilli() - now.toEpochMilli())
            .setContentIntent(open)
            .build()
        return try {
            manager.notify(TAG_PREFIX + booking.id, NOTIFICATION_ID, notice)
            true
        } catch (_: SecurityException) {
            // Posting is refused when the notification permission is withheld.
            false
        }
    }

    /**
     * Shown countdowns whose booking is missing from the list or no longer active are cleared;
     * the others are posted again with the loaded booking.
     */
    fun reconcile(context: Context, bookings: List<BookingRecord>) {
        val manager = NotificationManagerCompat.from(context)
        val byId = bookings.associateBy { it.id }
        val now = Instant.now()
        manager.activeNotifications
            .mapNotNull { it.tag?.takeIf { tag -> tag.startsWith(TAG_PREFIX) } }
            .forEach { tag ->
                val booking = byId[tag.removePrefix(TAG_PREFIX)]
                if (booking == null || !hasActiveCountdown(booking, now) || !show(context, booking)) {
                    manager.cancel(tag, NOTIFICATION_ID)
                }
            }
    }
}
