/*
 * Composables for a handoff support screen: a radio group for choosing an issue kind and a map of
 * the spot. The radio group holds no state of its own; the caller passes in the current kind
 * string and gets each new choice back through onSelect. The map forwards taps only when it is
 * editable.
 */
package com.selvalor.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Radio group for choosing the kind of handoff support.
@Composable
fun PublicHandoffSupportKindRadioGroup(
    selectedKind: String,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    // selectableGroup makes accessibility services treat the options as one radio group.
    Column(
        modifier = Modifier.selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight),
    ) {
        // The first string in each pair is the key passed to onSelect and compared with
        // selectedKind; the label is only displayed. If selectedKind matches no key, no option
        // shows as selected.
        listOf(
            "handoff_not_received" to "Spot not received",
            "location_unavailable" to "Location unavailable",
            "payment_issue" to "Payment issue",
            "other" to "Other",
        ).forEach { (kind, label) ->
            // Shared by the radio button and its clickable label.
            val onClick = remember(onSelect, kind) { { onSelect(kind) } }
            // isTraversalGroup keeps each button and its label together in screen-reader order.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { isTraversalGroup = true },
                horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The button and the label share one onClick, so tapping either selects the kind;
                // enabled = false disables both.
                RadioButton(
                    selected = selectedKind == kind,
                    onClick = onClick,
                    enabled = enabled,
                )
                // The label fills the rest of the row, is at least 48dp tall to give a usable
                // touch target, and reports itself as a selected or unselected radio button.
                Text(
                    text = label,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .semantics { selected = selectedKind == kind }
                        .clickable(
                            enabled = enabled,
                            role = Role.RadioButton,
                            onClick = onClick,
                        )
                        .wrapContentHeight(Alignment.CenterVertically),
                )
            }
        }
    }
}

// Map of the spot; when editable, tapping it picks a location.
@Composable
private fun PublicHandoffMap(
    latitude: Double,
    longitude: Double,
    editable: Boolean = false,
    onPick: (Double, Double) -> Unit = { _, _ -> },
) {
    // onPick is passed only when editable; otherwise the map gets null.
    StaticParkingMap(
        latitude = latitude,
        longitude = longitude,
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp)
            .clip(SelvaLorControlShape),
        zoom = 17,
        onPick = if (editable) onPick else null,
    )
    // The hint appears only when map taps are forwarded.
    if (editable) {
        Text("Tap the map to select the exact spot location.")
    }
}
