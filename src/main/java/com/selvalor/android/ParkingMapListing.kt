/*
 * One priced point on a parking map, built from a discovery spot or a one-time offer, with its
 * price both in minor units and as the label its pin shows. Listings that stand on the same point
 * share one pin, cheapest first.
 */
package com.selvalor.android

import com.selvalor.android.core.SpotPublic
import java.util.Locale

data class ParkingMapListing(
    val id: String,
    val title: String,
    val latitude: Double,
    val longitude: Double,
    val priceMinor: Long,
    val currency: String,
    val priceLabel: String,
)

/** The pin carries the price the result card shows: the matched rate's total, else the starting price. */
internal fun SpotPublic.toParkingMapListing(): ParkingMapListing {
    val price = selectedRate?.parkingMinor ?: priceFromMinor
    return ParkingMapListing(id, publicName ?: "Parking space", latitude, longitude, price, currency, minorMoney(price, currency))
}

/**
 * Groups listings whose coordinates agree to five decimals (about a metre), keeping the order in
 * which each point first appears and ordering each group by spotsAtPinOrder.
 */
internal fun parkingMapPinGroups(listings: List<ParkingMapListing>): List<List<ParkingMapListing>> =
    listings.groupBy { String.format(Locale.US, "%.5f,%.5f", it.latitude, it.longitude) }
        .values.map { it.sortedWith(spotsAtPinOrder) }

/** The cheapest price at the pin, with the count of the others, e.g. "$12.00 +2". */
internal fun parkingMapPinLabel(group: List<ParkingMapListing>): String =
    group.first().priceLabel + if (group.size > 1) " +${group.size - 1}" else ""
