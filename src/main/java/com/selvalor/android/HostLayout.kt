/*
 * Three stateless Compose building blocks: a full-width tappable row, a titled column section, and
 * a tinted text box. All three share selvaLorControlShape and SelvaLorSpacing, so they line up when
 * stacked. A section accepts arbitrary content, so rows and notes can be placed inside one.
 * Callers own click handling and the enabled flag. HostSectionNote puts one note in a section.
 */
package com.selvalor.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun HostActionRow(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    icon: (@Composable () -> Unit)? = null,
) {
    val scheme = MaterialTheme.colorScheme
    // Clipping comes before clickable, so the ripple stays inside the control shape. heightIn
    // keeps a 48dp minimum touch target even for one-line labels. When disabled, taps are ignored
    // and both label and chevron switch to onSurfaceVariant.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(selvaLorControlShape)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = SelvaLorSpacing.small, vertical = SelvaLorSpacing.small),
        horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null icon draws nothing, and spacedBy only adds gaps between children that are
        // present, so the label then starts at the padded edge.
        icon?.invoke()
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (enabled) scheme.onSurface else scheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall,
        )
        // Decorative chevron, hidden from accessibility services
        Text(
            text = "›",
            modifier = Modifier.clearAndSetSemantics {},
            color = if (enabled) scheme.primary else scheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

@Composable
fun HostFormSection(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier is applied first and fillMaxWidth is appended after it.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack),
        horizontalAlignment = Alignment.Start,
    ) {
        // Heading semantics let screen readers jump from section to section.
        Text(
            text = title,
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleMedium,
        )
        // Content runs in the same ColumnScope, so its children get the same stack gap as the
        // title.
        content()
    }
}

@Composable
fun HostReadingNote(
    text: String,
    color: Color = MaterialTheme.colorScheme.surfaceVariant,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = selvaLorControlShape,
        color = color,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Text(
            modifier = Modifier.padding(SelvaLorSpacing.stack),
            text = text,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** A titled section holding one tinted note, used where a pane has nothing selected yet. */
@Composable
fun HostSectionNote(title: String, message: String) {
    HostFormSection(title) { HostReadingNote(message) }
}
