/*
 * Stateless checks that hourly start times and durations sit on a quarter-hour grid, plus the
 * booking window and the next free slot.
 */
package com.selvalor.android.core

import java.time.Duration
import java.time.Instant
import java.time.LocalTime

object StartTimePolicy {

    fun isSelectableHourlyStart(time: LocalTime): Boolean {
        return time.minute % 15 == 0 &&
                time.second == 0 &&
                time.nano == 0
    }

    fun isSelectableHourlyDuration(duration: Duration): Boolean {
        return !duration.isNegative &&
                !duration.isZero &&
                duration.seconds <= 18 * 60 * 60 &&
                duration.seconds % (15 * 60) == 0L &&
                duration.nano == 0
    }

    fun isWithinAdvanceWindow(
        now: Instant,
        startsAt: Instant,
    ): Boolean {
        // Start must be strictly after now and at most 90 days ahead, inclusive.
        return startsAt.isAfter(now) &&
                !startsAt.isAfter(now.plus(Duration.ofDays(90)))
    }

    fun nextQuarterHour(now: Instant): Instant {
        // Always rounds up past now, so an exact boundary moves ahead: epoch 1800 gives slot 3,
        // which is 2700.
        val slot = now.epochSecond / (15 * 60) + 1
        return Instant.ofEpochSecond(slot * 15 * 60)
    }
}
