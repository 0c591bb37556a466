/*
 * Draws the icon shown beside each account row on a 24-dp canvas, coloured by whether the row is
 * enabled. PROFILE is handed to ParkingTabIcon(3, enabled). Every other icon is traced from small
 * local helpers that turn whole grid units into pixels, so each shape is listed as grid
 * coordinates.
 */
package com.selvalor.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
private fun AccountRowIcon(icon: AccountIcon, enabled: Boolean) {
    // Because PROFILE returns here, the PROFILE branch below never runs; it only keeps the when
    // covering every value.
    if (icon == AccountIcon.PROFILE) {
        ParkingTabIcon(3, enabled)
        return
    }
    val colors = MaterialTheme.colorScheme
    // Disabled rows fall back to onSurfaceVariant, so one value tints every stroke and dot.
    val ink = if (enabled) colors.primary else colors.onSurfaceVariant
    Canvas(Modifier.size(24.dp)) {
        // Icons are laid out on a 24x24 grid scaled to the canvas width.
        val s = size.width / 24f
        // The stroke scales with the grid: a 48-px-wide canvas gives s = 2 and a 3.4-px line.
        val stroke = Stroke(width = 1.7f * s, cap = StrokeCap.Round)
        fun pt(x: Int, y: Int) = Offset(x * s, y * s)
        fun seg(x1: Int, y1: Int, x2: Int, y2: Int) {
            drawLine(ink, pt(x1, y1), pt(x2, y2), strokeWidth = stroke.width, cap = StrokeCap.Round)
        }
        fun box(x: Int, y: Int, w: Int, h: Int, r: Int = 2) {
            drawRoundRect(
                ink,
                topLeft = pt(x, y),
                size = Size(w * s, h * s),
                cornerRadius = CornerRadius(r * s),
                style = stroke,
            )
        }
        // Dots are filled, not stroked, with a radius of one grid unit.
        fun dot(x: Int, y: Int) = drawCircle(ink, 1f * s, pt(x, y))
        when (icon) {
            AccountIcon.PROFILE -> Unit
            AccountIcon.VEHICLE -> {
                box(3, 10, 18, 8)
                seg(5, 10, 8, 5); seg(8, 5, 16, 5); seg(16, 5, 19, 10) // cabin
                seg(5, 18, 5, 20); seg(19, 18, 19, 20)
                dot(7, 14); dot(17, 14)
            }
            AccountIcon.PAYMENT -> {
                box(2, 5, 20, 14)
                seg(2, 10, 22, 10)
                seg(6, 15, 11, 15)
            }
            AccountIcon.BELL -> {
                // Start 180° and sweep 180° draw the top half of a 12x12 circle spanning x 6–18
                // and y 4–16. The dome therefore ends at y = 10, where the side lines begin.
                drawArc(ink, 180f, 180f, false, pt(6, 4), Size(12f * s, 12f * s), style = stroke)
                seg(6, 10, 6, 15); seg(18, 10, 18, 15); seg(6, 15, 4, 18); seg(18, 15, 20, 18); seg(4, 18, 20, 18)
                dot(12, 21)
            }
            AccountIcon.HELP -> {
                drawCircle(ink, 9f * s, pt(12, 12), style = stroke)
                // Sweeping 265° from the left side curls over the top and ends near (12, 12),
                // where the short stem joins it.
                drawArc(ink, 180f, 265f, false, pt(9, 7), Size(6f * s, 5f * s), style = stroke)
                seg(12, 12, 12, 13)
                dot(12, 16)
            }
            AccountIcon.SIGN_OUT -> {
                seg(10, 4, 4, 4); seg(4, 4, 4, 20); seg(4, 20, 10, 20)
                seg(9, 12, 21, 12); seg(17, 8, 21, 12); seg(21, 12, 17, 16)
            }
        }
    }
}
