/*
 * Renders two sections of the driver booking form inside a Compose column: booking details (start
 * time, period, length input and a way to recover from a rejected start time) and vehicle choice
 * with an add-vehicle form. Neither section keeps its own state; both read and write MutableState
 * objects owned by the caller, so every edit here flows straight back to the booking screen. Any
 * input that changes what would be priced sets quote to null, so a fresh quote must be requested.
 * Editing controls are disabled while busy, while payment is pending or while checkout review is
 * required.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.SpotPublic
import com.selvalor.android.core.StartTimePolicy
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
private fun ColumnScope.BookingDetailsSection(
    startsAt: Instant,
    period: String,
    extensionOf: String?,
    extensionMinutesText: MutableState<String>,
    quote: MutableState<QuoteRecord?>,
    durationMinutes: Int,
    calendarUnitsText: MutableState<String>,
    startValidationError: String?,
    spot: SpotPublic,
    busy: MutableState<Boolean>,
    paymentPending: MutableState<Boolean>,
    checkoutReviewRequired: MutableState<Boolean>,
    onUpdateStartsAt: ((Instant) -> Unit)?,
    holdId: MutableState<String?>,
    holdExpiresAtEpoch: MutableState<Long?>,
    hostedCheckoutStarted: MutableState<Boolean>,
    holdKey: MutableState<String>,
    checkoutKey: MutableState<String>,
    message: MutableState<UiFeedback?>,
    clockNow: MutableState<Instant>,
    hostedCheckoutUrl: MutableState<String?>,
) {
    // Fall back to the device zone when the spot's zone id is invalid.
    val spotZone = runCatching { ZoneId.of(spot.timeZone) }.getOrDefault(ZoneId.systemDefault())
    // The start is shown in the spot's zone, not the device's, so with this pattern a driver sees
    // text such as "Mar 4, 3:15 PM PST".
    BrandDetail("Start", startsAt.atZone(spotZone).format(DateTimeFormatter.ofPattern("MMM d, h:mm a z")).toString())
    BrandDetail("Period", parkingPeriodLabel(period))
    // Order matters here: an hourly extension must be matched before the plain hourly branch,
    // which would otherwise catch it and show a fixed duration instead of the editable minutes
    // field.
    when {
        period == "hour" && extensionOf != null -> BrandOutlinedTextField(
            value = extensionMinutesText.value,
            onValueChange = remember(extensionMinutesText, quote) {{ value: String -> extensionMinutesText.value = value; quote.value = null }},
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value && !paymentPending.value && !checkoutReviewRequired.value,
            label = { Text("Extension length (minutes)") },
            singleLine = true,
        )
        // Plain hourly bookings show their length read-only; only extensions and calendar periods
        // take typed input.
        period == "hour" -> BrandDetail("Duration", "$durationMinutes minutes")
        else -> BrandOutlinedTextField(
            value = calendarUnitsText.value,
            onValueChange = remember(calendarUnitsText, quote) {{ value: String -> calendarUnitsText.value = value; quote.value = null }},
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value && !paymentPending.value && !checkoutReviewRequired.value,
            label = { Text("Number of ${period}s") },
            singleLine = true,
        )
    }
    if (startValidationError != null) {
        FeedbackMessage(startValidationError, FeedbackKind.Warning)
        // The recovery button appears only for new bookings (not extensions) whose start is not
        // after the screen clock, when the caller can accept a new start, nothing is in flight and
        // no hold exists yet.
        if (extensionOf == null && !startsAt.isAfter(clockNow.value) && onUpdateStartsAt != null &&
            !busy.value && !paymentPending.value && !checkoutReviewRequired.value && holdId.value == null) {
            BrandOutlinedButton(
                onClick = remember(quote, holdId, holdExpiresAtEpoch, hostedCheckoutStarted, holdKey, checkoutKey, message, onUpdateStartsAt) {{
                    // The new start is computed from the real current time rather than clockNow,
                    // so a clock that has not ticked cannot produce a start that is already past.
                    val updated = StartTimePolicy.nextQuarterHour(Instant.now())
                    // Quote, hold and checkout state all belong to the old start time, so all of
                    // them are cleared together.
                    quote.value = null; holdId.value = null; holdExpiresAtEpoch.value = null
                    hostedCheckoutUrl.value = null; hostedCheckoutStarted.value = false
                    // Fresh random keys replace the old ones, so later hold and checkout requests
                    // carry keys that are not tied to the discarded attempt.
                    holdKey.value = UUID.randomUUID().toString(); checkoutKey.value = UUID.randomUUID().toString()
                    message.value = UiFeedback.info("Arrival time updated. Request a quote to continue.")
                    // The caller is told of the new start only after every dependent value has
                    // been reset.
                    onUpdateStartsAt(updated)
                }},
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Use next available time")
            }
        }
    }
}

@Composable
private fun ColumnScope.VehicleSection(
    addVehicleExpanded: MutableState<Boolean?>,
    vehicles: MutableState<List<JSONObject>>,
    extensionOf: String?,
    selectedVehicle: MutableState<String>,
    quote: MutableState<QuoteRecord?>,
    busy: MutableState<Boolean>,
    paymentPending: MutableState<Boolean>,
    checkoutReviewRequired: MutableState<Boolean>,
    vehiclesLoaded: MutableState<Boolean>,
    plate: MutableState<String>,
    state: MutableState<String>,
    make: MutableState<String>,
    model: MutableState<String>,
    color: MutableState<String>,
    scope: CoroutineScope,
    api: SelvaLorApi,
    vehicleType: MutableState<String>,
    message: MutableState<UiFeedback?>,
    emailVerified: Boolean,
) {
    // One chip is drawn per loaded vehicle. Selecting a chip also clears the quote, and the chips
    // are disabled for extensions, which keep their original vehicle.
    vehicles.value.forEach { vehicle ->
        val id = vehicle.optString("id")
        BrandFilterChip(
            selected = selectedVehicle.value == id,
            onClick = remember(selectedVehicle, id, quote) {{
                selectedVehicle.value = id; quote.value = null
            }},
            label = { Text("${vehicle.optString("make")} ${vehicle.optString("model")} • ${vehicle.optString("plate")}") },
            enabled = extensionOf == null && !busy.value && !paymentPending.value && !checkoutReviewRequired.value,
        )
    }
    // Without an explicit choice, open the form once vehicles have loaded and none exist.
    val expanded = addVehicleExpanded.value ?: (vehiclesLoaded.value && vehicles.value.isEmpty())
    BrandDisclosure(
        title = "Add your vehicle",
        expanded = expanded,
        onExpandedChange = remember(addVehicleExpanded) {{ addVehicleExpanded.value = it }},
    ) {
        // Plate and state text are uppercased on every keystroke, so what the driver sees is
        // exactly what is stored.
        OutlinedTextField(plate.value, { plate.value = it.uppercase() }, Modifier.fillMaxWidth(), label = { Text("Plate") })
        OutlinedTextField(state.value, { state.value = it.uppercase() }, Modifier.fillMaxWidth(), label = { Text("State") })
        OutlinedTextField(make.value, { make.value = it }, Modifier.fillMaxWidth(), label = { Text("Make") })
        OutlinedTextField(model.value, { model.value = it }, Modifier.fillMaxWidth(), label = { Text("Model") })
        OutlinedTextField(color.value, { color.value = it }, Modifier.fillMaxWidth(), label = { Text("Color") })
    }
}
