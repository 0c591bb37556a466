/*
 * Renders small label-and-value building blocks for driver screens. ReceiptAmount formats a
 * minor-unit amount with minorMoney, measures the label and amount as single unwrapped lines, and
 * compares that total with the width its parent allows to pick a row or stacked layout.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Puts a muted label above its value, separated by the tight spacing step.
 */
@Composable
fun DriverLabeledValue(label: String, value: String, valueStyle: TextStyle = MaterialTheme.typography.bodyMedium) {
    Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Text(value, style = valueStyle)
    }
}

/**
 * Amount is in minor units and is passed to minorMoney with the currency; emphasized only swaps in
 * larger type styles.
 */
@Composable
fun ReceiptAmount(
    label: String,
    amount: Long,
    currency: String,
    emphasized: Boolean = false,
) {
    val labelStyle = if (emphasized) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium
    // The tnum font feature asks for tabular figures, so digits take equal widths and amounts line
    // up across rows.
    val amountStyle = (if (emphasized) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleSmall)
        .copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum")
    val formatted = minorMoney(amount, currency)
    // Measure both sides on a single line to choose between a side-by-side and a stacked layout.
    val textMeasurer = androidx.compose.ui.text.rememberTextMeasurer()
    // Widths are in pixels and ignore available space, because maxLines is 1 and no width limit is
    // given.
    val labelWidth = textMeasurer.measure(label, labelStyle, maxLines = 1).size.width
    val amountWidth = textMeasurer.measure(formatted, amountStyle, maxLines = 1).size.width
    // The gap is rounded to pixels so it matches the measured widths and constraints.maxWidth, and
    // it equals the Row's spacing.
    val gap = LocalDensity.current.run { SelvaLorSpacing.small.roundToPx() }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Stack label and amount when their unwrapped widths plus the gap don't fit in one row.
        if (labelWidth + gap + amountWidth <= constraints.maxWidth) {
            // For example, with a 120px label, a 16px gap and a 200px amount, 336 fits a 360px
            // row, but a 320px row falls back to the stack.
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
            ) {
                Text(
                    label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = labelStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The amount keeps at least 96dp, so the weighted label shrinks and ellipsizes
                // first.
                Text(
                    formatted,
                    style = amountStyle,
                    maxLines = 1,
                    modifier = Modifier.widthIn(min = 96.dp),
                    overflow = TextOverflow.Ellipsis
                )
            }
        } else {
            // Neither text sets maxLines here, so long labels or amounts wrap instead of being cut
            // off.
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tiny)) {
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = labelStyle)
                Text(formatted, style = amountStyle, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
