/*
 * Renders an add-vehicle form whose fields, type chips and save button all read and write state
 * holders owned by the caller. Saving launches a coroutine in the caller's scope and hands every
 * holder to bookingSubmit, which reads the current field values and can write results back into
 * the vehicle list, the selection and the message. The button's enabled flag gates this on state
 * shared with the rest of the booking flow.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.selvalor.android.core.SelvaLorApi
import kotlinx.coroutines.launch

// Content of the booking screen's add-vehicle disclosure: the vehicle detail fields,
// the vehicle type chips and the button that saves the new vehicle.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColumnScope.BookingForm(
    plate: MutableState<String>,
    state: MutableState<String>,
    vehicleType: MutableState<String>,
    make: MutableState<String>,
    model: MutableState<String>,
    color: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    api: SelvaLorApi,
    vehiclesState: MutableState<List<Vehicle>>,
    vehiclesLoadedState: MutableState<Boolean>,
    selectedVehicleState: MutableState<Vehicle?>,
    addVehicleExpandedState: MutableState<Boolean>,
    quoteState: MutableState<Quote?>,
    messageState: MutableState<String?>,
    emailVerified: Boolean,
    extensionOf: String?,
    busy: MutableState<Boolean>,
    paymentPending: MutableState<Boolean>,
    checkoutReviewRequired: MutableState<Boolean>,
) {
    // Each field writes every keystroke straight into the caller's holder, so the values survive
    // recomposition and are what bookingSubmit later reads.
    BrandOutlinedTextField(plate.value, { plate.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("License plate") }, singleLine = true)
    BrandOutlinedTextField(state.value, { state.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("License plate state") }, singleLine = true)
    Text("Vehicle type")
    // Chips wrap onto new rows when width runs out. A chip shows as selected only when
    // vehicleType.value equals its string, so at most one is selected; a starting value outside
    // the five strings leaves none selected.
    androidx.compose.foundation.layout.FlowRow(
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(SelvaLorSpacing.small),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(SelvaLorSpacing.small),
    ) { listOf("compact", "sedan", "suv", "truck", "van").forEach { type -> BrandFilterChip(selected = vehicleType.value == type, onClick = { selectVehicleType(type, vehicleType) }, label = { Text(type) }) } }
    BrandOutlinedTextField(make.value, { make.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Make") }, singleLine = true)
    BrandOutlinedTextField(model.value, { model.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Model") }, singleLine = true)
    BrandOutlinedTextField(color.value, { color.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Color") }, singleLine = true)
    // Saving stays disabled while busy, while a payment is pending or a checkout review is
    // required, until the email is verified, and whenever extensionOf is non-null.
    BrandButton(
        onClick = { submitBooking(scope, api, busy, plate, state, vehicleType, make, model, color, vehiclesState, vehiclesLoadedState, selectedVehicleState, addVehicleExpandedState, quoteState, messageState) },
        enabled = !busy.value && !paymentPending.value && !checkoutReviewRequired.value && emailVerified && extensionOf == null,
    ) { Text("Save vehicle") }
}

/**
 * Plain assignment, not a toggle: tapping the chip that is already selected keeps it selected.
 */
private fun selectVehicleType(type: String, vehicleTypeState: MutableState<String>) { vehicleTypeState.value = type }

private fun submitBooking(scope: kotlinx.coroutines.CoroutineScope, api: SelvaLorApi, busy: MutableState<Boolean>, plate: MutableState<String>, state: MutableState<String>, vehicleType: MutableState<String>, make: MutableState<String>, model: MutableState<String>, color: MutableState<String>, vehiclesState: MutableState<List<Vehicle>>, vehiclesLoadedState: MutableState<Boolean>, selectedVehicleState: MutableState<Vehicle?>, addVehicleExpandedState: MutableState<Boolean>, quoteState: MutableState<Quote?>, messageState: MutableState<String?>) {
    // Launching frees the click handler at once; the work's lifetime follows the given scope, not
    // this composable.
    scope.launch {
        bookingSubmit(api, busy, plate, state, vehicleType, make, model, color, vehiclesState, vehiclesLoadedState, selectedVehicleState, addVehicleExpandedState, quoteState, messageState)
    }
}
