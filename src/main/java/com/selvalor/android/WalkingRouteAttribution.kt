/*
 * Formats walking distances and review scores as short display strings, and draws a tappable maps
 * attribution above a small notice that walking routes are in beta.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.SpotPublic
import java.util.Locale
import kotlin.math.roundToInt

internal fun walkingDistanceLabel(meters: Int): String {
    val feet = (meters * 3.28084).roundToInt()
    // Below 1,000 feet the label stays in feet: 300 m gives 984 ft, while 305 m rounds to 1,001 ft
    // and switches to miles, 305 / 1609.344 ≈ 0.19, shown as "0.2 mi walk".
    return if (feet < 1_000) {
        "$feet ft walk"
    } else {
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        String.format(Locale.US, "%.1f mi walk", meters / 1_609.344)
    }
}

internal fun SpotPublic.reviewScoreLabel(): String? {
    // No label is produced when the rating is absent or fewer than one rating was counted.
    val value = rating ?: return null
    if (ratingCount < 1) return null
    return String.format(Locale.US, "★ %.1f (%d)", value, ratingCount)
}

@Composable
internal fun WalkingRouteAttribution() {
    val browser = LocalUriHandler.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // runCatching swallows any failure to open the link, so a device without a handler for it
        // doesn't crash the screen.
        BrandTextButton(
            onClick = { runCatching { browser.openUri("https://maps.google.com") } },
        ) {
            Text("Powered by Google")
        }
        Text(
            "Walking routes are in beta and may omit sidewalks or pedestrian paths.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
