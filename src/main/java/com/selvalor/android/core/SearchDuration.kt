/*
 * One parking duration as the search and quote forms hold it: minutes for the hourly period and a
 * count of calendar units for the others, typed as text. value is null until the text is a usable
 * duration; queryParameter and rateSelection give the fields the API receives for it.
 */
package com.selvalor.android.core

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit

class SearchDuration(private val period: String, text: String) {
    /**
     * Hourly minutes must pass StartTimePolicy.isSelectableHourlyDuration ("90" passes, "100" and
     * "0" do not); other periods need a positive whole count.
     */
    val value: Int? = text.trim().toIntOrNull()?.takeIf {
        if (period == "hour") StartTimePolicy.isSelectableHourlyDuration(Duration.ofMinutes(it.toLong())) else it > 0
    }

    /**
     * A daily span lets the server bill the cheapest of its day, week or month rates, so 14 days
     * can be billed as 2 weeks; other periods are billed as chosen.
     */
    val rateSelection: String? = if (period == "day") "best" else null

    /**
     * The parameter name and value: duration_minutes for "hour", units otherwise, the same names
     * the quote body uses. Throws IllegalArgumentException when value is null.
     */
    fun queryParameter(): Pair<String, String> =
        (if (period == "hour") "duration_minutes" else "units") to
            requireNotNull(value) { "Choose a parking duration." }.toString()

    fun startError(now: Instant, startsAt: Instant): String? =
        BookingStartPolicy.startError(now, period, startsAt, false)

    companion object {
        /**
         * Whole days from the arrival date to the end date, or null unless the end date is later.
         */
        fun calendarDays(arrival: LocalDate, end: LocalDate): Int? =
            ChronoUnit.DAYS.between(arrival, end).takeIf { it > 0 }?.toInt()
    }
}
