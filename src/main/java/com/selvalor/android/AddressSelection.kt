/*
 * Holds a looked-up address with its coordinates, checks whether its street fields are complete,
 * and turns the coordinates into a Location.
 */
package com.selvalor.android

import android.location.Location

data class AddressSelection(
    val label: String,
    val streetAddress: String,
    val city: String,
    val stateCode: String,
    val postalCode: String,
    val latitude: Double,
    val longitude: Double,
) {
    /**
     * True for postal code "94107" or "94107-1234", and false for a blank city or a three-letter
     * state code.
     */
    val completeStreetAddress: Boolean
        get() = streetAddress.isNotBlank() && city.isNotBlank() &&
            stateCode.length == 2 && postalCode.matches(Regex("[0-9]{5}(-[0-9]{4})?"))

    fun location(): Location = Location("geocoder").apply {
        latitude = this@AddressSelection.latitude
        longitude = this@AddressSelection.longitude
    }
}
