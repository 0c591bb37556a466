/*
 * Click action, usable as a () -> Unit, that opens the photo editor for one spot after resetting
 * the shared editor state through closeEditor.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.AvailabilityDraft
import org.json.JSONObject

internal class OpenPhotoEditor(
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
        // This is set after closeEditor, so this id is what remains. getString throws
        // JSONException when the spot has no "id", and nothing here catches it.
        photoEditorSpotId.value = spot.getString("id")
    }
}
