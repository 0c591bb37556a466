package com.selvalor.android

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FindParkingRulesTest {
    private val zone = ZoneId.of("America/New_York")
    private val now = Instant.parse("2025-06-01T16:05:00Z") // 12:05 local

    @Test
    fun arrivalChecksRunInOrderAndKeepHourlyStartsInsideTheWindow() {
        val day = LocalDate.of(2025, 6, 2)
        fun error(date: LocalDate, hour: String, minute: String, pm: Boolean, period: String = "hour") =
            validateArrivalSelection(date, hour, minute, pm, period, now, zone).second
        assertEquals("Enter a valid hour (1–12) and minute (00–59).", error(day, "13", "00", false))
        assertEquals("Choose a start at :00, :15, :30 or :45.", error(day, "10", "20", false))
        // 2:30 AM does not exist on the spring-forward day.
        assertEquals("That time falls during a clock change. Choose another arrival.", error(LocalDate.of(2026, 3, 8), "2", "30", false))
        assertEquals("Choose a future start; hourly bookings start within 90 days.", error(LocalDate.of(2025, 6, 1), "11", "45", false))
        val far = LocalDate.of(2025, 9, 15)
        assertEquals("Choose a future start; hourly bookings start within 90 days.", error(far, "9", "00", false))
        assertNull(error(far, "9", "00", false, period = "day"))
        // 12 AM is midnight and 12 PM is noon.
        assertEquals(Instant.parse("2025-06-02T04:00:00Z"), validateArrivalSelection(day, "12", "00", false, "hour", now, zone).first)
        assertEquals(Instant.parse("2025-06-02T16:15:00Z"), validateArrivalSelection(day, "12", "15", true, "hour", now, zone).first)
    }

    @Test
    fun quickStartsResolveInTheLocalDay() {
        assertEquals(Instant.parse("2025-06-01T16:15:00Z"), quickParkingStart("now", now, zone))
        assertEquals(Instant.parse("2025-06-01T22:00:00Z"), quickParkingStart("tonight", now, zone))
        assertEquals(Instant.parse("2025-06-02T13:00:00Z"), quickParkingStart("tomorrow", now, zone))
        // After 18:00 tonight falls back to the next quarter hour, but not past midnight.
        assertEquals(Instant.parse("2025-06-01T23:30:00Z"), quickParkingStart("tonight", Instant.parse("2025-06-01T23:20:00Z"), zone))
        assertNull(quickParkingStart("tonight", Instant.parse("2025-06-02T03:50:00Z"), zone))
        assertNull(quickParkingStart("weekend", now, zone))
        // A chip stays highlighted only while the start it chose is kept.
        val chosen = "now" to Instant.parse("2025-06-01T16:15:00Z")
        assertTrue(isParkingPresetSelected("now", UNSET_PRESET, chosen, chosen.second))
        assertFalse(isParkingPresetSelected("now", UNSET_PRESET, chosen, chosen.second.plusSeconds(900)))
        assertFalse(isParkingPresetSelected("now", null, chosen, chosen.second))
    }

    @Test
    fun searchNeedsAPlaceAndAUsableLengthAndStart() {
        val state = ParkingSearchState().apply { startsAt = Instant.parse("2025-06-01T17:00:00Z") }
        assertFalse(state.canSearch(now))
        state.latitude = 40.75
        state.longitude = -73.99
        assertTrue(state.canSearch(now))
        state.hourlyDurationText = "100"
        assertFalse(state.canSearch(now))
        // Daily parking counts the days up to the end date.
        state.period = "day"
        state.calendarEndDate = LocalDate.of(2025, 6, 4)
        assertEquals(3, state.duration.value)
        assertEquals("units" to "3", state.duration.queryParameter())
        assertTrue(state.canSearch(now))
        state.calendarEndDate = LocalDate.of(2025, 6, 1)
        assertFalse(state.canSearch(now))
        // One-time offers need only the place.
        state.period = "one_time"
        assertTrue(state.canSearch(now))
        state.startsAt = now.minusSeconds(3600)
        assertFalse(state.apply { period = "hour"; hourlyDurationText = "60" }.canSearch(now))
    }

    @Test
    fun keylessMapTapsTurnBackIntoCoordinates() {
        val (lat, lng) = 37.7749 to -122.4194
        assertEquals(lat, staticMapPosition(lat, lng, 17, 0.0, 0.0).first, 1e-9)
        // At zoom 1 the world is 512 dp wide, so 128 dp east is a quarter turn.
        assertEquals(90.0, staticMapPosition(0.0, 0.0, 1, 128.0, 0.0).second, 1e-9)
        assertEquals(-170.0, staticMapPosition(0.0, 170.0, 0, 256.0 * 20 / 360, 0.0).second, 1e-9)
        // A point drawn at its offset taps back to itself.
        val (cx, cy) = staticMapWorldPoint(lat, lng, 17)
        val (px, py) = staticMapWorldPoint(37.7790, -122.4100, 17)
        val (tapLat, tapLng) = staticMapPosition(lat, lng, 17, px - cx, py - cy)
        assertEquals(37.7790, tapLat, 1e-9)
        assertEquals(-122.4100, tapLng, 1e-9)
        // North is up: a tap above the centre is further north.
        assertTrue(staticMapPosition(lat, lng, 17, 0.0, -50.0).first > lat)
    }
}
