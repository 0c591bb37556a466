/*
 * Tests how SpotDecoder decodes search pages and spot detail, and how SpotSearchResults handles
 * paging. In a search item, unusable values such as a bad rating, distance or photo path are
 * dropped, but an item carrying private location fields fails the whole page, and so does a bad
 * cursor. A detail must match the requested spot id. It must also carry exactly one price for each
 * offered period, in the spot's currency.
 */
package com.selvalor.android.core

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class SpotDecoderTest {
    private fun spot() = JSONObject()
        .put("id", "s1").put("exact_location", JSONObject().put("lat", 37.7).put("lng", -122.4))
        .put("price_from_minor", 500).put("currency", "USD").put("time_zone", "America/Los_Angeles")

    /**
     * A null cursor leaves next_cursor out of the JSON, while the default sends an explicit JSON
     * null, which decodes as no next page.
     */
    private fun page(item: JSONObject, cursor: Any? = JSONObject.NULL) =
        JSONObject().put("items", JSONArray().put(item)).also { if (cursor != null) it.put("next_cursor", cursor) }.toString()

    /**
     * A valid detail offering the hour and day periods, with one USD price for each.
     */
    private fun detail() = spot().put("area_position", "left").put("access_type", "independent")
        .put("offered_periods", JSONArray().put("hour").put("day"))
        .put("prices", JSONArray().put(price("hour", 500)).put(price("day", 2000)))
        .put("host_rules", "No trailers").put("cancellation_policy_version", "v1").put("cancellation_terms", "Terms")

    private fun price(period: String, minor: Long, currency: String = "USD") =
        JSONObject().put("period", period).put("price_minor", minor).put("currency", currency)

    @Test
    fun searchPageDropsUnsafeDataAndChecksTheCursor() {
        // The rating of 4.5 comes with a count of 0 and decodes as null, while the count itself
        // stays. The 150000-meter walk also becomes null.
        val item = spot().put("rating", 4.5).put("rating_count", 0).put("walking_meters", 150_000)
            .put("photo_urls", JSONArray().put("http://x.example/a.jpg").put("/v1/media/a").put("/v1/media/../b").put(JSONObject.NULL))
        val result = SpotDecoder.decodeSearchPage(page(item))
        val decoded = result.items.single()
        assertNull(result.nextCursor)
        assertNull(decoded.rating)
        assertEquals(0, decoded.ratingCount)
        assertNull(decoded.walkingMeters)
        // The http URL, the path containing .. and the null entry are all removed, leaving the one
        // relative media path.
        assertEquals(listOf("/v1/media/a"), decoded.photoUrls)
        // An exact_address or private_access_instructions field in an item, or a missing, blank or
        // numeric cursor, fails the page.
        listOf(page(spot().put("exact_address", "1 Main St")), page(spot().put("private_access_instructions", "gate")),
            page(spot(), null), page(spot(), " "), page(spot(), 7)).forEach {
            assertThrows(it, IllegalArgumentException::class.java) { SpotDecoder.decodeSearchPage(it) }
        }
        val results = SpotSearchResults()
        results.addPage(page(spot(), "c1"))
        // Receiving cursor c1 a second time throws, which stops a paging loop.
        assertThrows(IllegalStateException::class.java) { results.addPage(page(spot(), "c1")) }
    }

    @Test
    fun detailMustMatchTheSpotAndPriceEveryOfferedPeriodOnce() {
        // The two offered periods give two period prices.
        assertEquals(2, SpotDecoder.decodeDetail(detail().toString(), "s1").periodPrices.size)
        // Each of these fails: a different spot id, a price for a period that is not offered, a
        // price in another currency, a zero price, a period priced twice, or the access type
        // valet.
        listOf(
            "s2" to detail(),
            "s1" to detail().put("prices", JSONArray().put(price("hour", 500)).put(price("week", 9000))),
            "s1" to detail().put("prices", JSONArray().put(price("hour", 500)).put(price("day", 2000, "EUR"))),
            "s1" to detail().put("prices", JSONArray().put(price("hour", 500)).put(price("day", 0))),
            "s1" to detail().put("prices", JSONArray().put(price("hour", 500)).put(price("day", 1)).put(price("day", 2))),
            "s1" to detail().put("access_type", "valet"),
        ).forEach { (id, json) ->
            assertThrows(json.toString(), IllegalArgumentException::class.java) { SpotDecoder.decodeDetail(json.toString(), id) }
        }
    }
}
