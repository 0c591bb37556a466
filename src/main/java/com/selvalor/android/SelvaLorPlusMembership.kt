/*
 * Builds an active SelvaLor Plus membership from a profile JSON object, or returns null when it is
 * absent, unparsable or expired.
 */
package com.selvalor.android

import java.time.Instant
import org.json.JSONObject
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

data class SelvaLorPlusMembership(val validUntil: Instant) {
    companion object {
        fun fromProfile(profile: JSONObject, now: Instant = Instant.now()): SelvaLorPlusMembership? {
            val validUntil = profile.optJSONObject("selvalor_plus")
                ?.optString("valid_until")
                ?.let { runCatching { Instant.parse(it) }.getOrNull() }
                ?: return null
            // Expiry is strict: a validUntil equal to now counts as expired.
            return if (validUntil.isAfter(now)) SelvaLorPlusMembership(validUntil) else null
        }
    }
}

/*
 * Draws the SelvaLor+ membership card, a gradient panel that tilts in 3D as the phone tilts, plus a
 * themed badge surface. While the card is in composition it listens to a gravity or accelerometer
 * sensor and writes clamped angles into two float states. The graphics layer reads those states,
 * so each sensor event redraws the rotation. The listener is removed when the effect is disposed.
 * The expiry line formats the membership's end date in the device's zone and locale.
 */
private val selvaLorPlusBlue = Color(0xFF0052CC)
private val selvaLorPlusNavy = Color(0xFF0A0E16)

@Composable
fun SelvaLorPlusCard(membership: SelvaLorPlusMembership) {
    val context = LocalContext.current
    // Tilt angles in degrees, read inside the graphicsLayer block, so a change only redraws the
    // layer.
    var tiltX by remember { mutableFloatStateOf(0f) }
    var tiltY by remember { mutableFloatStateOf(0f) }
    DisposableEffect(context) {
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        // Prefer the gravity sensor, fall back to the raw accelerometer.
        val sensor = manager?.getDefaultSensor(Sensor.TYPE_GRAVITY)
            ?: manager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Devices with neither sensor still get a valid, empty dispose handler, and the card stays
        // flat at 0 degrees.
        if (manager == null || sensor == null) return@DisposableEffect onDispose {}
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Map device tilt to a small card rotation, clamped to ±6 degrees.
                tiltY = (event.values[0] * 0.8f).coerceIn(-6f, 6f)
                // The offset of 5 centres the tilt on a moderately inclined phone; e.g. values[1]
                // of 9.8 when upright gives (9.8 - 5) * -0.6 = -2.88 degrees, while 20 would give
                // -9 and clamp to -6.
                tiltX = ((event.values[1] - 5f) * -0.6f).coerceIn(-6f, 6f)
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        // This also runs when context changes, so the sensor never keeps reporting after the card
        // leaves composition.
        onDispose { manager.unregisterListener(listener) }
    }
    // The zone supplies the date fields when validUntil has none of its own, as an Instant does.
    val expiry = DateTimeFormatter
        .ofLocalizedDate(FormatStyle.MEDIUM)
        .withZone(ZoneId.systemDefault())
        .format(membership.validUntil)
    Column(
        Modifier
            .fillMaxWidth()
            .graphicsLayer { rotationX = tiltX; rotationY = tiltY; cameraDistance = 12f * density }
            .clip(selvaLorSurfaceShape)
            .background(Brush.linearGradient(listOf(selvaLorPlusBlue, selvaLorPlusNavy)))
            .padding(SelvaLorSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "SelvaLor+",
            color = Color.White,
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            text = "Member access through $expiry",
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
fun SelvaLorPlusBadge() {
    Surface(
        shape = selvaLorControlShape,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Text("SelvaLor+ member", Modifier.padding(horizontal = SelvaLorSpacing.small, vertical = SelvaLorSpacing.tight), style = MaterialTheme.typography.labelLarge)
    }
}
