/*
 * Builds an active SelvaLor Plus membership from a profile JSON object, or returns null when it is
 * absent, unparsable or expired.
 */
package com.selvalor.android

import java.time.Instant
import org.json.JSONObject

internal data class SelvaLorPlusMembership(val validUntil: Instant) {
    companion object {
        fun fromProfile(profile: JSONObject, now: Instant = Instant.now()): SelvaLorPlusMembership? {
            val validUntil = profile.optJSONObject("selvalor_plus")
                ?.optString("valid_until")
                ?.let { runCatching { Instant.parse(it) }.getOrNull() }
                ?: return null
            // Expiry is strict: a validUntil equal to now counts as expired.
            return if (validUntil.isAfter(now)) SelvaLorPlusMembership(validUntil) else null
        }
    }
}
