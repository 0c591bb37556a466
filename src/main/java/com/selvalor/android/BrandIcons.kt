/*
 * Draws a small set of line-art icons in Compose: one composable takes a BrandIcon value and
 * strokes that glyph's shapes onto a Canvas in a single tint. Every coordinate is written on a
 * 24-unit grid and mapped to pixels by two local scaling helpers, so each branch of the when is
 * plain geometry. Nothing is shared between calls; each draw recomputes positions from the
 * canvas's current size. ParkingTabIcon and SelvaLorGlyph pick a glyph and a tint and hand off to
 * that composable.
 */
package com.selvalor.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/// SelvaLor brand glyphs, drawn as vector strokes on a 24×24 grid scaled to [size].
@Composable
fun BrandVectorIcon(
    icon: BrandIcon,
    modifier: Modifier = Modifier,
    size: Dp = 22.dp,
    /// Default `colorScheme.primary`.
    tint: Color = MaterialTheme.colorScheme.primary
) {
    // The canvas is sized from the size parameter after any caller modifiers, and its draw lambda
    // reruns whenever the composable redraws.
    Canvas(modifier = modifier.size(size)) {
        // Stroke width is fixed at 2dp and is not scaled with the grid, so a 44dp icon has lines
        // half as thick relative to its size as a 22dp one. Round caps and joins soften path
        // corners and line ends.
        val stroke = Stroke(
            width = 2.dp.toPx(),
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
        // Maps a grid unit to pixels along one axis, for example an 11 on a 66px-wide canvas gives
        // 11 / 24 × 66 = 30.25px. Radii and corner radii below also use scaleX, so on a non-square
        // canvas circles follow the width.
        fun scaleX(v: Float) = v / 24f * this.size.width
        fun scaleY(v: Float) = v / 24f * this.size.height

        // Each branch draws one glyph; shapes use the shared stroke style, while drawLine takes
        // its width and round cap directly.
        when (icon) {
            BrandIcon.FIND -> {
                drawCircle(
                    color = tint,
                    radius = scaleX(7f),
                    center = Offset(scaleX(11f), scaleY(11f)),
                    style = stroke
                )
                // The handle starts at 16.2, just past the ring, whose edge along the diagonal
                // sits near 11 + 7/√2 ≈ 15.95.
                drawLine(
                    color = tint,
                    start = Offset(scaleX(16.2f), scaleY(16.2f)),
                    end = Offset(scaleX(20f), scaleY(20f)),
                    strokeWidth = stroke.width,
                    cap = StrokeCap.Round
                )
            }
            BrandIcon.RESERVATIONS -> {
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(scaleX(4f), scaleY(5f)),
                    size = Size(scaleX(16f), scaleY(14f)),
                    cornerRadius = CornerRadius(scaleX(3f), scaleY(3f)),
                    style = stroke
                )
                // A single horizontal bar across the middle of the rounded box, from x 8 to 16 at
                // y 12.
                drawLine(
                    color = tint,
                    start = Offset(scaleX(8f), scaleY(12f)),
                    end = Offset(scaleX(16f), scaleY(12f)),
                    strokeWidth = stroke.width,
                    cap = StrokeCap.Round
                )
            }
            BrandIcon.HOST -> {
                // A closed pentagon: the roof peak at (12, 4), eaves at y 10.5 and a flat base at
                // y 20. close() draws the last edge back to the start.
                val house = Path().apply {
                    moveTo(scaleX(4f), scaleY(10.5f))
                    lineTo(scaleX(12f), scaleY(4f))
                    lineTo(scaleX(20f), scaleY(10.5f))
                    lineTo(scaleX(20f), scaleY(20f))
                    lineTo(scaleX(4f), scaleY(20f))
                    close()
                }
                drawPath(path = house, color = tint, style = stroke)
            }
            BrandIcon.ACCOUNT -> {
                drawCircle(
                    color = tint,
                    radius = scaleX(4f),
                    center = Offset(scaleX(12f), scaleY(7f)),
                    style = stroke
                )
                // Compose measures angles clockwise from three o'clock, so starting at 180° and
                // sweeping 180° traces the upper half of the circle. Its bounds run from y 13 to
                // 27, but only the top half, y 13 to 20, is drawn, so the figure stays within the
                // grid.
                drawArc(
                    color = tint,
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = Offset(scaleX(5f), scaleY(13f)),
                    size = Size(scaleX(14f), scaleY(14f)),
                    style = stroke
                )
            }
            BrandIcon.CAR -> {
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(scaleX(4f), scaleY(10f)),
                    size = Size(scaleX(16f), scaleY(7f)),
                    cornerRadius = CornerRadius(scaleX(2.5f), scaleY(2.5f)),
                    style = stroke
                )
                // The three roof lines share endpoints at (8.5, 6) and (15.5, 6), and their round
                // caps make the joins look continuous.
                drawLine(
                    color = tint,
                    start = Offset(scaleX(7f), scaleY(10f)),
                    end = Offset(scaleX(8.5f), scaleY(6f)),
                    strokeWidth = stroke.width,
                    cap = StrokeCap.Round
                )
                drawLine(
                    color = tint,
                    start = Offset(scaleX(8.5f), scaleY(6f)),
                    end = Offset(scaleX(15.5f), scaleY(6f)),
                    strokeWidth = stroke.width,
                    cap = StrokeCap.Round
                )
                drawLine(
                    color = tint,
                    start = Offset(scaleX(15.5f), scaleY(6f)),
                    end = Offset(scaleX(17f), scaleY(10f)),
                    strokeWidth = stroke.width,
                    cap = StrokeCap.Round
                )
            }
            BrandIcon.PIN -> {
                // The outer ring's bottom is at 10 + 5.5 = 15.5, which is exactly where the stem
                // line below begins.
                drawCircle(
                    color = tint,
                    radius = scaleX(5.5f),
                    center = Offset(scaleX(12f), scaleY(10f)),
                    style = stroke
                )
                // A smaller concentric ring with the same center, drawn as an outline rather than
                // filled.
                drawCircle(
                    color = tint,
                    radius = scaleX(1.8f),
                    center = Offset(scaleX(12f), scaleY(10f)),
                    style = stroke
                )
                drawLine(
                    color = tint,
                    start = Offset(scaleX(12f), scaleY(15.5f)),
                    end = Offset(scaleX(12f), scaleY(21f)),
                    strokeWidth = stroke.width,
                    cap = StrokeCap.Round
                )
            }
            BrandIcon.CLOCK -> {
                drawCircle(
                    color = tint,
                    radius = scaleX(9f),
                    center = Offset(scaleX(12f), scaleY(12f)),
                    style = stroke
                )
                // Both hands start or end at the center (12, 12): one points straight up to y 7,
                // the other runs down and right to (15, 14).
                drawLine(
                    color = tint,
                    start = Offset(scaleX(12f), scaleY(7f)),
                    end = Offset(scaleX(12f), scaleY(12f)),
                    strokeWidth = stroke.width,
                    cap = StrokeCap.Round
                )
                drawLine(
                    color = tint,
                    start = Offset(scaleX(12f), scaleY(12f)),
                    end = Offset(scaleX(15f), scaleY(14f)),
                    strokeWidth = stroke.width,
                    cap = StrokeCap.Round
                )
            }
            BrandIcon.DIRECTIONS -> {
                // A square rotated 45°, with its points on the grid's midlines at 3 and 21.
                val diamond = Path().apply {
                    moveTo(scaleX(12f), scaleY(3f))
                    lineTo(scaleX(21f), scaleY(12f))
                    lineTo(scaleX(12f), scaleY(21f))
                    lineTo(scaleX(3f), scaleY(12f))
                    close()
                }
                drawPath(path = diamond, color = tint, style = stroke)
                // Two lines meeting at (9, 11) form an L-shaped turn inside the diamond.
                drawLine(
                    color = tint,
                    start = Offset(scaleX(9f), scaleY(14f)),
                    end = Offset(scaleX(9f), scaleY(11f)),
                    strokeWidth = stroke.width,
                    cap = StrokeCap.Round
                )
                drawLine(
                    color = tint,
                    start = Offset(scaleX(9f), scaleY(11f)),
                    end = Offset(scaleX(14.5f), scaleY(11f)),
                    strokeWidth = stroke.width,
                    cap = StrokeCap.Round
                )
            }
            BrandIcon.SHIELD -> {
                // Six vertices: a peak at the top, straight sides from y 6 to 12, and a point at
                // the bottom at (12, 21).
                val shield = Path().apply {
                    moveTo(scaleX(12f), scaleY(3f))
                    lineTo(scaleX(19f), scaleY(6f))
                    lineTo(scaleX(19f), scaleY(12f))
                    lineTo(scaleX(12f), scaleY(21f))
                    lineTo(scaleX(5f), scaleY(12f))
                    lineTo(scaleX(5f), scaleY(6f))
                    close()
                }
                drawPath(path = shield, color = tint, style = stroke)
            }
            BrandIcon.PLUS -> {
                // Eight vertices alternate between outer tips on the midlines (3 and 21) and inner
                // points at 9.8 and 14.2, giving a four-pointed star.
                val sparkle = Path().apply {
                    moveTo(scaleX(12f), scaleY(3f))
                    lineTo(scaleX(14.2f), scaleY(9.8f))
                    lineTo(scaleX(21f), scaleY(12f))
                    lineTo(scaleX(14.2f), scaleY(14.2f))
                    lineTo(scaleX(12f), scaleY(21f))
                    lineTo(scaleX(9.8f), scaleY(14.2f))
                    lineTo(scaleX(3f), scaleY(12f))
                    lineTo(scaleX(9.8f), scaleY(9.8f))
                    close()
                }
                drawPath(path = sparkle, color = tint, style = stroke)
            }
        }
    }
}

/**
 * Bottom-bar icon for tab index 0 to 3, drawn with the BrandIcon of the same ordinal: FIND,
 * RESERVATIONS, HOST and ACCOUNT. Selected tabs use primary and the others onSurfaceVariant.
 */
@Composable
fun ParkingTabIcon(index: Int, selected: Boolean) {
    BrandVectorIcon(
        icon = BrandIcon.entries[index],
        tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * Brand glyph tinted with the current content colour, so it follows the colours of the icon button
 * around it, including the disabled one.
 */
@Composable
fun SelvaLorGlyph(icon: SelvaLorIcon) {
    BrandVectorIcon(icon = icon.brandIcon, tint = LocalContentColor.current)
}
