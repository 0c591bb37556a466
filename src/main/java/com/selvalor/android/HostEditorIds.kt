/*
 * Groups nullable spot ids for photo editing, private editing and selection, and holds the helpers
 * that close the spot editors and decide whether a late result still belongs to the open editor.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.AvailabilityDraft

internal data class HostEditorIds(
    val photoEditorSpotId: String?,
    val privateEditorSpotId: String?,
    val selectedSpotId: String?,
)

/** The availability document shown before a spot's own document has loaded. */
internal fun emptyAvailabilityDraft(): AvailabilityDraft =
    AvailabilityDraft.fromServer("""{"weekly_windows":[],"date_overrides":[],"blocked_intervals":[]}""")

/**
 * Closes the photo, private-instructions and availability editors and drops their drafts. Feedback
 * anchored inside a closing editor is cleared with it; feedback elsewhere stays.
 */
internal fun closeEditor(
    photoEditorSpotId: MutableState<String?>,
    privateEditorSpotId: MutableState<String?>,
    selectedSpotId: MutableState<String?>,
    availability: MutableState<AvailabilityDraft>,
    availabilityError: MutableState<String?>,
    privateInstructions: MutableState<String>,
    message: MutableState<UiFeedback?>,
    feedbackAnchorName: MutableState<String>,
) {
    photoEditorSpotId.value = null
    privateEditorSpotId.value = null
    selectedSpotId.value = null
    availability.value = emptyAvailabilityDraft()
    availabilityError.value = null
    privateInstructions.value = ""
    if (feedbackAnchorName.value == HostFeedbackAnchor.PRIVATE_INSTRUCTIONS.name ||
        feedbackAnchorName.value == HostFeedbackAnchor.AVAILABILITY.name
    ) {
        showFeedback(message, feedbackAnchorName, null)
    }
}

/**
 * True when a result requested for one property may still be applied: that property is still the
 * selected one, a result that names its property names the same one, and no spot editor has been
 * opened meanwhile.
 */
internal fun hostEditorResultMatches(
    requestedPropertyId: String,
    completedPropertyId: String?,
    selectedPropertyId: String?,
    selectedSpotId: String?,
): Boolean =
    selectedPropertyId == requestedPropertyId &&
        (completedPropertyId == null || completedPropertyId == requestedPropertyId) &&
        selectedSpotId == null
