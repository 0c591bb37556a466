/*
 * Host manager screen positions where a feedback message can be shown, and the two helpers that
 * set a message together with the position it belongs to.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState

internal enum class HostFeedbackAnchor { TOP, ADDRESS_FORM, PUBLIC_PIN, SPOT_DRAFT, PRIVATE_INSTRUCTIONS, AVAILABILITY }

/**
 * Stores the feedback and the name of its anchor; a null feedback clears the message. Without an
 * anchor the message shows at the top of the screen.
 */
internal fun showFeedback(
    message: MutableState<UiFeedback?>,
    feedbackAnchorName: MutableState<String>,
    feedback: UiFeedback?,
    anchor: HostFeedbackAnchor = HostFeedbackAnchor.TOP,
) {
    message.value = feedback
    feedbackAnchorName.value = anchor.name
}

internal fun MutableState<UiFeedback?>.setFeedback(
    feedback: UiFeedback?,
    anchor: HostFeedbackAnchor,
    feedbackAnchorName: MutableState<String>,
) = showFeedback(this, feedbackAnchorName, feedback, anchor)
