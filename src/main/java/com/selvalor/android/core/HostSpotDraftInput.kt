/*
 * Validates a host's spot draft and builds the JSON request body, throwing
 * IllegalArgumentException from require on any invalid field; the optional prices, public name,
 * dimensions and vehicle limits are written only when present.
 */
package com.selvalor.android.core

import org.json.JSONObject

data class HostSpotDraftInput(
    val propertyId: String,
    val areaPosition: String,
    val accessType: String,
    val accessPreview: String,
    val hostRules: String,
    val hourlyPriceMinor: Long?,
    val currency: String,
    val dimensions: SpotDimensions? = null,
    val vehicleLimits: VehicleLimits? = null,
    val dailyPriceMinor: Long? = null,
    val weeklyPriceMinor: Long? = null,
    val monthlyPriceMinor: Long? = null,
    val overstayHourlyPriceMinor: Long? = hourlyPriceMinor,
    val publicName: String = ""
) {
    fun toJson(): JSONObject {
        require(propertyId.isNotBlank())
        require(areaPosition in setOf("left", "back", "right"))
        require(accessType in setOf("independent", "tandem"))
        require(accessPreview.isNotBlank() && hostRules.isNotBlank())
        val prices = listOf(hourlyPriceMinor, dailyPriceMinor, weeklyPriceMinor, monthlyPriceMinor)
        // At least one of the four prices must be set and every set price must be positive; for
        // example hourly null with daily 1500 passes, while hourly 0 fails. Only USD is accepted.
        require(prices.any { it != null } && prices.filterNotNull().all { it > 0 } && currency == "USD")
        val body = JSONObject()
            .put("property_id", propertyId)
            .put("area_position", areaPosition)
            .put("access_type", accessType)
            .put("access_preview", accessPreview.trim())
            .put("host_rules", hostRules.trim())
            .put("currency", currency)
        // A whitespace-only name trims to empty and then to null, so public_name is omitted rather
        // than sent blank.
        publicName.trim().ifEmpty { null }?.let { body.put("public_name", it) }
        hourlyPriceMinor?.let { body.put("hourly_price_minor", it) }
        dailyPriceMinor?.let { body.put("daily_price_minor", it) }
        weeklyPriceMinor?.let { body.put("weekly_price_minor", it) }
        monthlyPriceMinor?.let { body.put("monthly_price_minor", it) }
        // Overstay defaults to the hourly price, so when hourly is null it is omitted unless set
        // explicitly.
        overstayHourlyPriceMinor?.let {
            require(it > 0)
            body.put("overstay_hourly_price_minor", it)
        }
        dimensions?.let { body.put("dimensions", it.toJson()) }
        vehicleLimits?.let { body.put("vehicle_limits", it.toJson()) }
        return body
    }
}
