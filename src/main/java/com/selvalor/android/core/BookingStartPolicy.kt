/*
 * Decides whether a booking or extension may start at the chosen instant, returning the message to
 * show, or null when the start is acceptable.
 */
package com.selvalor.android.core

import java.time.Instant

object BookingStartPolicy {
    /**
     * Every start must lie strictly after now; an extension starts when its booking ends, so a
     * past start means that booking is over. Hourly starts must also fall inside the 90-day
     * StartTimePolicy advance window.
     */
    fun startError(now: Instant, period: String, startsAt: Instant, isExtension: Boolean): String? = when {
        !startsAt.isAfter(now) && isExtension -> "This reservation has ended and can no longer be extended."
        !startsAt.isAfter(now) -> "Your selected arrival time has passed. Choose a new arrival."
        period == "hour" && !StartTimePolicy.isWithinAdvanceWindow(now, startsAt) ->
            "Hourly bookings must start within 90 days. Choose an earlier arrival."
        else -> null
    }
}
