/*
 * Shared Compose building blocks for screen states: a back button with a hand-drawn arrow, an
 * empty-state column with artwork, message and one action, shimmering placeholder cards shown
 * while content loads, a radio-style segmented picker and a pull-to-refresh wrapper. Each function
 * holds no state of its own except the skeleton's infinite animation. Callers pass in the current
 * selection, the refresh flag and callbacks, and user actions come back through lambdas. Colors
 * are read from MaterialTheme during composition, so every element follows the active color
 * scheme. Spacing and corner shape come from SelvaLorSpacing and SelvaLorControlShape. LabeledSegmentedControl
 * puts a label above the segmented picker.
 */
package com.selvalor.android

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Icon button whose arrow is drawn on a Canvas rather than loaded as an asset. The label only
 * feeds the accessibility description, so callers pass their own string to localise it.
 */
@Composable
fun BrandBackButton(
    onClick: () -> Unit,
    label: String = "Back",
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // A disabled button dims the arrow to onSurfaceVariant, and IconButton itself ignores clicks
    // when enabled is false.
    val tint = if (enabled) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The 48dp size keeps a full touch target while the drawn glyph stays 24dp.
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .size(48.dp)
            .semantics { contentDescription = label }
    ) {
        Canvas(modifier = Modifier.size(24.dp)) {
            val strokeWidth = 2.dp.toPx()
            // All three strokes meet at 20% width and mid height, which forms a left-pointing
            // arrow. With a 24dp canvas at density 2 (48px), the shaft runs from x 38.4 to x 9.6
            // at y 24. The two arms end at x 23.04, at y 10.56 and y 37.44.
            val y = size.height / 2f
            drawLine(
                color = tint,
                start = Offset(size.width * 0.80f, y),
                end = Offset(size.width * 0.20f, y),
                strokeWidth = strokeWidth,
                cap = StrokeCap.Round
            )
            drawLine(
                color = tint,
                start = Offset(size.width * 0.20f, y),
                end = Offset(size.width * 0.48f, size.height * 0.22f),
                strokeWidth = strokeWidth,
                cap = StrokeCap.Round
            )
            drawLine(
                color = tint,
                start = Offset(size.width * 0.20f, y),
                end = Offset(size.width * 0.48f, size.height * 0.78f),
                strokeWidth = strokeWidth,
                cap = StrokeCap.Round
            )
        }
    }
}

/**
 * Centered column of artwork, message and a single action. The icon value picks the artwork, and
 * prominentAction picks how heavy the button looks; onAction is wired to either button.
 */
@Composable
fun BrandEmptyState(
    message: String,
    actionLabel: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
    icon: BrandEmptyIcon = BrandEmptyIcon.CAR,
    prominentAction: Boolean = true
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(SelvaLorSpacing.large),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.medium)
    ) {
        when (icon) {
            // CAR and HOUSE render the same drawable. The images have a null contentDescription,
            // so screen readers rely on the message text.
            BrandEmptyIcon.CAR, BrandEmptyIcon.HOUSE ->
                Image(
                    painter = painterResource(R.drawable.selvalor_empty_bay),
                    contentDescription = null,
                    modifier = Modifier.size(96.dp)
                )
            BrandEmptyIcon.CALENDAR ->
                Image(
                    painter = painterResource(R.drawable.selvalor_onboarding_book),
                    contentDescription = null,
                    modifier = Modifier.size(96.dp)
                )
            // The bell is drawn at 44dp instead of using a 96dp image, so this variant makes a
            // shorter column.
            BrandEmptyIcon.BELL -> {
                val tint = MaterialTheme.colorScheme.primary
                Canvas(modifier = Modifier.size(44.dp)) {
                    val stroke = 2.dp.toPx()
                    // Outline: a cubic dome runs from (20%, 72%) to (80%, 72%), pulled up by
                    // control points at 35% height. It then flares out to a rim at 88% width and
                    // crosses back to 12% width at 78% height, and closing returns it to the start
                    // point.
                    val bell = Path().apply {
                        moveTo(size.width * 0.20f, size.height * 0.72f)
                        cubicTo(
                            size.width * 0.20f, size.height * 0.35f,
                            size.width * 0.80f, size.height * 0.35f,
                            size.width * 0.80f, size.height * 0.72f
                        )
                        lineTo(size.width * 0.88f, size.height * 0.78f)
                        lineTo(size.width * 0.12f, size.height * 0.78f)
                        close()
                    }
                    drawPath(bell, tint, style = Stroke(width = stroke))
                    // Clapper: angles run clockwise from the positive x-axis, so a sweep from 0 to
                    // 180 degrees draws the lower half of an ellipse. That half hangs below the
                    // rim, centered at 50% width.
                    drawArc(
                        color = tint,
                        startAngle = 0f,
                        sweepAngle = 180f,
                        useCenter = false,
                        topLeft = Offset(size.width * 0.42f, size.height * 0.78f),
                        size = Size(size.width * 0.16f, size.height * 0.14f),
                        style = Stroke(width = stroke)
                    )
                    // Filled knob resting on the dome's peak at about 44% height; its radius is 5% of
                    // the width, about 2.2dp in the 44dp canvas.
                    drawCircle(tint, radius = size.width * 0.05f, center = Offset(size.width * 0.50f, size.height * 0.39f))
                }
            }
        }
        Text(
            text = message,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center
        )
        // Both branches call the same onAction and differ only in button style.
        if (prominentAction) {
            BrandButton(onClick = onAction) { Text(actionLabel) }
        } else {
            BrandOutlinedButton(onClick = onAction) { Text(actionLabel) }
        }
    }
}

/**
 * Loading placeholder made of count cards, each with a square thumbnail and three text bars. Every
 * shape is painted with one shared moving gradient.
 */
@Composable
fun BrandSkeletonCards(
    modifier: Modifier = Modifier,
    count: Int = 3
) {
    // Light surfaces (luminance above 0.5) use the skeleton color resource. Dark surfaces use the
    // scheme's highest surface container so the placeholders stay visible against them.
    val skeleton = if (MaterialTheme.colorScheme.surface.luminance() > 0.5f) {
        colorResource(R.color.selvalor_skeleton)
    } else {
        MaterialTheme.colorScheme.surfaceContainerHighest
    }
    val transition = rememberInfiniteTransition(label = "skeletonShimmer")
    // The offset climbs linearly from 0 to 600 over 1.2 s, then jumps back to 0.
    val offset by transition.animateFloat(
        initialValue = 0f,
        targetValue = 600f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "shimmerOffset"
    )
    // Gradient coordinates are raw pixels in each box's own drawing space, so every placeholder
    // shows the band at the same local position. The pale middle stop sits at offset minus 150: at
    // offset 0 that is x -150, outside the box, and at offset 600 it is x 450. Past the endpoints
    // the clamped gradient holds the base color. Because offset is read here, the brush is rebuilt
    // on each frame.
    val shimmer = Brush.linearGradient(
        colors = listOf(skeleton, skeleton.copy(alpha = 0.45f), skeleton),
        start = Offset(offset - 300f, 0f),
        end = Offset(offset, 180f)
    )

    // One content description on the whole column lets accessibility services announce a single
    // loading message instead of the empty boxes.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .semantics { contentDescription = "Loading parking" },
        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.medium)
    ) {
        // The card count is clamped, so 0 or a negative count still shows 1 card and 10 shows 6.
        repeat(count.coerceIn(1, 6)) {
            Surface(
                shape = SelvaLorControlShape,
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 2.dp
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(SelvaLorSpacing.medium),
                    horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.medium)
                ) {
                    Box(
                        Modifier
                            .size(72.dp)
                            .background(shimmer, SelvaLorControlShape)
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small)
                    ) {
                        // Bars at 80%, 55% and 35% of the width left over beside the thumbnail, at
                        // 16dp, 12dp and 12dp high.
                        Box(
                            Modifier
                                .fillMaxWidth(0.80f)
                                .height(16.dp)
                                .background(shimmer, SelvaLorControlShape)
                        )
                        Box(
                            Modifier
                                .fillMaxWidth(0.55f)
                                .height(12.dp)
                                .background(shimmer, SelvaLorControlShape)
                        )
                        Box(
                            Modifier
                                .fillMaxWidth(0.35f)
                                .height(12.dp)
                                .background(shimmer, SelvaLorControlShape)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Each option pairs a value, which is passed back through onSelect, with the label shown on
 * screen. Selected is matched against the values, so an unknown value leaves every segment
 * unselected and duplicate values highlight together.
 */
@Composable
fun BrandSegmentedControl(
    selected: String,
    options: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = SelvaLorControlShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        // selectableGroup here, with Role.RadioButton on each segment, exposes the row to
        // accessibility services as a single-choice group.
        Row(
            modifier = Modifier
                .selectableGroup()
                .padding(SelvaLorSpacing.tight),
            horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight),
            verticalAlignment = Alignment.Top
        ) {
            options.forEach { (value, label) ->
                val isSelected = selected == value
                // Segments share the width equally through weight and are at least 48dp tall. With
                // Top alignment, a segment whose label wraps grows taller while the others keep
                // their own height. Tapping the already selected segment does nothing, so onSelect
                // fires only on a change.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .selectable(
                            selected = isSelected,
                            enabled = enabled,
                            role = Role.RadioButton,
                            onClick = {
                                if (!isSelected) onSelect(value)
                            }
                        ),
                    shape = SelvaLorControlShape,
                    color = if (isSelected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.surface
                    },
                    contentColor = when {
                        // A selected segment keeps its primary fill and onPrimary text even when
                        // the control is disabled. Only unselected segments dim, to
                        // onSurfaceVariant text and an outline border. The selected border is 2dp
                        // and the others are 1dp.
                        isSelected -> MaterialTheme.colorScheme.onPrimary
                        enabled -> MaterialTheme.colorScheme.primary
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    border = BorderStroke(
                        width = if (isSelected) 2.dp else 1.dp,
                        color = if (!enabled && !isSelected) {
                            MaterialTheme.colorScheme.outline
                        } else {
                            MaterialTheme.colorScheme.primary
                        }
                    )
                ) {
                    Box(
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // maxLines 2 lets a long label wrap once before the rest is cut off.
                        Text(label, maxLines = 2, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
    }
}

/**
 * A BrandSegmentedControl under its own label, for a choice that sits among form fields.
 */
@Composable
fun LabeledSegmentedControl(
    label: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelected: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight)) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        BrandSegmentedControl(selected = selected, options = options, onSelect = onSelected)
    }
}

/**
 * Passes everything straight to Material3's PullToRefreshBox, which needs the experimental opt-in.
 * The caller owns isRefreshing and has to switch it on when onRefresh starts work and off when
 * that work ends, since the indicator follows this flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrandPullToRefresh(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier,
        content = content
    )
}
