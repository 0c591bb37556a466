/*
 * Draws a parking countdown as a circular progress ring with the time and a label, computes the
 * remaining-time fraction that fills the ring, and offers a button that puts the countdown on the
 * lock screen. The ring composable measures both texts and places them inside the ring if they
 * fit, or below it if not; the actual drawing is done by drawCountdownRing through a remembered
 * lambda. parkingCountdownFraction turns start, end and current instants into the 0..1 value the
 * ring expects. The lock-screen action asks for notification permission on Android 13 and later
 * before calling ParkingCountdownDisplay.show, then reports the result as a notice.
 */
package com.selvalor.android

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.BookingRecord
import java.time.Instant
import kotlin.math.hypot
import kotlin.math.max

@Composable
private fun BoxScope.ActiveParkingCountdownRing(
  countdownText: String,
  labelText: String,
  fraction: Float,
) {
  val track = SelvaLorColors.DividerLight
  val progress = SelvaLorColors.BrandGlow
  val textStyle =
    MaterialTheme.typography.titleMedium.copy(
      fontWeight = FontWeight.Bold,
      fontFeatureSettings = "tnum",
    )
  val labelStyle =
    MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
  // Pixel sizes of the single-line texts, used only to decide where the labels go.
  val timeSize =
    rememberTextMeasurer()
      .measure(countdownText, textStyle, maxLines = 1, softWrap = false)
      .size
  val labelSize =
    rememberTextMeasurer()
      .measure(labelText, labelStyle, maxLines = 1, softWrap = false)
      .size
  // Held as a lambda so the same label can be placed at either of the two call sites below.
  val countdownLabel: @Composable () -> Unit = {
    ParkingCountdownLabel(
      countdownText = countdownText,
      labelText = labelText,
      countdownStyle = textStyle,
      labelStyle = labelStyle,
    )
  }
  BoxWithConstraints(Modifier.fillMaxWidth()) {
    // The ring is at most 172dp wide and shrinks to the available width on narrow layouts.
    val ringSize = minOf(172.dp, maxWidth)
    // Usable inner diameter is the ring size less 36dp. For example, a 172dp ring at density 2
    // gives 272px, so labels measuring 120x80px (diagonal about 144px) fit inside.
    val innerDiameterPx = with(LocalDensity.current) {
      (ringSize - 36.dp).toPx()
    }
    val labelWidthPx = max(timeSize.width, labelSize.width).toDouble()
    val labelHeightPx = (timeSize.height + labelSize.height).toDouble()
    // The labels go inside the ring only if their bounding box's diagonal fits the inner circle.
    val labelsFitInside =
      hypot(labelWidthPx, labelHeightPx) <= innerDiameterPx

    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Box(
        modifier = Modifier.size(ringSize),
        contentAlignment = Alignment.Center,
      ) {
        // Keyed on both colors and the fraction, so the draw lambda is rebuilt only when one of
        // them changes.
        val drawScope: DrawScope.() -> Unit = remember(track, progress, fraction) {
          {
            drawCountdownRing(
              track = track,
              progress = progress,
              fraction = fraction,
              drawScope = this,
            )
          }
        }
        Canvas(
          modifier = Modifier
            .matchParentSize()
            .padding(SelvaLorSpacing.small),
          onDraw = drawScope,
        )
        // Exactly one of this call and the one after the Box runs, so the label appears once.
        if (labelsFitInside) {
          countdownLabel()
        }
      }
      if (!labelsFitInside) {
        countdownLabel()
      }
    }
  }
}

/**
 * Draws the full track circle first and then the progress arc over it, both starting at 12 o'clock
 * (-90°) with the same rounded stroke. A fraction of 0.25 sweeps 90°.
 */
private fun drawCountdownRing(
  track: Color,
  progress: Color,
  fraction: Float,
  drawScope: DrawScope,
) {
  val strokeWidth8dp = with(drawScope) { 8.dp.toPx() }
  val progressStroke = Stroke(
    width = strokeWidth8dp,
    cap = StrokeCap.Round,
  )
  drawScope.drawArc(
    color = track,
    startAngle = -90f,
    sweepAngle = 360f,
    useCenter = false,
    style = progressStroke,
  )
  drawScope.drawArc(
    color = progress,
    startAngle = -90f,
    sweepAngle = 360f * fraction,
    useCenter = false,
    style = progressStroke,
  )
}

internal fun parkingCountdownFraction(
  start: Instant,
  end: Instant,
  at: Instant,
): Float {
  // Clamping total to at least 1ms avoids division by zero when end is not after start. Clamping
  // remaining to 0..total keeps the result in [0, 1]. For example, start 0, end 60000 and at 15000
  // give 45000/60000 = 0.75. Any time after end gives 0, and any time before start gives 1.
  val total = (end.toEpochMilli() - start.toEpochMilli()).coerceAtLeast(1L)
  val remaining = (end.toEpochMilli() - at.toEpochMilli()).coerceIn(0L, total)
  return remaining.toFloat() / total.toFloat()
}

@Composable
private fun LockScreenCountdownAction(booking: BookingRecord) {
  val context = LocalContext.current
  // Keyed on the booking id, so a different booking starts with no notice.
  var notice by remember(booking.id) { mutableStateOf<String?>(null) }

  fun enableCountdown() {
    notice = if (ParkingCountdownDisplay.show(context, booking)) {
      "Countdown enabled. You can also add the SelvaLor widget on supported devices."
    } else {
      "Add the SelvaLor widget on supported devices, or enable notifications for the lock screen."
    }
  }

  // The callback calls enableCountdown whatever the grant result is; the return value of show then
  // picks the message.
  val permissionLauncher = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestPermission(),
  ) { enableCountdown() }

  fun requestCountdown() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Older versions, or
    // an existing grant, go straight to enabling.
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
      permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    } else {
      enableCountdown()
    }
  }

  BrandTextButton(onClick = { requestCountdown() }) {
    Text("LOCK SCREEN TIMER")
  }
  // The notice is shown only after the button has been tapped at least once.
  notice?.let {
    Text(it, style = MaterialTheme.typography.bodySmall)
  }
}
