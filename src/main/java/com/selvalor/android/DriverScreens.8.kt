/*
 * Compose building blocks for driver screens. A receipt amount row switches between a side-by-side
 * and a stacked layout based on a width check. A reservation status string becomes a rounded label
 * whose colors come from the current Material color scheme.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign

// Places the label and the formatted amount side by side when they fit the available
// width, otherwise stacks them with the amount aligned to the end.
@Composable
private fun BoxWithConstraintsScope.ReceiptAmountContent(
    labelWidth: Int,
    gap: Int,
    amountWidth: Int,
    label: String,
    labelStyle: TextStyle,
    formatted: String,
    amountStyle: TextStyle,
) {
    // The caller supplies the widths in the same pixel units as constraints.maxWidth, and an exact
    // fit still counts as fitting. For example, 120 + 8 + 60 = 188 against a maxWidth of 200 gives
    // the row.
    if (labelWidth + gap + amountWidth <= constraints.maxWidth) {
        Row(horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small)) {
            // The weight lets the label take the leftover width, which pushes the amount to the
            // end. Baseline alignment keeps the two texts level despite their different styles.
            Text(
                label,
                modifier = Modifier.weight(1f).alignByBaseline(),
                style = labelStyle,
            )
            Text(
                formatted,
                modifier = Modifier.alignByBaseline(),
                style = amountStyle,
            )
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight)) {
            Text(label, style = labelStyle)
            Text(
                formatted,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.End,
                style = amountStyle,
            )
        }
    }
}

@Composable
internal fun ReservationStatus(status: String) {
    val colors = MaterialTheme.colorScheme
    // Any status not listed, including unknown ones, gets the muted pair. "completed" differs from
    // that fallback only in its text color.
    val (container, content) = when (status) {
        "available", "confirmed", "paid" -> colors.primaryContainer to colors.onPrimaryContainer
        "rejected", "payment_failed", "hold_expired" -> colors.errorContainer to colors.onErrorContainer
        "completed" -> colors.surfaceVariant to colors.onSurface
        else -> colors.surfaceVariant to colors.onSurfaceVariant
    }
    // "payment_failed" becomes "Payment failed", since only the first character is uppercased. An
    // empty status stays empty.
    val label = status.replace('_', ' ').replaceFirstChar { character: Char ->
        character.uppercase()
    }
    Surface(
        color = container,
        contentColor = content,
        shape = selvaLorControlShape,
    ) {
        Text(
            label,
            modifier = Modifier.padding(
                horizontal = SelvaLorSpacing.small,
                vertical = SelvaLorSpacing.tight
            ),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
