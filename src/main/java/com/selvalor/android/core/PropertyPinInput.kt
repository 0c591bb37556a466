/*
 * Validates the public map pin a host places for a property and builds its request body; the host
 * must confirm that the pin is accurate, or require throws IllegalArgumentException.
 */
package com.selvalor.android.core

import org.json.JSONObject

data class PropertyPinInput(
    val latitude: Double,
    val longitude: Double,
    val confirmedAccurate: Boolean,
) {
    fun toJson(): JSONObject {
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0 && confirmedAccurate)
        return JSONObject()
            .put("lat", latitude)
            .put("lng", longitude)
            .put("confirmed_accurate", true)
    }
}
