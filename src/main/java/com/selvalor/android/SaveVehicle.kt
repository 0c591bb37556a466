/*
 * Creates a vehicle when no existing id is given and otherwise updates it, then puts the server's
 * returned record into the shown list, closes the editor and reports success.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.VehicleInput
import org.json.JSONObject

internal suspend fun saveVehicle(
    existing: String?,
    api: SelvaLorApi,
    input: VehicleInput,
    loaded: List<JSONObject>,
    vehicles: MutableState<List<JSONObject>>,
    editorId: MutableState<String?>,
    message: MutableState<UiFeedback?>,
) {
    val saved = if (existing == null) api.createVehicle(input) else api.updateVehicle(existing, input)
    // New records are appended at the end, and an update replaces every entry whose id matches,
    // keeping list order.
    val updated = if (existing == null) loaded + saved else loaded.map { if (it.getString("id") == existing) saved else it }
    vehicles.value = updated
    editorId.value = null
    message.value = UiFeedback.success("Vehicle saved.")
}
