/*
 * Holds a vehicle's details and turns them into a JSON body after validating them, throwing
 * IllegalArgumentException on bad input.
 */
package com.selvalor.android.core

import org.json.JSONObject

data class VehicleInput(
    val plate: String,
    val issuingState: String,
    val vehicleType: String,
    val make: String,
    val model: String,
    val color: String,
) {
    fun toJson(): JSONObject {
        require(vehicleType in setOf("compact", "sedan", "suv", "truck", "van"))
        // The state length is checked before uppercasing, so "ca" passes and is sent as "CA".
        require(
            plate.isNotBlank() && issuingState.length == 2 &&
                    make.isNotBlank() && model.isNotBlank() && color.isNotBlank(),
        )
        return JSONObject()
            .put("plate", plate.trim())
            .put("issuing_state", issuingState.uppercase())
            .put("vehicle_type", vehicleType)
            .put("make", make.trim())
            .put("model", model.trim())
            .put("color", color.trim())
    }
}
