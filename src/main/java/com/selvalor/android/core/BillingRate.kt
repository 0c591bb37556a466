/*
 * Holds a booking period's price as parsed from JSON. Construction checks that the parking total
 * equals the unit price times the number of units.
 */
package com.selvalor.android.core

import org.json.JSONObject

data class BillingRate(
    val period: String,
    val units: Int,
    val unitPriceMinor: Long,
    val parkingMinor: Long,
) {
    init {
        require(period in setOf("day", "week", "month") && units > 0 && unitPriceMinor > 0 && parkingMinor > 0)
        // multiplyExact throws ArithmeticException on overflow. Otherwise, 3 weeks at 1500 each
        // must give a parkingMinor of exactly 4500.
        if (Math.multiplyExact(unitPriceMinor, units.toLong()) != parkingMinor) {
            throw IllegalArgumentException("Inconsistent billing rate")
        }
    }

    /**
     * The period is pluralized by count: 1 gives "1 week" and 2 gives "2 weeks".
     */
    val quantityLabel: String
        get() = "$units $period${if (units == 1) "" else "s"}"

    companion object {
        fun optional(parent: JSONObject, key: String): BillingRate? {
            // A missing or JSON-null key yields null, while a missing inner field makes the
            // getters throw.
            if (!parent.has(key) || parent.isNull(key)) return null
            val value = parent.getJSONObject(key)
            return BillingRate(
                period = value.getString("period"),
                units = value.getInt("units"),
                unitPriceMinor = value.getLong("unit_price_minor"),
                parkingMinor = value.getLong("parking_minor")
            )
        }
    }
}
