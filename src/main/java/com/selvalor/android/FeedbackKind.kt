/*
 * Severity levels for feedback messages, each paired with a readable display label.
 */
package com.selvalor.android

enum class FeedbackKind(val label: String) {
    Error("Error"),
    Warning("Warning"),
    Success("Success"),
    Info("Information")
}
