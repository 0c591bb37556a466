/*
 * Renders an add-vehicle form whose fields, type chips and save button all read and write state
 * holders owned by the caller. Saving launches a coroutine in the caller's scope and hands every
 * holder to submitVehicle, which reads the current field values and can write results back into
 * the vehicle list, the selection and the message. The button's enabled flag gates this on state
 * shared with the rest of the booking flow.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.selvalor.android.core.QuoteRecord
import com.selvalor.android.core.SelvaLorApi
import kotlinx.coroutines.launch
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import java.util.UUID
import org.json.JSONObject
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

// Content of the booking screen's add-vehicle disclosure: the vehicle detail fields,
// the vehicle type chips and the button that saves the new vehicle.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColumnScope.AddVehicleForm(
    plate: MutableState<String>,
    state: MutableState<String>,
    vehicleType: MutableState<String>,
    make: MutableState<String>,
    model: MutableState<String>,
    color: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    api: SelvaLorApi,
    vehiclesState: MutableState<List<JSONObject>>,
    vehiclesLoadedState: MutableState<Boolean>,
    selectedVehicleState: MutableState<String?>,
    addVehicleExpandedState: MutableState<Boolean>,
    quoteState: MutableState<QuoteRecord?>,
    messageState: MutableState<UiFeedback?>,
    emailVerified: Boolean,
    extensionOf: String?,
    busy: MutableState<Boolean>,
    paymentPending: MutableState<Boolean>,
    checkoutReviewRequired: MutableState<Boolean>,
) {
    // Each field writes every keystroke straight into the caller's holder, so the values survive
    // recomposition and are what submitVehicle later reads.
    BrandOutlinedTextField(plate.value, { plate.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("License plate") }, singleLine = true)
    BrandOutlinedTextField(state.value, { state.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("License plate state") }, singleLine = true)
    Text("Vehicle type")
    // Chips wrap onto new rows when width runs out. A chip shows as selected only when
    // vehicleType.value equals its string, so at most one is selected; a starting value outside
    // the five strings leaves none selected.
    androidx.compose.foundation.layout.FlowRow(
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(SelvaLorSpacing.small),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(SelvaLorSpacing.small),
    ) { listOf("compact", "sedan", "suv", "truck", "van").forEach { type -> BrandFilterChip(selected = vehicleType.value == type, onClick = { selectVehicleType(type, vehicleType) }, label = { Text(type) }) } }
    BrandOutlinedTextField(make.value, { make.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Make") }, singleLine = true)
    BrandOutlinedTextField(model.value, { model.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Model") }, singleLine = true)
    BrandOutlinedTextField(color.value, { color.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Color") }, singleLine = true)
    // Saving stays disabled while busy, while a payment is pending or a checkout review is
    // required, until the email is verified, and whenever extensionOf is non-null.
    BrandButton(
        onClick = { submitVehicle(scope, api, busy, plate, state, vehicleType, make, model, color, vehiclesState, vehiclesLoadedState, selectedVehicleState, addVehicleExpandedState, quoteState, messageState) },
        enabled = !busy.value && !paymentPending.value && !checkoutReviewRequired.value && emailVerified && extensionOf == null,
    ) { Text("Save vehicle") }
}

/**
 * Plain assignment, not a toggle: tapping the chip that is already selected keeps it selected.
 */
private fun selectVehicleType(type: String, vehicleTypeState: MutableState<String>) { vehicleTypeState.value = type }

private fun submitVehicle(scope: kotlinx.coroutines.CoroutineScope, api: SelvaLorApi, busy: MutableState<Boolean>, plate: MutableState<String>, state: MutableState<String>, vehicleType: MutableState<String>, make: MutableState<String>, model: MutableState<String>, color: MutableState<String>, vehiclesState: MutableState<List<JSONObject>>, vehiclesLoadedState: MutableState<Boolean>, selectedVehicleState: MutableState<String?>, addVehicleExpandedState: MutableState<Boolean>, quoteState: MutableState<QuoteRecord?>, messageState: MutableState<UiFeedback?>) {
    // Launching frees the click handler at once; the work's lifetime follows the given scope, not
    // this composable.
    scope.launch {
        saveVehicle(api, busy, plate, state, vehicleType, make, model, color, vehiclesState, vehiclesLoadedState, selectedVehicleState, addVehicleExpandedState, quoteState, messageState)
    }
}

/*
 * Renders small label-and-value building blocks for driver screens. ReceiptAmount formats a
 * minor-unit amount with minorMoney, measures the label and amount as single unwrapped lines, and
 * compares that total with the width its parent allows to pick a row or stacked layout.
 */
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
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight)) {
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = labelStyle)
                Text(formatted, style = amountStyle, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/*
 * Draws a parking countdown as a circular progress ring with the time and a label, computes the
 * remaining-time fraction that fills the ring, and offers a button that puts the countdown on the
 * lock screen. The ring composable measures both texts and places them inside the ring if they
 * fit, or below it if not; the actual drawing is done by drawCountdownRing through a remembered
 * lambda. parkingCountdownFraction turns start, end and current instants into the 0..1 value the
 * ring expects. The lock-screen action asks for notification permission on Android 13 and later
 * before calling ParkingCountdownDisplay.show, then reports the result as a notice.
 */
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
        val drawRing: DrawScope.() -> Unit = remember(track, progress, fraction) {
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
          onDraw = drawRing,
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
  val strokeWidth = with(drawScope) { 8.dp.toPx() }
  val progressStroke = Stroke(
    width = strokeWidth,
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
internal fun LockScreenCountdownAction(booking: BookingRecord) {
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

/*
 * Shows the support-case panel for one booking. It keeps the draft form, the picked photo, the
 * status message and the loaded case list in Compose state keyed by the booking, so choosing
 * another booking starts a fresh set. Cases load again when the booking or refreshRevision
 * changes. All of this state goes to supportCaseBody inside a teal "Get help" disclosure.
 */
// Support cases

@Composable
internal fun SupportCasePanel(api: SelvaLorApi, booking: String, refreshRevision: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val description = rememberSaveable(booking) { mutableStateOf("") }
    val kind = rememberSaveable(booking) { mutableStateOf("no_access") }
    // Each booking gets one random UUID, and rememberSaveable keeps it through activity
    // recreation.
    val key = rememberSaveable(booking) { mutableStateOf(UUID.randomUUID().toString()) }
    val photo = rememberSaveable(booking) { mutableStateOf<String?>(null) }
    // Plain remember, so the picked bytes are lost on a configuration change while photo,
    // photoMime and photoKey are restored.
    val photoBytes = remember(booking) { mutableStateOf<ByteArray?>(null) }
    val photoMime = rememberSaveable(booking) { mutableStateOf<String?>(null) }
    val photoKey = rememberSaveable(booking) { mutableStateOf(UUID.randomUUID().toString()) }
    val submitted = rememberSaveable(booking) { mutableStateOf(false) }
    // Not keyed by booking, so switching bookings keeps the current busy flag.
    val busy = remember { mutableStateOf(false) }
    // Saved across configuration changes through the feedback saver.
    val message = rememberSaveable(booking, stateSaver = uiFeedbackSaver) { mutableStateOf<UiFeedback?>(null) }
    val histories = remember(booking) { mutableStateMapOf<String, List<JSONObject>>() }
    val historyCursors = remember(booking) { mutableStateMapOf<String, String?>() }
    val cases = remember(booking) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val cursor = remember(booking) { mutableStateOf<String?>(null) }

    // Runs again whenever the booking or either photo value changes.
    LaunchedEffect(booking, photoBytes.value, photo.value) {
        // With no photo attached, an info message is cleared.
        if (photoBytes.value == null && photo.value == null && message.value?.kind == FeedbackKind.Info) {
            message.value = null
        }
    }
    // Hands the panel's holders to pickSupportPhoto, which reads the picked image into them.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { pickSupportPhoto(busy, context, it, photoBytes, photoMime, photoKey, photo, message) } }
    }
    suspend fun load(nextCursor: String? = null) = loadSupportCases(api, cases, cursor, nextCursor)
    // Raising refreshRevision forces a reload even when the booking stays the same.
    LaunchedEffect(booking, refreshRevision) {
        try {
            load()
        } catch (error: Exception) {
            // Every exception becomes the same generic error message.
            message.value = UiFeedback.error("Could not load support cases.")
        }
    }

    BrandDisclosure(
        "Get help",
        tone = BrandSectionTone.Teal,
    ) {
        supportCaseBody(
            scope, api, cases, cursor, message, description, submitted,
            key, picker, photoBytes, photoMime, photoKey, photo, booking,
            kind, histories, historyCursors, busy,
        )
    }
}
