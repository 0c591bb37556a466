/*
 * Validates a host's property address and builds the create-property body, throwing
 * IllegalArgumentException from require when the address is incomplete, the time zone is blank or
 * the host has not confirmed the authority to list the address.
 */
package com.selvalor.android.core

import org.json.JSONObject

data class PropertyInput(
    val streetAddress: String,
    val city: String,
    val state: String,
    val postalCode: String,
    val timeZone: String,
    val authority: Boolean,
) {
    fun toJson(): JSONObject {
        // The same U.S. address rule as AddressSelection.completeStreetAddress: a two-letter state
        // and a ZIP such as "94107" or "94107-1234".
        require(
            streetAddress.isNotBlank() && city.isNotBlank() && state.trim().length == 2 &&
                postalCode.trim().matches(Regex("[0-9]{5}(-[0-9]{4})?")),
        )
        require(timeZone.isNotBlank() && authority)
        return JSONObject()
            .put("street_address", streetAddress.trim())
            .put("city", city.trim())
            .put("state_code", state.trim().uppercase())
            .put("postal_code", postalCode.trim())
            .put("time_zone", timeZone)
            .put("authority_confirmed", true)
    }
}
