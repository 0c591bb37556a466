/*
 * Reads and writes the permitted vehicle types list, and both directions validate through toJson,
 * so the same rules apply to incoming and outgoing data.
 */
package com.selvalor.android.core

import org.json.JSONArray
import org.json.JSONObject

data class VehicleLimits(
    val permittedVehicleTypes: Set<String>,
) {
    companion object {
        fun fromJson(raw: JSONObject): VehicleLimits {
            val vehicleTypesJSON = raw.getJSONArray("permitted_vehicle_types")
            val vehicleTypes =
                List(vehicleTypesJSON.length()) { index -> vehicleTypesJSON.getString(index) }
            // Duplicates are rejected here because converting to a set would otherwise collapse
            // them silently.
            require(vehicleTypes.size == vehicleTypes.toSet().size)
            return VehicleLimits(vehicleTypes.toSet()).also { it.toJson() }
        }
    }

    fun toJson(): JSONObject {
        val allowedVehicleTypes = setOf("compact", "sedan", "suv", "truck", "van")
        require(
            permittedVehicleTypes.isNotEmpty() &&
                    permittedVehicleTypes.all(allowedVehicleTypes::contains),
        )
        val vehicleTypes = JSONArray()
        // Sorting gives a stable array order whatever the set's iteration order.
        permittedVehicleTypes.sorted().forEach { vehicleTypes.put(it) }
        return JSONObject().put("permitted_vehicle_types", vehicleTypes)
    }
}
