/*
 * Deletes a vehicle through the API, then drops it from the shown list, closes the editor and
 * reports success.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.SelvaLorApi
import org.json.JSONObject

internal suspend fun removeVehicle(
    api: SelvaLorApi,
    id: String?,
    loaded: List<JSONObject>,
    vehicles: MutableState<List<JSONObject>>,
    editorId: MutableState<String?>,
    message: MutableState<UiFeedback?>,
) {
    // This runs first, so a null id or a failed delete changes no state.
    api.deleteVehicle(id!!)
    vehicles.value = loaded.filterNot { it.getString("id") == id }
    editorId.value = null
    message.value = UiFeedback.success("Vehicle removed.")
}
