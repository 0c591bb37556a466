/*
 * Draws a half-ring countdown gauge for an active parking session, with the countdown and a
 * caption set inside it. The text widths are measured first. Once the available width is known,
 * the layout checks whether both lines fit between the ends of the arc. If they do, the text is
 * centred in the half ring; otherwise it is pinned to the top.
 */
package com.selvalor.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign

@Composable
private fun ActiveParkingCountdownRing(
    fraction: Float,
    countdown: String,
    label: String,
    warning: Boolean,
    modifier: Modifier = Modifier,
) {
    val accent = MaterialTheme.colorScheme.onPrimaryContainer
    val trackColor = accent.copy(alpha = 0.16f)
    // Only the progress arc switches to the error colour when warning is set; the track and the
    // text keep the accent colour.
    val progressColor = if (warning) MaterialTheme.colorScheme.error else accent
    // Tabular figures keep the digits from shifting while the countdown ticks.
    val timerStyle = MaterialTheme.typography.headlineSmall.copy(fontFeatureSettings = "tnum")
    val captionStyle = MaterialTheme.typography.labelSmall
    val textMeasurer = rememberTextMeasurer()
    // Measured with the same styles the Text calls use and kept to one line, so these widths match
    // what is drawn and can be compared with the ring below.
    val timerSize = textMeasurer.measure(countdown, timerStyle, maxLines = 1).size
    val captionSize = textMeasurer.measure(label, captionStyle, maxLines = 1).size

    // The two-line label is held as a lambda so the Box inside the constraints scope can place it.
    val countdownLabel = @Composable {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                countdown,
                color = accent,
                textAlign = TextAlign.Center,
                style = timerStyle,
            )
            Text(
                label,
                color = accent,
                textAlign = TextAlign.Center,
                style = captionStyle,
            )
        }
    }

    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
    ) {
        // Example: 360dp of width gives a diameter of 208.8dp and a stroke of about 19.8dp.
        val circleSize = maxWidth * 0.58f
        val strokeWidth = circleSize * 0.095f
        val strokeWidthPx = with(LocalDensity.current) { strokeWidth.toPx() }
        // The text gets the diameter minus 1.2 stroke widths. This is converted to pixels because
        // the measured text sizes are in pixels.
        val usableWidthPx = with(LocalDensity.current) { (circleSize - strokeWidth * 1.2f).toPx() }
        val timerFits = timerSize.width.toFloat() <= usableWidthPx
        val captionFits = captionSize.width.toFloat() <= usableWidthPx

        Canvas(
            modifier = Modifier
                .width(circleSize)
                .height(circleSize / 2f),
        ) {
            // The canvas is as wide as the circle but only half as tall, so only the upper half of
            // the ring shows.
            val diameter = size.width
            // The arc is inset by half the stroke so the stroke stays inside the canvas at the top
            // and sides.
            val topLeft = Offset(strokeWidthPx / 2f, strokeWidthPx / 2f)
            val arcSize = Size(diameter - strokeWidthPx, diameter - strokeWidthPx)
            drawArc(
                color = trackColor,
                startAngle = 180f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = strokeWidthPx, cap = StrokeCap.Round),
            )
            // Both arcs start at 9 o'clock (180°) and sweep clockwise. A fraction of 0.5 gives
            // 90°, which ends at the top centre.
            drawArc(
                color = progressColor,
                startAngle = 180f,
                sweepAngle = 180f * fraction,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = strokeWidthPx, cap = StrokeCap.Round),
            )
        }

        // Center the texts inside the arc only when both fit between the stroke ends.
        Box(
            modifier = Modifier
                .width(circleSize)
                .height(circleSize / 2f),
            contentAlignment = if (timerFits && captionFits) Alignment.Center else Alignment.TopCenter,
        ) {
            countdownLabel()
        }
    }
}
