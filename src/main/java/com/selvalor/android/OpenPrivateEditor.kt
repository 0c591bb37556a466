/*
 * Click action that closes any open editor, loads the spot's private instructions into the shared
 * text state, and opens the private editor for that spot. Any failure becomes an error message
 * instead of escaping the click.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.AvailabilityDraft
import com.selvalor.android.core.privateInstructionsFromOwnerSpot
import org.json.JSONObject

internal class OpenPrivateEditor(
    private val spot: JSONObject,
    private val photoEditorSpotId: MutableState<String?>,
    private val privateEditorSpotId: MutableState<String?>,
    private val selectedSpotId: MutableState<String?>,
    private val availability: MutableState<AvailabilityDraft>,
    private val availabilityError: MutableState<String?>,
    private val privateInstructions: MutableState<String>,
    private val message: MutableState<UiFeedback?>,
    private val feedbackAnchorName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        try {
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
            // Instructions are read before the id is set. If reading them throws, the private
            // editor stays closed, closeEditor has already run, and only the error feedback shows.
            privateInstructions.value = privateInstructionsFromOwnerSpot(spot)
            privateEditorSpotId.value = spot.getString("id")
            // Passing null clears any earlier feedback once the editor opens.
            showFeedback(message, feedbackAnchorName, null)
        } catch (_: Exception) {
            showFeedback(
                message,
                feedbackAnchorName,
                UiFeedback.error("Could not load private instructions for this spot. Refresh your spots."),
            )
        }
    }
}
