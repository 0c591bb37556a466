/*
 * Creates a driver's vehicle through the API and then updates screen state held in Compose
 * MutableState holders. The function raises a busy flag, sends the form fields, reloads the
 * vehicle list, selects the new vehicle and collapses the add form, then reports success or a
 * mapped error.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.QuoteRecord
import com.selvalor.android.core.VehicleInput
import org.json.JSONObject

private suspend fun saveVehicle(
    api: SelvaLorApi,
    busy: MutableState<Boolean>,
    plate: MutableState<String>,
    issuingState: MutableState<String>,
    vehicleType: MutableState<String>,
    make: MutableState<String>,
    model: MutableState<String>,
    color: MutableState<String>,
    vehicles: MutableState<List<JSONObject>>,
    vehiclesLoaded: MutableState<Boolean>,
    selectedVehicle: MutableState<String>,
    addVehicleExpanded: MutableState<Boolean>,
    quote: MutableState<QuoteRecord?>,
    message: MutableState<UiFeedback?>,
) {
    busy.value = true
    try {
        val created = api.createVehicle(
            VehicleInput(
                plate.value,
                issuingState.value,
                vehicleType.value,
                make.value,
                model.value,
                color.value,
            ),
        )
        // The list is fetched again from the server instead of inserting the created object, so it
        // matches server state.
        vehicles.value = api.vehicles()
        vehiclesLoaded.value = true
        // A missing "id" throws here and falls through to the generic failure message, even though
        // the list is already refreshed.
        selectedVehicle.value = created.getString("id")
        addVehicleExpanded.value = false
        // Reset the add-vehicle form and drop any quote computed for the previous vehicle
        plate.value = ""
        issuingState.value = ""
        make.value = ""
        model.value = ""
        color.value = ""
        // The type resets to "sedan" rather than empty, so the form keeps a default choice.
        vehicleType.value = "sedan"
        quote.value = null
        message.value = UiFeedback.success("Vehicle saved.")
    } catch (error: ApiRequestException) {
        // Specific catches come before Exception, so API errors keep their own message.
        message.value = UiFeedback.error(error.problem.message)
    } catch (_: IllegalArgumentException) {
        message.value = UiFeedback.error("Enter a complete vehicle and two-letter issuing state.")
    } catch (_: Exception) {
        message.value = UiFeedback.error("Could not save vehicle. Try again.")
    } finally {
        // Runs on every path, so the busy flag never stays set after a failure.
        busy.value = false
    }
}
