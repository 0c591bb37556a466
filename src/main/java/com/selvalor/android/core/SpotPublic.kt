/*
 * Describes one spot from public discovery. The id, location, starting price in minor units,
 * currency, time zone and access preview are required, and every other field defaults to null,
 * empty or zero.
 */
package com.selvalor.android.core

data class SpotPublic(
    val id: String,
    val propertyId: String,
    val latitude: Double,
    val longitude: Double,
    val priceFromMinor: Long,
    val currency: String,
    val timeZone: String,
    val accessPreview: String,
    val dimensions: SpotDimensions? = null,
    val vehicleLimits: VehicleLimits? = null,
    val photoUrls: List<String> = emptyList(),
    val selectedRate: BillingRate? = null,
    val publicName: String? = null,
    val rating: Double? = null,
    val ratingCount: Int = 0,
    val walkingMeters: Int? = null,
)
