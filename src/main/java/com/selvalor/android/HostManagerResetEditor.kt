/*
 * Prepares the host manager to edit a different property: invoking the object first passes the
 * editor-related states to closeEditor, then selects this property and reseeds the map
 * pin from its exact_location. All state is caller-owned MutableState, so every write lands in
 * place and shows up wherever those states are read.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvalor.android.core.AvailabilityDraft
import org.json.JSONObject

/**
 * Implements () -> Unit, so an instance can be handed directly to anything expecting a no-argument
 * callback.
 */
internal class HostManagerResetEditor(
    private val property: JSONObject,
    private val photoEditorSpotId: MutableState<String?>,
    private val privateEditorSpotId: MutableState<String?>,
    private val selectedSpotId: MutableState<String?>,
    private val availability: MutableState<AvailabilityDraft>,
    private val availabilityError: MutableState<String?>,
    private val privateInstructions: MutableState<String>,
    private val message: MutableState<UiFeedback?>,
    private val feedbackAnchorName: MutableState<String>,
    private val selectedPropertyId: MutableState<String?>,
    private val pinLatitude: MutableState<String>,
    private val pinLongitude: MutableState<String>,
    private val pinConfirmed: MutableState<Boolean>,
    private val pinLocateRevision: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Only the editor-related states go through the shared close helper; the property
        // selection and pin fields below are set separately afterwards.
        closeEditor(
            photoEditorSpotId,
            privateEditorSpotId,
            selectedSpotId,
            availability,
            availabilityError,
            privateInstructions,
            message,
            feedbackAnchorName,
        )
        selectedPropertyId.value = property.optString("id")
        val point = property.optJSONObject("exact_location")
        // Missing or non-finite coordinates leave the pin field empty.
        pinLatitude.value = point?.optDouble("lat")
            ?.takeIf { it.isFinite() }
            ?.toString()
            .orEmpty()
        pinLongitude.value = point?.optDouble("lng")
            ?.takeIf { it.isFinite() }
            ?.toString()
            .orEmpty()
        // The pin always starts unconfirmed with revision zero, even when the same property is
        // opened again.
        pinConfirmed.value = false
        pinLocateRevision.intValue = 0
    }
}
