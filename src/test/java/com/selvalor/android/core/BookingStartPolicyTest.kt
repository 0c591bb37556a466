/*
 * Pins down the booking start rules against one fixed instant, so no result depends on the real
 * clock. StartTimePolicy holds hourly starts and durations to a quarter-hour grid and limits how
 * far ahead a start may be. BookingStartPolicy.startError picks an error for a past start, with a
 * different message when its last argument is true, and for a too-distant hourly start.
 * SearchDuration turns the user's duration text into a single query parameter, and refuses to
 * build one when the text is unusable.
 */
package com.selvalor.android.core

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BookingStartPolicyTest {
    /**
     * Fixed current time passed to the window and start-error checks below, so their outcomes are
     * deterministic.
     */
    private val now = Instant.parse("2025-06-01T12:00:00Z")

    @Test
    fun hourlyStartsAndDurationsSitOnTheQuarterHourGrid() {
        assertTrue(StartTimePolicy.isSelectableHourlyStart(LocalTime.of(10, 15)))
        assertFalse(StartTimePolicy.isSelectableHourlyStart(LocalTime.of(10, 20)))
        // A start one second past a quarter hour is refused, so the check looks at seconds as well
        // as minutes.
        assertFalse(StartTimePolicy.isSelectableHourlyStart(LocalTime.of(10, 15, 1)))
        assertTrue(StartTimePolicy.isSelectableHourlyDuration(Duration.ofHours(18)))
        // Eighteen hours passes while eighteen hours fifteen fails, so 18 hours is the longest
        // duration accepted; zero, negative and off-grid lengths fail too.
        listOf(0L, 20L, 18 * 60L + 15, -15L).forEach {
            assertFalse("$it", StartTimePolicy.isSelectableHourlyDuration(Duration.ofMinutes(it)))
        }
        // An exact boundary still moves to the next slot.
        assertEquals(Instant.ofEpochSecond(2700), StartTimePolicy.nextQuarterHour(Instant.ofEpochSecond(1800)))
    }

    @Test
    fun advanceWindowIsExclusiveOfNowAndInclusiveOf90Days() {
        // A start equal to now is outside the window, and exactly 90 days ahead is inside while
        // one second more is outside.
        assertFalse(StartTimePolicy.isWithinAdvanceWindow(now, now))
        assertTrue(StartTimePolicy.isWithinAdvanceWindow(now, now.plus(Duration.ofDays(90))))
        assertFalse(StartTimePolicy.isWithinAdvanceWindow(now, now.plus(Duration.ofDays(90)).plusSeconds(1)))
    }

    @Test
    fun startErrorRejectsPastStartsAndFarHourlyStarts() {
        assertNotNull(BookingStartPolicy.startError(now, "hour", now, false))
        // A past start gives an error in both modes, but the message differs when the last
        // argument is true, as the inequality below checks.
        val extension = BookingStartPolicy.startError(now, "hour", now.minusSeconds(60), true)
        assertNotNull(extension)
        assertTrue(extension != BookingStartPolicy.startError(now, "hour", now.minusSeconds(60), false))
        // Ninety-one days ahead is an error for the hour period but not for the day period, so
        // here the advance limit applies only to hourly starts.
        val far = now.plus(Duration.ofDays(91))
        assertNotNull(BookingStartPolicy.startError(now, "hour", far, false))
        assertNull(BookingStartPolicy.startError(now, "day", far, false))
        // Fifteen minutes ahead is on the grid and inside the window, so there is no error.
        assertNull(BookingStartPolicy.startError(now, "hour", now.plusSeconds(900), false))
    }

    @Test
    fun searchDurationSendsOnlyUsableDurations() {
        // Hour text is trimmed and sent as duration_minutes, while day text is sent as units.
        assertEquals("duration_minutes" to "90", SearchDuration("hour", " 90 ").queryParameter())
        assertEquals("units" to "3", SearchDuration("day", "3").queryParameter())
        // Each pair gives a null value, and asking for the parameter then throws instead of
        // sending anything: 100 minutes is off the quarter grid, zero and empty text fail, and
        // week is an unknown period.
        listOf("hour" to "100", "hour" to "0", "day" to "0", "day" to "", "week" to "x").forEach { (period, text) ->
            assertNull(SearchDuration(period, text).value)
            assertThrows(IllegalArgumentException::class.java) { SearchDuration(period, text).queryParameter() }
        }
        val arrival = LocalDate.of(2025, 6, 1)
        // Counts the days from arrival to departure, so a three-day gap gives 3, and a departure
        // on or before arrival gives null.
        assertEquals(3, SearchDuration.calendarDays(arrival, arrival.plusDays(3)))
        assertNull(SearchDuration.calendarDays(arrival, arrival))
        assertNull(SearchDuration.calendarDays(arrival, arrival.minusDays(1)))
    }
}
