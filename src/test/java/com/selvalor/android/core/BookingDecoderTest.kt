/*
 * Checks BookingDecoder, the clock rules on BookingRecord, and DriverBookingPages. booking()
 * builds a full confirmed booking, and each test changes one field at a time. The decoder keeps
 * private fields only for a confirmed booking read by its signed-in owner.
 */
package com.selvalor.android.core

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BookingDecoderTest {
    /**
     * Private fields are included so the tests can see when the decoder drops them.
     */
    private fun booking(status: String = "confirmed") = JSONObject()
        .put("id", "b1").put("spot_id", "s1").put("vehicle_id", "v1").put("status", status)
        .put("starts_at", "2025-06-01T12:00:00Z").put("ends_at", "2025-06-01T14:00:00Z").put("time_zone", "UTC")
        .put("total_minor", 1080).put("currency", "USD").put("cancellation_policy_version", "v1")
        .put("exact_address", "1 Main St").put("private_access_instructions", "Gate 4").put("checked_in_at", "2025-06-01T12:05:00Z")

    @Test
    fun privateDetailsOnlyReachTheSignedInOwnerOfAConfirmedBooking() {
        val owner = BookingDecoder.decode(booking().toString(), signedIn = true, isOwner = true)
        assertEquals("1 Main St", owner.exactAddress)
        assertEquals("Gate 4", owner.privateInstructions)
        assertEquals(Instant.parse("2025-06-01T12:05:00Z"), owner.checkedInAt)
        // The JSON has no period, and the decoded record reports hour.
        assertEquals("hour", owner.period)
        // Any one of a status that is not confirmed, a reader who is not the owner, or no sign-in
        // hides all three private fields.
        listOf(
            BookingDecoder.decode(booking("hold_active").toString(), true, true),
            BookingDecoder.decode(booking().toString(), true, false),
            BookingDecoder.decode(booking().toString(), false, true),
        ).forEach {
            assertNull(it.exactAddress)
            assertNull(it.privateInstructions)
            assertNull(it.checkedInAt)
        }
        // A weekly window whose close time is earlier than its open time fails the whole decode
        // rather than being dropped.
        val badSchedule = booking().put("access_schedule", JSONObject().put("weekly_windows", JSONArray().put(
            JSONObject().put("weekday", 1).put("opens_local", "22:00").put("closes_local", "02:00"))))
        assertThrows(IllegalArgumentException::class.java) { BookingDecoder.decode(badSchedule.toString(), true, true) }
    }

    @Test
    fun checkInPassAndReviewFollowTheBookingClock() {
        // checked_in_at is removed so check-in is still open.
        val record = BookingDecoder.decode(booking().apply { remove("checked_in_at") }.toString(), true, true)
        val start = record.startsAt
        // Check-in runs from the start inclusive to the end exclusive, and only while no check-in
        // is recorded.
        assertTrue(record.canCheckIn(start))
        assertFalse(record.canCheckIn(start.minusSeconds(1)))
        assertFalse(record.canCheckIn(record.endsAt))
        assertFalse(record.copy(checkedInAt = start).canCheckIn(start))
        // The parking pass opens only while the exact address is known.
        assertTrue(record.canOpenParkingPass(start))
        assertFalse(record.copy(exactAddress = null).canOpenParkingPass(start))
        // A confirmed booking one second before its end cannot be reviewed; a completed one at its
        // end can.
        assertFalse(record.canRequestReview(record.endsAt.minusSeconds(1)))
        assertTrue(record.copy(status = "completed").canRequestReview(record.endsAt))
    }

    @Test
    fun bookingPagesRejectBadCursorsWithoutKeepingThePage() {
        val pages = DriverBookingPages()
        val page = { cursor: Any -> JSONObject().put("items", JSONArray().put(booking())).put("next_cursor", cursor).toString() }
        assertEquals("c1", pages.addPage(page("c1")))
        // The failed calls do not add their pages, so only the first page's booking remains.
        assertThrows(IllegalStateException::class.java) { pages.addPage(page("c1")) }
        assertThrows(IllegalArgumentException::class.java) { pages.addPage(page("")) }
        assertThrows(IllegalArgumentException::class.java) { pages.addPage(JSONObject().put("items", JSONArray()).toString()) }
        assertEquals(1, pages.items().size)
    }
}
