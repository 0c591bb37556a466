/*
 * Composable sections of a form for listing a parking-spot hand-off: the map pin and its
 * confirmation, the title and details, and the asking price. All state lives in MutableState
 * holders owned by the caller and shared across the sections. Every input is disabled while busy
 * or createLocked is true. Any edit to the title, details, price or pin replaces createKey with a
 * fresh random UUID, so each key matches one exact set of values. Moving the pin also clears
 * locationConfirmed, so the confirmation always refers to the final pin. The caller computes the
 * validity flags, and these sections only display them.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import java.util.UUID

@Composable
private fun ColumnScope.SectionLocation(
    area: String,
    offerLatitude: MutableState<Double?>,
    offerLongitude: MutableState<Double?>,
    locationConfirmed: MutableState<Boolean>,
    createKey: MutableState<String>,
    onChooseLocation: () -> Unit,
    busy: MutableState<Boolean>,
    createLocked: MutableState<Boolean>,
) {
    Text("List the location or hand-off of an available spot with one-time payment. This does not sell parking ownership or ongoing access rights.")
    val selectedLatitude = offerLatitude.value
    val selectedLongitude = offerLongitude.value
    BrandDetail("Location", area)
    // The map appears only once both coordinates are non-null. Until then, the caller's
    // onChooseLocation is the only way to get a pin, and after that, picking moves to the map's
    // onPick.
    if (selectedLatitude != null && selectedLongitude != null) {
        PublicHandoffMap(
            latitude = selectedLatitude,
            longitude = selectedLongitude,
            editable = !busy.value && !createLocked.value,
            onPick = { latitude, longitude ->
                offerLatitude.value = latitude
                offerLongitude.value = longitude
                // A moved pin needs a fresh confirmation and a new create key.
                locationConfirmed.value = false
                createKey.value = UUID.randomUUID().toString()
            },
        )
    } else {
        BrandButton(onClick = onChooseLocation, enabled = !busy.value && !createLocked.value) {
            Text("Choose location on map")
        }
    }
    val confirmationReady = locationConfirmed.value
    // Reads the state holders directly, so it reflects the same coordinates as the locals above
    // within this composition.
    val mapReady = offerLatitude.value != null && offerLongitude.value != null
    // The checkbox is enabled only when a pin exists, so a confirmation can't be set without
    // coordinates. Toggling it leaves createKey unchanged, unlike the other edits.
    BrandCheckbox(
        checked = confirmationReady,
        onCheckedChange = { locationConfirmed.value = it },
        label = "I confirm this spot location.",
        enabled = !busy.value && !createLocked.value && mapReady,
    )
    // The hint shows only when a pin exists but is unconfirmed. With no pin, the choose-location
    // button is the only prompt.
    if (!locationConfirmed.value && mapReady) {
        Text(
            text = "Confirm the map pin above before submitting.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun ColumnScope.SectionDetails(
    title: MutableState<String>,
    createKey: MutableState<String>,
    titleInvalid: Boolean,
    description: MutableState<String>,
    descInvalid: Boolean,
    busy: MutableState<Boolean>,
    createLocked: MutableState<Boolean>,
) {
    val spotTitle = title.value
    BrandOutlinedTextField(
        value = spotTitle,
        onValueChange = {
            title.value = it
            createKey.value = UUID.randomUUID().toString()
        },
        label = { Text("Spot title") },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value && !createLocked.value,
        singleLine = true,
        supportingText = {
            Text(
                if (titleInvalid) {
                    "Title must be 1 to 120 UTF-8 bytes."
                } else {
                    "Up to 120 bytes."
                },
            )
        },
        isError = titleInvalid,
    )
    val spotDetails = description.value
    BrandOutlinedTextField(
        value = spotDetails,
        onValueChange = {
            description.value = it
            createKey.value = UUID.randomUUID().toString()
        },
        label = { Text("Spot details") },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value && !createLocked.value,
        supportingText = {
            Text(
                if (descInvalid) {
                    "Spot details must be 1 to 2000 UTF-8 bytes."
                } else {
                    "Include spot access or landmark notes."
                },
            )
        },
        isError = descInvalid,
    )
}

@Composable
private fun ColumnScope.SectionPrice(
    price: MutableState<String>,
    createKey: MutableState<String>,
    priceInvalid: Boolean,
    busy: MutableState<Boolean>,
    createLocked: MutableState<Boolean>,
) {
    val listingPrice = price.value
    BrandOutlinedTextField(
        value = listingPrice,
        onValueChange = {
            price.value = it
            createKey.value = UUID.randomUUID().toString()
        },
        label = { Text("Asking price") },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value && !createLocked.value,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        supportingText = {
            Text(
                if (priceInvalid) {
                    "Enter \$0.50 to \$999,999.99 USD (up to 2 decimal places)."
                } else {
                    "Between \$0.50 and \$999,999.99 USD."
                },
            )
        },
        isError = priceInvalid,
    )
    // The stated rates add up to 18%, for example $1.80 on a $10.00 price if both apply to the
    // asking price.
    Text("Seller fees: 15% commission and 3% processing. Payout requires the buyer to confirm receipt and at least 24 hours after payment, subject to support holds.")
}
