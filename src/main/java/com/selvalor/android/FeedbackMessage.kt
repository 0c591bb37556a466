/*
 * Shows a feedback card for a UiFeedback, with an icon drawn on a Canvas, a kind label and the
 * message text, and announces it politely to accessibility services. The nullable overload unwraps
 * a UiFeedback and hands off to the text-and-kind overload, which picks colors and the glyph per
 * kind; ContextualFeedback and ErrorBanner hand off to these two. uiFeedbackSaver keeps a
 * nullable UiFeedback across saved state by flattening it to a kind-name and text pair. Icon
 * geometry uses a 24-unit grid that drawIconLine scales to the canvas.
 */
package com.selvalor.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * A null value saves as an empty list. Restore returns null unless exactly two entries come back
 * and the first names a FeedbackKind, because valueOf throws on an unknown name and runCatching
 * turns that into null. For example, ["Error", "Lot full"] restores an Error feedback, while []
 * restores null.
 */
val uiFeedbackSaver = Saver<UiFeedback?, List<String>>(
    save = { feedback -> feedback?.let { listOf(it.kind.name, it.text) }.orEmpty() },
    restore = { saved ->
        saved.takeIf { it.size == 2 }
            ?.let { runCatching { UiFeedback(kind = FeedbackKind.valueOf(it[0]), text = it[1]) }.getOrNull() }
    },
)

@Composable
fun FeedbackMessage(message: UiFeedback?, modifier: Modifier = Modifier) {
    // A null message renders nothing.
    message?.let { FeedbackMessage(text = it.text, kind = it.kind, modifier = modifier) }
}

/** Feedback shown in place beside the content it is about: the same card as FeedbackMessage. */
@Composable
fun ContextualFeedback(message: UiFeedback?) {
    FeedbackMessage(message)
}

/** An error card for plain text: FeedbackMessage with FeedbackKind.Error. */
@Composable
fun ErrorBanner(text: String, modifier: Modifier = Modifier) {
    FeedbackMessage(text = text, kind = FeedbackKind.Error, modifier = modifier)
}

@Composable
fun FeedbackMessage(text: String, kind: FeedbackKind, modifier: Modifier = Modifier) {
    // Empty or whitespace-only text returns before any layout, so no card appears and nothing is
    // announced.
    if (text.isBlank()) return
    val colors = MaterialTheme.colorScheme
    // accent tints the icon shape, the label and the Error border, content strokes the glyph over
    // that shape, and container fills the card.
    val (accent, container, content) = when (kind) {
        FeedbackKind.Error -> Triple(colors.error, colors.surface, colors.onError)
        FeedbackKind.Warning -> Triple(colors.onSurface, colors.surface, colors.surface)
        FeedbackKind.Success -> Triple(colors.onSurface, colors.surface, colors.surface)
        FeedbackKind.Info -> Triple(colors.onSurface, colors.surface, colors.surface)
    }
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                // A polite live region announces a changed message without interrupting current
                // speech, and stateDescription voices the kind because the visible label is
                // removed from semantics below.
                liveRegion = LiveRegionMode.Polite
                stateDescription = kind.label
            },
        shape = SelvaLorControlShape,
        color = container,
        contentColor = colors.onSurface,
        shadowElevation = 2.dp,
        border = if (kind == FeedbackKind.Error) BorderStroke(1.dp, accent) else null,
    ) {
        Row(
            modifier = Modifier.padding(SelvaLorSpacing.medium),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
        ) {
            // The icon is decorative, so clearing its semantics keeps it from being read as a
            // separate node.
            Canvas(modifier = Modifier.size(24.dp).clearAndSetSemantics {}) {
                // Maps the 24-unit grid to pixels. A 24.dp canvas at density 2 is 48px wide, so
                // unit is 2 and the apex point (12, 1) lands at (24px, 2px).
                val unit = size.width / 24f
                if (kind == FeedbackKind.Warning) {
                    drawPath(
                        Path().apply {
                            moveTo(12f * unit, 1f * unit)
                            lineTo(24f * unit, 22f * unit)
                            lineTo(0f, 22f * unit)
                            close()
                        },
                        color = accent,
                    )
                } else {
                    // Without a radius or center, drawCircle fills the canvas with a circle of
                    // half its smaller side.
                    drawCircle(color = accent)
                }
                when (kind) {
                    FeedbackKind.Success -> {
                        // Draws a check mark as two strokes that meet at (10, 16).
                        drawIconLine(content, unit, 6f, 12f, 10f, 16f)
                        drawIconLine(content, unit, 10f, 16f, 18f, 8f)
                    }
                    FeedbackKind.Info -> {
                        // Draws the dot of an "i" above its vertical stroke.
                        drawCircle(color = content, radius = unit * 1.2f, center = Offset(unit * 12f, unit * 6f))
                        drawIconLine(content, unit, 12f, 10f, 12f, 18f)
                    }
                    else -> {
                        // Error and Warning share an exclamation mark, a stroke from y 7 to 13
                        // with a dot at y 17.
                        drawIconLine(content, unit, 12f, 7f, 12f, 13f)
                        drawCircle(color = content, radius = unit * 1.2f, center = Offset(unit * 12f, unit * 17f))
                    }
                }
            }
            // weight(1f) gives the text column the width left after the icon, so long messages
            // wrap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = kind.label,
                    modifier = Modifier.clearAndSetSemantics {},
                    color = accent,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(text = text, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Takes coordinates in grid units and multiplies them by unit. The round caps extend each stroke
 * half its 2.2-unit width past both endpoints.
 */
private fun DrawScope.drawIconLine(color: Color, unit: Float, startX: Float, startY: Float, endX: Float, endY: Float) {
    drawLine(
        color = color,
        start = Offset(unit * startX, unit * startY),
        end = Offset(unit * endX, unit * endY),
        strokeWidth = unit * 2.2f,
        cap = StrokeCap.Round,
    )
}
