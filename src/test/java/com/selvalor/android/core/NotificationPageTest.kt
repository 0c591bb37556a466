/*
 * Checks how NotificationPage.decode turns a JSON page into typed notification items, and how
 * NotificationFeed joins several pages. A page fails as a whole when its cursor, its overstay
 * terms or any single item is malformed. Decoded items carry a kind, a title, a time and
 * human-readable price terms. The item helper builds a valid overstay notice, and page wraps items
 * together with a cursor, so each failing case changes just one field. The feed drops item ids it
 * has already seen and throws when a cursor repeats.
 */
package com.selvalor.android.core

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class NotificationPageTest {
    /**
     * A valid overstay notice: 500 minor units per booked hour and 188 minor units per 15-minute
     * block, in USD. Each test overrides one field of it.
     */
    private fun item(id: String = "n1") = JSONObject().put("id", id).put("booking_id", "b1")
        .put("due_at", "2025-06-01T14:15:00Z").put("ends_at", "2025-06-01T14:00:00Z").put("booked_hourly_price_minor", 500)
        .put("overstay_block_minor", 188).put("overstay_block_minutes", 15).put("currency", "USD").put("message", "Time is up")

    /**
     * A null cursor leaves next_cursor out of the JSON entirely, while the default writes an
     * explicit JSON null, which the decoder accepts.
     */
    private fun page(vararg items: JSONObject, cursor: Any? = JSONObject.NULL) =
        JSONObject().put("items", JSONArray(items.toList())).also { if (cursor != null) it.put("next_cursor", cursor) }.toString()

    @Test
    fun pageRejectsBadCursorsAndTerms() {
        val decoded = NotificationPage.decode(page(item("a"), item("b")))
        assertEquals(listOf("a", "b"), decoded.items.map { it.id })
        assertEquals("overstay", decoded.items[0].kind)
        // The 188 minor units print as $1.88 because USD has two decimal places; JPY has none, so
        // the same amount prints as ¥188.
        assertEquals("$1.88 per started 15-minute block after the 15-minute grace period", decoded.items[0].priceTerms())
        assertEquals("¥188 per started 15-minute block after the 15-minute grace period", decoded.items[0].copy(currency = "JPY").priceTerms())
        // Each of these rejects the page: a missing, blank or numeric cursor, a 30-minute block,
        // EUR, a negative block charge, or a blank message.
        listOf(page(item(), cursor = null), page(item(), cursor = " "), page(item(), cursor = 3),
            page(item().put("overstay_block_minutes", 30)), page(item().put("currency", "EUR")),
            page(item().put("overstay_block_minor", -1)), page(item().put("message", " ")),
        ).forEach { assertThrows(it, IllegalArgumentException::class.java) { NotificationPage.decode(it) } }
    }

    @Test
    fun bookingNoticesKeepTitleAndTimeAndBadItemsFailThePage() {
        val booking = item("a").put("kind", "booking").put("title", "Reservation confirmed").put("created_at", "2025-06-01T12:00:00Z")
        // The second item has no kind, title or created_at, so it falls back to the overstay
        // title, an empty time and an actionable descriptor, while the booking notice is not
        // actionable.
        val (confirmed, untitled) = NotificationPage.decode(page(booking, item("b"))).items
        assertEquals(listOf("Reservation confirmed", "2025-06-01T12:00:00Z", false), listOf(confirmed.title, confirmed.createdAt, confirmed.descriptor?.action?.isActionable))
        assertEquals(listOf("Overstay notice", "", "overstay", true), listOf(untitled.title, untitled.createdAt, untitled.descriptor?.source?.label, untitled.descriptor?.action?.isActionable))
        // A single bad item placed after a good one fails the whole page rather than being
        // skipped.
        listOf(item().put("due_at", "2025-06-01 14:15"), item().put("booking_id", ""), item().put("booked_hourly_price_minor", -5))
            .forEach { bad -> assertThrows(RuntimeException::class.java) { NotificationPage.decode(page(item("ok"), bad)) } }
    }

    @Test
    fun feedDropsRepeatedItemsAndStopsOnARepeatedCursor() {
        val feed = NotificationFeed()
        feed.addPage(page(item("a"), cursor = "c1"))
        // Item a repeats from the first page and is dropped from the feed; this page has a null
        // cursor, and the call returns false.
        assertFalse(feed.addPage(page(item("a"), item("b"))))
        assertEquals(listOf("a", "b"), feed.items().map { it.id })
        val looping = NotificationFeed()
        looping.addPage(page(item(), cursor = "c1"))
        // Receiving the same cursor twice throws, which stops the feed from paging in an endless
        // loop.
        assertThrows(IllegalStateException::class.java) { looping.addPage(page(item(), cursor = "c1")) }
    }
}
