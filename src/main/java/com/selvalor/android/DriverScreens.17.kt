/*
 * Provides Compose savers that turn a nullable spot or JSON object into a string and back, plus a
 * helper that cuts text to a UTF-8 byte budget. The spot saver writes a one-item search payload,
 * so restoring reuses the search decoder. Both savers store null as an empty string and give back
 * null for blank or unparseable text.
 */
package com.selvalor.android

import androidx.compose.runtime.saveable.Saver
import com.selvalor.android.core.SpotDecoder
import com.selvalor.android.core.SpotPublic
import org.json.JSONArray
import org.json.JSONObject

// Saves the spot as a one-item search page so it can be restored with the search decoder.
private val nullableSpotPublicSaver = Saver<SpotPublic?, String>(
    save = { value ->
        if (value == null) {
            ""
        } else {
            val item = JSONObject()
                .put("id", value.id)
                .put("property_id", value.propertyId)
                .put("exact_location", JSONObject().put("lat", value.latitude).put("lng", value.longitude))
                .put("price_from_minor", value.priceFromMinor)
                .put("currency", value.currency)
                .put("time_zone", value.timeZone)
                .put("access_preview", value.accessPreview)
                .put("photo_urls", JSONArray(value.photoUrls))
                .apply {
                    // Optional fields are left out entirely when null rather than written as JSON
                    // null.
                    value.dimensions?.let { put("dimensions", it.toJson()) }
                    value.vehicleLimits?.let { put("vehicle_limits", it.toJson()) }
                    value.selectedRate?.let { rate ->
                        put(
                            "selected_rate",
                            JSONObject()
                                .put("period", rate.period)
                                .put("units", rate.units)
                                .put("unit_price_minor", rate.unitPriceMinor)
                                .put("parking_minor", rate.parkingMinor),
                        )
                    }
                }
            JSONObject().put("items", JSONArray().put(item)).put("next_cursor", JSONObject.NULL).toString()
        }
    },
    restore = { raw ->
        if (raw.isBlank()) {
            null
        } else {
            // singleOrNull gives null unless exactly one item decodes, and any decoding exception
            // also restores as null instead of failing.
            runCatching { SpotDecoder.decodeSearch(raw).singleOrNull() }.getOrNull()
        }
    },
)

private val nullableJsonObjectSaver = Saver<JSONObject?, String>(
    save = { it?.toString() ?: "" },
    restore = { raw ->
        if (raw.isBlank()) {
            null
        } else {
            // Malformed saved text restores as null rather than throwing.
            runCatching { JSONObject(raw) }.getOrNull()
        }
    },
)

// Returns the longest prefix of whole code points whose UTF-8 encoding fits in maxBytes.
fun takeUtf8Bytes(input: String, maxBytes: Int): String {
    if (maxBytes <= 0 || input.isEmpty()) return ""
    val out = StringBuilder(input.length.coerceAtMost(maxBytes))
    var used = 0
    var index = 0
    while (index < input.length) {
        val codePoint = input.codePointAt(index)
        val charCount = Character.charCount(codePoint)
        // UTF-8 length follows the code point range: "é" (0xE9) takes 2 bytes, and an emoji above
        // 0xFFFF takes 4 bytes while spanning two chars.
        val codePointBytes = when {
            codePoint <= 0x7F -> 1
            codePoint <= 0x7FF -> 2
            codePoint <= 0xFFFF -> 3
            else -> 4
        }
        // Stops at the first code point that does not fit, so multi-byte characters and surrogate
        // pairs are never split: "aé" with maxBytes 2 returns "a".
        if (used + codePointBytes > maxBytes) break
        out.appendRange(input, index, index + charCount)
        used += codePointBytes
        index += charCount
    }
    return out.toString()
}
