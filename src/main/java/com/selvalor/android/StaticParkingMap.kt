/*
 * Draws a parking map without tiles or a Maps key: the area around a point at a web-map zoom level
 * (Web Mercator, 256 dp per world tile at zoom 0), with a street-like grid that moves with the
 * point, the 1609 m search radius, the centre pin and one price pin per point of listings, all drawn
 * by the app. A tap on a price pin hands that pin's listings on; a tap anywhere else is turned back
 * into latitude and longitude through the same projection.
 */
package com.selvalor.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

/** Size of the whole world in dp at zoom 0, as on web maps. */
private const val WORLD_DP = 256.0

/** Radius of the search area, the radius_m every discovery search sends. */
internal const val SEARCH_RADIUS_METERS = 1609.0

/** Web Mercator position in dp at the zoom level: x grows east from -180°, y grows south from the top. */
internal fun staticMapWorldPoint(latitude: Double, longitude: Double, zoom: Int): Pair<Double, Double> {
    val scale = WORLD_DP * 2.0.pow(zoom)
    // Mercator cannot show the poles; web maps stop at ±85.0511°.
    val sinLatitude = sin(Math.toRadians(latitude.coerceIn(-85.05112878, 85.05112878)))
    val x = (longitude + 180.0) / 360.0 * scale
    val y = (0.5 - ln((1 + sinLatitude) / (1 - sinLatitude)) / (4 * PI)) * scale
    return x to y
}

/** The latitude and longitude at a dp offset from the map centre; the inverse of staticMapWorldPoint. */
internal fun staticMapPosition(
    centerLatitude: Double,
    centerLongitude: Double,
    zoom: Int,
    dx: Double,
    dy: Double,
): Pair<Double, Double> {
    val scale = WORLD_DP * 2.0.pow(zoom)
    val (centerX, centerY) = staticMapWorldPoint(centerLatitude, centerLongitude, zoom)
    val longitude = (centerX + dx) / scale * 360.0 - 180.0
    val latitude = Math.toDegrees(atan(sinh(PI - 2.0 * PI * (centerY + dy) / scale)))
    // Taps past the antimeridian come back inside -180..180.
    return latitude to ((longitude + 540.0) % 360.0 - 180.0)
}

@Composable
internal fun StaticParkingMap(
    latitude: Double,
    longitude: Double,
    modifier: Modifier = Modifier,
    zoom: Int = 15,
    listings: List<ParkingMapListing> = emptyList(),
    onPinClick: (List<ParkingMapListing>) -> Unit = {},
    centerPinTitle: String? = null,
    showCenterRadiusPin: Boolean = false,
    onPositionSelected: ((Double, Double) -> Unit)? = null,
    onPick: ((Double, Double) -> Unit)? = onPositionSelected,
) {
    val density = LocalDensity.current.density
    val primary = MaterialTheme.colorScheme.primary
    val line = colorResource(R.color.selvalor_line)
    val white = colorResource(R.color.selvalor_white)
    val groups = remember(listings) { parkingMapPinGroups(listings) }
    val (centerX, centerY) = staticMapWorldPoint(latitude, longitude, zoom)
    BoxWithConstraints(
        modifier
            .clipToBounds()
            .background(colorResource(R.color.selvalor_paper))
            .semantics { contentDescription = "Map" }
            .pointerInput(latitude, longitude, zoom, onPick) {
                val pick = onPick ?: return@pointerInput
                detectTapGestures { tap ->
                    val (pickedLatitude, pickedLongitude) = staticMapPosition(
                        latitude,
                        longitude,
                        zoom,
                        (tap.x - size.width / 2f) / density.toDouble(),
                        (tap.y - size.height / 2f) / density.toDouble(),
                    )
                    pick(pickedLatitude, pickedLongitude)
                }
            },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val middle = Offset(size.width / 2f, size.height / 2f)
            // Streets every 64 dp of world space, so the grid shifts as the centre moves.
            val step = 64.dp.toPx()
            var x = middle.x - ((centerX * density) % step).toFloat()
            while (x > 0f) x -= step
            while (x < size.width) {
                drawLine(line, Offset(x, 0f), Offset(x, size.height), strokeWidth = 2.dp.toPx())
                x += step
            }
            var y = middle.y - ((centerY * density) % step).toFloat()
            while (y > 0f) y -= step
            while (y < size.height) {
                drawLine(line, Offset(0f, y), Offset(size.width, y), strokeWidth = 2.dp.toPx())
                y += step
            }
            if (showCenterRadiusPin) {
                // Metres per dp at this latitude and zoom.
                val metersPerDp = 2 * PI * 6_378_137.0 * cos(Math.toRadians(latitude)) / (WORLD_DP * 2.0.pow(zoom))
                val radius = (SEARCH_RADIUS_METERS / metersPerDp).toFloat().dp.toPx()
                drawCircle(primary.copy(alpha = 0.10f), radius, middle)
                drawCircle(primary.copy(alpha = 0.45f), radius, middle, style = Stroke(1.5.dp.toPx()))
            }
            drawCircle(white, 10.dp.toPx(), middle)
            drawCircle(primary, 7.dp.toPx(), middle)
        }
        centerPinTitle?.let { title ->
            Text(
                title,
                modifier = Modifier
                    .offset(x = maxWidth / 2, y = maxHeight / 2 + 14.dp)
                    .centeredOnPoint(below = true),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        groups.forEach { group ->
            val (pinX, pinY) = staticMapWorldPoint(group.first().latitude, group.first().longitude, zoom)
            ParkingPricePin(
                parkingMapPinLabel(group),
                Modifier
                    .offset(x = maxWidth / 2 + (pinX - centerX).toFloat().dp, y = maxHeight / 2 + (pinY - centerY).toFloat().dp)
                    .centeredOnPoint(below = false)
                    .clickable { onPinClick(group) },
            )
        }
    }
}

/** The price bubble of a map pin, shared by the keyless map and the Google map's markers. */
@Composable
internal fun ParkingPricePin(label: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
        shadowElevation = 2.dp,
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = SelvaLorSpacing.small, vertical = SelvaLorSpacing.tight),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** Centres the content horizontally on its offset point, standing on it or hanging below it. */
private fun Modifier.centeredOnPoint(below: Boolean): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
    layout(placeable.width, placeable.height) {
        placeable.place(IntOffset(-placeable.width / 2, if (below) 0 else -placeable.height))
    }
}
