/*
 * Renders one parking spot from its JSON record as a card with a photo, a title, an optional
 * detail line, an access preview, a status and up to three action rows. All editor state comes
 * from the caller as shared MutableState holders. The action lambdas write straight into those
 * holders, and the surrounding screen reacts on recomposition. Every action row is disabled while
 * busy is true.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.selvalor.android.core.AvailabilityDraft
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.canEditPrivateInstructions

import org.json.JSONObject

@Composable
internal fun HostSpotCard(
    spot: JSONObject,
    api: SelvaLorApi,
    photoEditorSpotId: MutableState<String?>,
    privateEditorSpotId: MutableState<String?>,
    selectedSpotId: MutableState<String?>,
    availability: MutableState<AvailabilityDraft>,
    availabilityError: MutableState<String?>,
    privateInstructions: MutableState<String>,
    message: MutableState<UiFeedback?>,
    feedbackAnchorName: MutableState<String>,
    availabilityLoadRevision: MutableIntState,
    busy: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(SelvaLorSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
    ) {
        // A missing photo_urls array gives null here, while an empty one gives an empty string.
        ListingPhoto(spot.optJSONArray("photo_urls")?.optString(0), "Parking space", api)
        val areaPosition = spot.optString("area_position").replaceFirstChar { it.uppercase() }
        // org.json's optString returns the text "null" for a JSON null, so that value is rejected
        // as well as blank names.
        val publicName = spot.optString("public_name")
            .takeIf { it.isNotBlank() && it != "null" }
        // The title falls back in order: the public name, then the area plus "spot" (for example
        // "front" becomes "Front spot"), then "Parking space".
        Text(
            text = publicName ?: areaPosition.takeIf { it.isNotBlank() }?.let { "$it spot" } ?: "Parking space",
            style = MaterialTheme.typography.titleMedium,
        )
        // The area appears here only when the title already used the public name. For example,
        // "front" and "tandem" give "Front · Tandem parking".
        val listingDetails = listOfNotNull(
            areaPosition.takeIf { publicName != null && it.isNotBlank() },
            when (spot.optString("access_type")) {
                "tandem" -> "Tandem parking"
                "independent" -> "Unblocked access"
                else -> null
            },
        )
        if (listingDetails.isNotEmpty()) {
            Text(
                text = listingDetails.joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Text(text = spot.optString("access_preview"))
        // Underscores become spaces, so "pending_review" shows as "pending review".
        BrandDetail("Status", spot.optString("status").replace('_', ' '))
        HostActionRow(
            label = "Set listing photo",
            onClick = OpenPhotoEditor(spot, photoEditorSpotId, privateEditorSpotId, selectedSpotId, availability, availabilityError, privateInstructions, message, feedbackAnchorName),
            enabled = !busy.value,
        )
        if (canEditPrivateInstructions(spot)) {
            HostActionRow(
                label = "Edit private access instructions",
                onClick = OpenPrivateEditor(spot, photoEditorSpotId, privateEditorSpotId, selectedSpotId, availability, availabilityError, privateInstructions, message, feedbackAnchorName),
                enabled = !busy.value,
            )
        }
        // This row first closes any open editor and then selects this spot. getString throws if
        // the record has no id.
        HostActionRow(
            label = "Edit weekly availability",
            onClick = {
                closeEditor(photoEditorSpotId, privateEditorSpotId, selectedSpotId, availability, availabilityError, privateInstructions, message, feedbackAnchorName)
                selectedSpotId.value = spot.getString("id")
                availabilityError.value = null
                // Bumping the revision makes the availability editor reload for the selected spot.
                availabilityLoadRevision.intValue++
            },
            enabled = !busy.value,
        )
    }
}
