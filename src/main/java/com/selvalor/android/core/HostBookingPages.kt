/*
 * Collects host booking pages and rejects a repeated next cursor. Duplicate booking ids are kept.
 */
package com.selvalor.android.core

public class HostBookingPages {
    private val bookings = mutableListOf<HostBookingRecord>()
    private val seenCursors = mutableSetOf<String>()

    public fun addPage(raw: String): String? {
        val page = HostCollectionPage.decode(raw)
        // Items decode before the cursor is recorded, so a page that fails to decode can be
        // fetched again; a repeated cursor throws without adding that page's items.
        val decoded = page.items.map { HostBookingDecoder.decode(it.toString()) }
        page.nextCursor?.let { cursor ->
            check(seenCursors.add(cursor)) { "Host bookings returned a repeated page cursor" }
        }
        bookings += decoded
        return page.nextCursor
    }

    public fun items(): List<HostBookingRecord> = bookings.toList()
}
