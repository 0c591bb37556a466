/*
 * Pairs a user-facing message with its FeedbackKind, and the companion factories build each of the
 * four kinds from text alone. isError tells an Error apart from the other kinds.
 */
package com.selvalor.android

data class UiFeedback(
    val text: String,
    val kind: FeedbackKind,
) {
    val isError: Boolean get() = kind == FeedbackKind.Error

    companion object {
        fun error(text: String) = UiFeedback(text, FeedbackKind.Error)
        fun warning(text: String) = UiFeedback(text, FeedbackKind.Warning)
        fun success(text: String) = UiFeedback(text, FeedbackKind.Success)
        fun info(text: String) = UiFeedback(text, FeedbackKind.Info)
    }
}
