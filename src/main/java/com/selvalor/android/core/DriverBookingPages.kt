/*
 * Accumulates driver booking pages in arrival order and keeps the first copy of each booking id.
 * Callers pass each response to addPage and request the returned cursor until it is null, then
 * read items.
 */
package com.selvalor.android.core

import org.json.JSONObject

public class DriverBookingPages {
    private val bookings = mutableListOf<BookingRecord>()
    private val seenIDs = mutableSetOf<String>()
    private val seenCursors = mutableSetOf<String>()

    public fun addPage(raw: String): String? {
        val body = JSONObject(raw)
        require(body.has("next_cursor")) { "Booking page cursor is missing" }
        // A JSON null cursor ends paging; a blank string or any non-string value is rejected.
        val cursor = when (val value = body.get("next_cursor")) {
            JSONObject.NULL -> null
            is String -> value.also { require(it.isNotBlank()) { "Booking page cursor is empty" } }
            else -> throw IllegalArgumentException("Booking page cursor is invalid")
        }
        val items = body.getJSONArray("items")
        val decoded = (0 until items.length()).map { index ->
            BookingDecoder.decode(
                items.getJSONObject(index).toString(),
                true,
                true
            )
        }
        // This runs only after every item has decoded, so a failing page leaves cursors and
        // bookings unchanged. A repeated cursor throws before any of that page's items are added.
        cursor?.let { check(seenCursors.add(it)) { "Bookings returned a repeated page cursor" } }
        decoded.forEach { booking ->
            if (seenIDs.add(booking.id)) bookings += booking
        }
        return cursor
    }

    public fun items(): List<BookingRecord> = bookings.toList()
}
