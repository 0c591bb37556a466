/*
 * Shows the signed-in user's vehicles and lets them add, edit and remove vehicles through an
 * inline form and a confirmation dialog. AccountVehicles owns all screen state: the loaded list,
 * the loading and mutating flags, which vehicle is being edited and which removal is pending.
 * VehicleEditor holds only the form fields and reports back through callbacks. Every save or
 * delete goes through mutate, which runs the api call in the composition's scope, blocks a second
 * call while one is running and reports busy state to the caller. After a successful write the
 * local list is patched in place instead of being reloaded.
 */
package com.selvalor.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.VehicleInput
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// The user's saved vehicles, with an editor for adding, changing and removing them.
@Composable
internal fun AccountVehicles(
    api: SelvaLorApi,
    refreshRequest: Int,
    onBusyChanged: (Boolean) -> Unit,
) {
    // Coroutines started here by mutate are cancelled when AccountVehicles leaves the composition.
    val scope = rememberCoroutineScope()
    // Null means no load has succeeded yet, while an empty list means the load succeeded with no
    // vehicles. Plain remember loses the list on recreation, so the effect below loads it again.
    var vehicles by remember { mutableStateOf<List<JSONObject>?>(null) }
    var loading by remember { mutableStateOf(true) }
    // True while a save or delete is in flight. It makes mutate ignore further calls and disables
    // the form and dialog buttons.
    var mutating by remember { mutableStateOf(false) }
    // Only the Try again button increments this, which changes a LaunchedEffect key and forces a
    // fresh load.
    var loadAttempt by remember { mutableIntStateOf(0) }

    // Whether the add/edit form is open, and which vehicle ("" = add new).
    var editorId by rememberSaveable(api.currentUserId) { mutableStateOf<String?>(null) }
    // Id of the vehicle whose removal is waiting for confirmation.
    var removeId by rememberSaveable(api.currentUserId) { mutableStateOf<String?>(null) }
    // Unlike editorId and removeId, this is not keyed by user id, so it survives a change of
    // account as well as recreation.
    var message by rememberSaveable(stateSaver = uiFeedbackSaver) { mutableStateOf<UiFeedback?>(null) }

    // Runs on first composition and again whenever the api instance, a retry or the caller's
    // refreshRequest changes.
    LaunchedEffect(api, loadAttempt, refreshRequest) {
        // While the form is open over an already loaded list, refreshes are skipped so the list
        // under the form is not replaced.
        if (editorId != null && vehicles != null) return@LaunchedEffect
        loading = true
        try {
            vehicles = api.vehicles()
            // Only errors are cleared, so a success message such as "Vehicle saved." survives a
            // refresh.
            if (message?.kind == FeedbackKind.Error) message = null
            // This runs when editorId was restored by rememberSaveable but the list was not. An
            // empty id means add mode and keeps the form open, while an id missing from the fresh
            // list closes the form.
            editorId?.takeIf(String::isNotEmpty)?.let { edited ->
                if (vehicles.orEmpty().none { it.getString("id") == edited }) editorId = null
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a restarted or disposed effect stops instead of showing
            // an error.
            throw error
        } catch (apiError: ApiRequestException) {
            message = UiFeedback.error(apiError.problem.message)
        } catch (_: Exception) {
            message = UiFeedback.error("Could not load your vehicles. Try again.")
        } finally {
            // On failure, vehicles keeps its previous value. If nothing has loaded yet, it stays
            // null and the retry branch below is shown.
            loading = false
        }
    }

    // The handler is enabled whenever the form is open, so during a save the back press is
    // consumed and does nothing.
    BackHandler(enabled = editorId != null) {
        if (!mutating) {
            editorId = null
            message = null
        }
    }

    // Copied into a local val so the null check below smart-casts it.
    val loadedVehicles = vehicles
    // Any load, including a refresh over an existing list, replaces the whole section with a
    // skeleton.
    if (loading) {
        BrandSkeletonCards(count = 1)
        return
    }
    if (loadedVehicles == null) {
        FeedbackMessage(message)
        BrandOutlinedButton(
            onClick = {
                message = null
                loadAttempt += 1
            },
        ) {
            Text("Try again")
        }
        return
    }

    // An empty id, or any id not found in the list, gives selected = null. The form then opens
    // empty, and Save calls createVehicle.
    val selectedId = editorId
    val selected = loadedVehicles.firstOrNull { it.getString("id") == selectedId }
    if (selectedId != null) {
        VehicleEditor(
            initial = selected,
            busy = mutating,
            onCancel = {
                editorId = null
                message = null
            },
            onSave = { input ->
                val editing = selected?.getString("id")
                mutate(
                    onBusyChanged = onBusyChanged,
                    scope = scope,
                    isMutating = mutating,
                    setMutating = { mutating = it },
                    setMessage = { message = it },
                    fallbackMessage = "Could not save this vehicle. Try again.",
                ) {
                    // Whether to create or update is decided from selected, not from editorId.
                    val saved = if (editing == null) api.createVehicle(input) else api.updateVehicle(editing, input)
                    // The list is patched from the loadedVehicles captured at composition. A new
                    // vehicle is appended at the end, and an edited one replaces the entry with
                    // the same id.
                    vehicles = if (editing == null) {
                        loadedVehicles + saved
                    } else {
                        loadedVehicles.map { if (it.getString("id") == editing) saved else it }
                    }
                    editorId = null
                    message = UiFeedback.success("Vehicle saved.")
                }
            },
            onRemove = selected?.let { vehicle -> { removeId = vehicle.getString("id") } },
        )
    } else {
        // The hint appears only when the list is empty, above the Add vehicle button.
        if (loadedVehicles.isEmpty()) {
            Text("Add a vehicle to use when you book parking.")
        }
        loadedVehicles.forEachIndexed { index, vehicle ->
            val id = vehicle.getString("id")
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(vehicleLabel(vehicle), style = MaterialTheme.typography.titleSmall)
                    Text(
                        "${vehicle.getString("plate")} · ${vehicle.getString("issuing_state")}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                BrandTextButton(onClick = { editorId = id; message = null }, modifier = Modifier.widthIn(min = 64.dp)) {
                    Text("Edit")
                }
            }
            // Dividers go only between rows. For example, with three vehicles lastIndex is 2, so
            // dividers follow rows 0 and 1 only.
            if (index < loadedVehicles.lastIndex) {
                HorizontalDivider()
            }
        }
        // An empty editorId opens the form in add mode.
        BrandButton(onClick = { editorId = ""; message = null }, Modifier.fillMaxWidth()) {
            Text("Add vehicle")
        }
    }
    // Rendered below both the list and the form, so save and remove results appear in either view.
    FeedbackMessage(message)

    // If removeId names a vehicle that is no longer in the list, no dialog is drawn.
    removeId?.let { id ->
        val vehicle = loadedVehicles.firstOrNull { it.getString("id") == id } ?: return@let
        // Clearing removeId before calling mutate closes the dialog at once. While a delete runs,
        // outside taps and both buttons are ignored.
        BrandAlertDialog(
            onDismissRequest = { if (!mutating) removeId = null },
            confirmButton = {
                BrandOutlinedButton(
                    onClick = {
                        removeId = null
                        mutate(
                            onBusyChanged = onBusyChanged,
                            scope = scope,
                            isMutating = mutating,
                            setMutating = { mutating = it },
                            setMessage = { message = it },
                            fallbackMessage = "Could not remove this vehicle. Try again.",
                        ) {
                            // The vehicle is dropped from the local list only after deleteVehicle
                            // returns. If the form was editing that vehicle, the form closes.
                            api.deleteVehicle(id)
                            vehicles = loadedVehicles.filterNot { it.getString("id") == id }
                            if (editorId == id) editorId = null
                            message = UiFeedback.success("Vehicle removed.")
                        }
                    },
                    enabled = !mutating,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) {
                    Text("Remove")
                }
            },
            title = { Text("Remove ${vehicleLabel(vehicle)}?") },
            text = { Text("This can't be undone.") },
            dismissButton = {
                BrandButton(onClick = { removeId = null }, enabled = !mutating) {
                    Text("Cancel")
                }
            },
        )
    }
}

/**
 * The isMutating check and both busy flags are set synchronously before the coroutine starts. The
 * finally block resets them whatever the outcome. The action sets its own success message, while
 * failures are turned into an error message here, using the server's problem text when available
 * and otherwise fallbackMessage.
 */
private fun mutate(
    onBusyChanged: (Boolean) -> Unit,
    scope: CoroutineScope,
    isMutating: Boolean,
    setMutating: (Boolean) -> Unit,
    setMessage: (UiFeedback?) -> Unit,
    fallbackMessage: String,
    action: suspend () -> Unit,
) {
    if (isMutating) return
    setMutating(true); onBusyChanged(true)
    scope.launch {
        try {
            action()
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiRequestException) {
            setMessage(UiFeedback.error(error.problem.message))
        } catch (_: Exception) {
            setMessage(UiFeedback.error(fallbackMessage))
        } finally {
            setMutating(false); onBusyChanged(false)
        }
    }
}

/**
 * Each vehicle object must have make and model keys, because org.json getString throws
 * JSONException when a key is absent.
 */
private fun vehicleLabel(vehicle: JSONObject): String =
    "${vehicle.getString("make")} ${vehicle.getString("model")}"

/**
 * Each field is saved by rememberSaveable keyed on the vehicle id, so opening another vehicle
 * resets the form. getString throws instead of returning null, so the "sedan" default for type
 * applies only to a new vehicle, when initial is null.
 */
@Composable
private fun VehicleEditor(
    initial: JSONObject?,
    busy: Boolean,
    onCancel: () -> Unit,
    onSave: (VehicleInput) -> Unit,
    onRemove: (() -> Unit)?,
) {
    val initialId = initial?.getString("id")
    var plate by rememberSaveable(initialId) { mutableStateOf(initial?.getString("plate").orEmpty()) }
    var issuingState by rememberSaveable(initialId) { mutableStateOf(initial?.getString("issuing_state").orEmpty()) }
    var type by rememberSaveable(initialId) { mutableStateOf(initial?.getString("vehicle_type") ?: "sedan") }
    var make by rememberSaveable(initialId) { mutableStateOf(initial?.getString("make").orEmpty()) }
    var model by rememberSaveable(initialId) { mutableStateOf(initial?.getString("model").orEmpty()) }
    var color by rememberSaveable(initialId) { mutableStateOf(initial?.getString("color").orEmpty()) }
    // Every field must be filled in and the state must be two capital letters.
    val valid = plate.isNotBlank() && Regex("[A-Z]{2}").matches(issuingState) &&
        make.isNotBlank() && model.isNotBlank() && color.isNotBlank()

    Text(if (initial == null) "Add vehicle" else "Edit vehicle", style = MaterialTheme.typography.titleMedium)
    Text("Registration", style = MaterialTheme.typography.labelLarge)
    Row(
        Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
        verticalAlignment = Alignment.Top,
    ) {
        // Characters capitalization only hints the keyboard. The plate is stored exactly as typed.
        BrandOutlinedTextField(plate, { plate = it }, Modifier.weight(1f), enabled = !busy,
            label = { Text("Plate") }, singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters))
        BrandOutlinedTextField(issuingState, {
            // Input is reduced to letters, uppercased and cut to two characters. For example,
            // "ca1l" becomes "cal", then "CAL", then "CA". A single letter fails the two-letter
            // check and keeps Save disabled.
            issuingState = it.filter(Char::isLetter).uppercase().take(2)
        }, Modifier.weight(0.65f), enabled = !busy, label = { Text("State") }, singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters))
    }
    Text("Vehicle type", style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small)) {
        // The first value of each pair goes into VehicleInput and the second is shown on the chip.
        // A stored type that matches none of these leaves every chip unselected but is kept unless
        // a chip is tapped.
        listOf(
            "compact" to "Compact",
            "sedan" to "Sedan",
            "suv" to "SUV",
            "truck" to "Truck",
            "van" to "Van",
        ).forEach { (value, label) ->
            BrandFilterChip(
                selected = type == value,
                onClick = { type = value },
                label = { Text(label) },
                enabled = !busy,
            )
        }
    }
    Text("Vehicle details", style = MaterialTheme.typography.labelLarge)
    BrandOutlinedTextField(make, { make = it }, Modifier.fillMaxWidth(), enabled = !busy,
        label = { Text("Make") }, singleLine = true)
    BrandOutlinedTextField(model, { model = it }, Modifier.fillMaxWidth(), enabled = !busy,
        label = { Text("Model") }, singleLine = true)
    BrandOutlinedTextField(color, { color = it }, Modifier.fillMaxWidth(), enabled = !busy,
        label = { Text("Color") }, singleLine = true)
    // The raw field strings are passed without trimming. The validity check uses isNotBlank only
    // to decide whether Save is enabled.
    BrandButton(
        onClick = { onSave(VehicleInput(plate, issuingState, type, make, model, color)) },
        Modifier.fillMaxWidth(), enabled = valid && !busy,
    ) {
        // busy is the parent's mutating flag, so this label also shows during a delete started
        // from the form.
        Text(if (busy) "Saving…" else "Save vehicle")
    }
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
    ) {
        BrandTextButton(onClick = onCancel, enabled = !busy) {
            Text("Cancel")
        }
        // onRemove is null in add mode, so Remove appears only when editing an existing vehicle.
        onRemove?.let {
            BrandTextButton(
                onClick = it,
                enabled = !busy,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.error,
                    disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            ) {
                Text("Remove")
            }
        }
    }
}
