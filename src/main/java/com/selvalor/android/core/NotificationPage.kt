/*
 * Parses one JSON page of overstay notifications and rejects the whole page if the cursor or any
 * item breaks the expected terms.
 */
package com.selvalor.android.core

import java.time.Instant
import org.json.JSONObject

data class NotificationPage(val items: List<OverstayNotification>, val nextCursor: String?) {
    companion object {
        fun decode(raw: String): NotificationPage {
            val root = JSONObject(raw)
            val array = root.getJSONArray("items")
            // The next_cursor key must be present. An explicit null ends paging, a string
            // continues it, and any other type is rejected.
            val nextCursor = when {
                !root.has("next_cursor") -> throw IllegalArgumentException("Notification cursor is missing")
                root.get("next_cursor") == JSONObject.NULL -> null
                root.get("next_cursor") is String -> root.get("next_cursor") as String
                else -> throw IllegalArgumentException("Notification cursor is invalid")
            }
            require(nextCursor == null || nextCursor.isNotBlank()) { "Notification cursor is blank" }
            // Items keep the order the server sent. A missing field, or a timestamp that
            // Instant.parse cannot read as ISO-8601, throws and discards the page.
            // A missing title falls back to one named after the kind.
            val items = List(array.length()) { index ->
                array.getJSONObject(index).run {
                    val kind = optString("kind", "overstay")
                    OverstayNotification(
                        getString("id"), getString("booking_id"), Instant.parse(getString("due_at")),
                        Instant.parse(getString("ends_at")), getLong("booked_hourly_price_minor"),
                        getLong("overstay_block_minor"), getInt("overstay_block_minutes"), getString("currency"),
                        getString("message"), kind,
                        optNonBlankString("title") ?: if (kind == "overstay") "Overstay notice" else "Booking notice",
                        optNonBlankString("created_at").orEmpty(),
                    )
                }.also {
                    // Only USD items with 15-minute blocks and non-negative amounts pass.
                    require(
                        it.id.isNotBlank() && it.bookingId.isNotBlank() && it.message.isNotBlank() &&
                            it.bookedHourlyPriceMinor >= 0 && it.overstayBlockMinor >= 0 &&
                            it.overstayBlockMinutes == 15 && it.currency == "USD"
                    ) { "Notification terms are invalid" }
                }
            }
            return NotificationPage(items, nextCursor)
        }
    }
}
