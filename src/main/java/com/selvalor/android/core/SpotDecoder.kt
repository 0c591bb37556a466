/*
 * Decodes public spot search pages and spot details from JSON, throwing on any response that fails
 * validation. Both entry points pass each spot object through decodePublicSpot, which rejects
 * private fields and cleans up ratings, photos and walking distance. decodeDetail then checks the
 * detail against that spot: the id must match and every price must use the spot's currency.
 */
package com.selvalor.android.core

import org.json.JSONArray
import org.json.JSONObject

object SpotDecoder {
    /**
     * Drops the page cursor, so paging callers need decodeSearchPage.
     */
    fun decodeSearch(raw: String): List<SpotPublic> = decodeSearchPage(raw).items

    fun decodeSearchPage(raw: String): SpotSearchPage {
        val root = JSONObject(raw)
        val array = root.getJSONArray("items")
        val items = (0 until array.length()).map { decodePublicSpot(array.getJSONObject(it)) }
        // The key must exist even on the last page, where it holds JSON null; a missing key throws
        // instead of ending paging.
        require(root.has("next_cursor")) { "Public discovery response has no page cursor field" }
        // JSON null means no further page, a non-blank string is kept, and any other type throws.
        val nextCursor = when (val cursor = root.get("next_cursor")) {
            JSONObject.NULL -> null
            is String -> cursor.also { require(it.isNotBlank()) { "Public discovery cursor is blank" } }
            else -> throw IllegalArgumentException("Public discovery cursor has an invalid type")
        }
        return SpotSearchPage(items, nextCursor)
    }

    fun decodeDetail(raw: String, expectedId: String): SpotDetail {
        val detail = JSONObject(raw)
        val spot = decodePublicSpot(detail)
        require(spot.id == expectedId) { "Public spot detail does not match the requested spot" }
        val areaPosition = detail.getString("area_position")
        val accessType = detail.getString("access_type")
        require(areaPosition in setOf("left", "back", "right")) { "Invalid spot position" }
        require(accessType in setOf("independent", "tandem")) { "Invalid spot access type" }
        val offeredArray = detail.getJSONArray("offered_periods")
        val offered = (0 until offeredArray.length()).map { offeredArray.getString(it) }
        // Duplicates are not rejected here; only this list's set is compared with the prices
        // below.
        require(offered.isNotEmpty() && offered.all { it in setOf("hour", "day", "week", "month") }) {
            "Invalid offered parking periods"
        }
        val pricesArray = detail.getJSONArray("prices")
        val prices = (0 until pricesArray.length()).map {
            val item = pricesArray.getJSONObject(it)
            PeriodPrice(
                period = item.getString("period"),
                priceMinor = item.getLong("price_minor"),
                currency = item.getString("currency")
            )
        }
        // Each price needs a known period, a positive minor-unit amount and the spot's currency.
        require(
            prices.isNotEmpty() &&
                prices.all { it.period in setOf("hour", "day", "week", "month") && it.priceMinor > 0 && it.currency == spot.currency }
        ) { "Failed requirement." }
        // Each period is priced once and priced periods equal offered periods; e.g. offered [day,
        // week] with prices for day and month throws.
        require(prices.map { it.period }.let { it.toSet().size == prices.size && it.toSet() == offered.toSet() }) {
            "Failed requirement."
        }
        val hostRules = detail.getString("host_rules")
        val policyVersion = detail.getString("cancellation_policy_version")
        val policyTerms = detail.getString("cancellation_terms")
        return SpotDetail(spot, areaPosition, accessType, hostRules, offered, prices, policyVersion, policyTerms)
    }

    /**
     * Any private field fails the whole response.
     */
    private fun decodePublicSpot(json: JSONObject): SpotPublic {
        require(!json.has("exact_address") && !json.has("private_access_instructions")) {
            "Public discovery response contains private data"
        }
        val location = json.getJSONObject("exact_location")
        val reviewCount = json.optInt("rating_count", 0)
        // optDouble yields NaN for a missing key, which falls outside 1..5 and so becomes null.
        val rawAverage = json.optDouble("rating")
        // A rating is only shown when it has reviews behind it and lies on the 1..5 scale.
        val average = rawAverage.takeIf {
            reviewCount > 0 && it in 1.0..5.0
        }
        // Photos are capped at 12, skipping JSON nulls and rejected references; the count becomes
        // 0 when the rating is dropped, and walking distance outside 0..100000, including the -1
        // default, becomes null.
        return SpotPublic(
            json.getString("id"),
            json.optNonBlankString("property_id").orEmpty(),
            location.getDouble("lat"),
            location.getDouble("lng"),
            json.getLong("price_from_minor"),
            json.getString("currency"),
            json.getString("time_zone"),
            json.optNonBlankString("access_preview").orEmpty(),
            json.optJSONObject("dimensions")?.takeIf { it.length() > 0 }?.let(SpotDimensions::fromJson),
            json.optJSONObject("vehicle_limits")?.takeIf { it.length() > 0 }?.let(VehicleLimits::fromJson),
            json.optJSONArray("photo_urls")?.let { images ->
                (0 until minOf(images.length(), 12))
                    .mapNotNull { index -> images.optString(index).takeIf { !images.isNull(index) } }
                    .filter(::isPublicPhotoReference)
            } ?: emptyList(),
            BillingRate.optional(json, "selected_rate"),
            json.optNonBlankString("public_name"),
            average,
            if (average == null) 0 else reviewCount,
            json.optInt("walking_meters", -1).takeIf { it in 0..100_000 }
        )
    }
}
