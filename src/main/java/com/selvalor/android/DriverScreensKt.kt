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
import com.selvalor.android.core.QuoteRecord
import com.selvalor.android.core.SelvaLorApi
import kotlinx.coroutines.launch
import org.json.JSONObject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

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
    vehiclesState: MutableState<List<JSONObject>>,
    vehiclesLoadedState: MutableState<Boolean>,
    selectedVehicleState: MutableState<String?>,
    addVehicleExpandedState: MutableState<Boolean>,
    quoteState: MutableState<QuoteRecord?>,
    messageState: MutableState<UiFeedback?>,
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

private fun submitBooking(scope: kotlinx.coroutines.CoroutineScope, api: SelvaLorApi, busy: MutableState<Boolean>, plate: MutableState<String>, state: MutableState<String>, vehicleType: MutableState<String>, make: MutableState<String>, model: MutableState<String>, color: MutableState<String>, vehiclesState: MutableState<List<JSONObject>>, vehiclesLoadedState: MutableState<Boolean>, selectedVehicleState: MutableState<String?>, addVehicleExpandedState: MutableState<Boolean>, quoteState: MutableState<QuoteRecord?>, messageState: MutableState<UiFeedback?>) {
    // Launching frees the click handler at once; the work's lifetime follows the given scope, not
    // this composable.
    scope.launch {
        saveVehicle(api, busy, plate, state, vehicleType, make, model, color, vehiclesState, vehiclesLoadedState, selectedVehicleState, addVehicleExpandedState, quoteState, messageState)
    }
}

/*
 * Renders small label-and-value building blocks for driver screens. ReceiptAmount formats a
 * minor-unit amount with minorMoney, measures the label and amount as single unwrapped lines, and
 * compares that total with the width its parent allows to pick a row or stacked layout.
 */
/**
 * Puts a muted label above its value, separated by the tight spacing step.
 */
@Composable
fun DriverLabeledValue(label: String, value: String, valueStyle: TextStyle = MaterialTheme.typography.bodyMedium) {
    Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Text(value, style = valueStyle)
    }
}

/**
 * Amount is in minor units and is passed to minorMoney with the currency; emphasized only swaps in
 * larger type styles.
 */
@Composable
fun ReceiptAmount(
    label: String,
    amount: Long,
    currency: String,
    emphasized: Boolean = false,
) {
    val labelStyle = if (emphasized) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium
    // The tnum font feature asks for tabular figures, so digits take equal widths and amounts line
    // up across rows.
    val amountStyle = (if (emphasized) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleSmall)
        .copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum")
    val formatted = minorMoney(amount, currency)
    // Measure both sides on a single line to choose between a side-by-side and a stacked layout.
    val textMeasurer = androidx.compose.ui.text.rememberTextMeasurer()
    // Widths are in pixels and ignore available space, because maxLines is 1 and no width limit is
    // given.
    val labelWidth = textMeasurer.measure(label, labelStyle, maxLines = 1).size.width
    val amountWidth = textMeasurer.measure(formatted, amountStyle, maxLines = 1).size.width
    // The gap is rounded to pixels so it matches the measured widths and constraints.maxWidth, and
    // it equals the Row's spacing.
    val gap = LocalDensity.current.run { SelvaLorSpacing.small.roundToPx() }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Stack label and amount when their unwrapped widths plus the gap don't fit in one row.
        if (labelWidth + gap + amountWidth <= constraints.maxWidth) {
            // For example, with a 120px label, a 16px gap and a 200px amount, 336 fits a 360px
            // row, but a 320px row falls back to the stack.
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
            ) {
                Text(
                    label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = labelStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The amount keeps at least 96dp, so the weighted label shrinks and ellipsizes
                // first.
                Text(
                    formatted,
                    style = amountStyle,
                    maxLines = 1,
                    modifier = Modifier.widthIn(min = 96.dp),
                    overflow = TextOverflow.Ellipsis
                )
            }
        } else {
            // Neither text sets maxLines here, so long labels or amounts wrap instead of being cut
            // off.
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tiny)) {
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = labelStyle)
                Text(formatted, style = amountStyle, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
