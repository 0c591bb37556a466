/*
 * Renders the parking-time section of a booking screen: a pricing period selector, quick arrival
 * chips, arrival and end-date dialogs and hourly duration choices. Every change goes out through
 * callbacks, and the caller owns period, start, duration text and end date. Local saveable state
 * only tracks which dialog is open (dateTarget, arrivalDate, durationDraft), the last quick chip
 * chosen and whether a custom duration is being edited. Picking an arrival date opens a second
 * dialog for hour, minute and AM/PM, which validateArrivalSelection turns into an Instant before
 * onStartChange fires. The pure helpers below hold the time rules and reject any local time with
 * zero or two valid zone offsets.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.SearchDuration
import com.selvalor.android.core.StartTimePolicy
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Sentinel for selectedPreset meaning the caller tracks no preset, so chip highlighting falls back
 * to the locally remembered quick selection; it is also the default of ParkingTimeControls.
 */
const val UNSET_PRESET = "__unset__"

/** An explicit preset wins; otherwise a remembered quick selection matches while its start is unchanged. */
fun isParkingPresetSelected(
    key: String,
    selectedPreset: String?,
    quickSelection: Pair<String, Instant>?,
    startsAt: Instant,
): Boolean = if (selectedPreset != UNSET_PRESET) {
    // With a caller-provided preset, only its key matches; passing null selects no chip, since no
    // key equals null.
    selectedPreset == key
} else {
    // A remembered quick selection counts only while startsAt still equals the instant it resolved
    // to, so changing the arrival through the dialog un-highlights the chip.
    quickSelection?.first == key && quickSelection.second == startsAt
}

/** Saves an optional date as ISO text; blank or unparseable text restores as null. */
private val nullableLocalDateSaver = Saver<LocalDate?, String>(
    save = { it?.toString().orEmpty() },
    restore = { saved -> saved.takeIf(String::isNotBlank)?.let { runCatching { LocalDate.parse(it) }.getOrNull() } },
)

/** Saves a quick-select key together with its resolved start as epoch millis. */
private val nullableQuickSelectionSaver = Saver<Pair<String, Instant>?, List<String>>(
    save = { selection ->
        if (selection == null) emptyList() else listOf(selection.first, selection.second.toEpochMilli().toString())
    },
    restore = { saved ->
        if (saved.size == 2) saved[1].toLongOrNull()?.let { Pair(saved[0], Instant.ofEpochMilli(it)) } else null
    },
)

/**
 * The composable never changes its inputs itself: the caller must feed each callback value back as
 * period, startsAt, hourlyDurationText or calendarEndDate for the UI to update, and onError("")
 * clears a message shown earlier.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ParkingTimeControls(
    period: String,
    startsAt: Instant,
    hourlyDurationText: String,
    calendarEndDate: LocalDate,
    onPeriodChange: (String) -> Unit,
    onStartChange: (Instant) -> Unit,
    onDurationChange: (String) -> Unit,
    onEndDateChange: (LocalDate) -> Unit,
    onError: (String) -> Unit,
    onPresetSelected: (String?) -> Unit = {},
    selectedPreset: String? = UNSET_PRESET,
) {
    // The system default zone read at composition is used for every local-to-instant conversion
    // and for all displayed times.
    val zone = ZoneId.systemDefault()
    val haptics = LocalHapticFeedback.current
    val current = startsAt.atZone(zone)
    // Holds "arrival" or "end" while the date picker is open and null otherwise; one dialog serves
    // both targets.
    var dateTarget by rememberSaveable { mutableStateOf<String?>(null) }
    // A non-null date opens the arrival time dialog; it is set only from the date picker's confirm
    // button.
    var arrivalDate by rememberSaveable(stateSaver = nullableLocalDateSaver) { mutableStateOf<LocalDate?>(null) }
    var pickerError by rememberSaveable { mutableStateOf<String?>(null) }
    // Key and resolved instant of the last quick chip, saved through nullableQuickSelectionSaver
    // so the highlight survives recreation.
    var quickSelection by rememberSaveable(stateSaver = nullableQuickSelectionSaver) {
        mutableStateOf<Pair<String, Instant>?>(null)
    }
    // Preset durations in minutes paired with their chip labels.
    val hourlyPresets = listOf(60 to "1h", 120 to "2h", 180 to "3h")
    // Keeps the Custom chip selected even when a custom value equals a preset, such as a custom
    // 120 minutes.
    var editingCustomDuration by rememberSaveable { mutableStateOf(false) }
    // Non-null while the duration dialog is open; the draft reaches onDurationChange only on Done.
    var durationDraft by rememberSaveable { mutableStateOf<Int?>(null) }
    // When this is null, the daily branch shows "Choose an end date after arrival" instead of a
    // day count.
    val calendarDays = SearchDuration.calendarDays(current.toLocalDate(), calendarEndDate)
    // Hourly periods use the caller's minute text; other periods use the day count, or empty text
    // when there is none.
    val duration = SearchDuration(period, if (period == "hour") hourlyDurationText else calendarDays?.toString() ?: "")
    val dateTime = DateTimeFormatter.ofPattern("MMM d, h:mm a")

    if (dateTarget != null) {
        // Arrival opens on the current start date; the end target opens on calendarEndDate.
        val initial = if (dateTarget == "arrival") current.toLocalDate() else calendarEndDate
        // The date picker works with UTC midnight millis.
        val dateState = rememberDatePickerState(
            initialSelectedDateMillis = initial.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        // OK stays disabled until a date is selected; confirming routes the date by target, closes
        // the picker and clears any arrival error.
        DatePickerDialog(
            onDismissRequest = { dateTarget = null },
            confirmButton = {
                BrandButton(
                    onClick = {
                        dateState.selectedDateMillis?.let { selected ->
                            val date = Instant.ofEpochMilli(selected).atZone(ZoneOffset.UTC).toLocalDate()
                            // The millis are read back through UTC so the local date is the day
                            // the user tapped in any device zone; an arrival date does not change
                            // the start yet, it only opens the validated time dialog.
                            if (dateTarget == "arrival") arrivalDate = date else onEndDateChange(date)
                            dateTarget = null
                            pickerError = null
                        }
                    },
                    enabled = dateState.selectedDateMillis != null,
                ) { Text("OK") }
            },
            dismissButton = { BrandTextButton(onClick = { dateTarget = null }) { Text("Cancel") } },
            shape = SelvaLorControlShape,
            colors = DatePickerDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            // The scroll wrapper lets the picker fit short screens and large text.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                DatePicker(state = dateState, title = {
                    Text(
                        "SELVALOR \u00b7 " + if (dateTarget == "arrival") "ARRIVAL" else "END DATE",
                        modifier = Modifier.padding(SelvaLorSpacing.medium),
                        style = MaterialTheme.typography.labelLarge,
                    )
                })
            }
        }
    }

    // Time fields are keyed by selectedDate, so picking a different date resets them to defaults.
    arrivalDate?.let { selectedDate ->
        val defaultHour12 = ((current.hour % 12).takeIf { it != 0 } ?: 12)
        // Defaults come from the current start: the hour above maps 0 and 12 to 12 and 13 to 1,
        // and the minute rounds down to a quarter, so 10:52 becomes 10:45.
        val defaultMinute = ((current.minute / 15) * 15)
        var hourText by rememberSaveable(selectedDate) { mutableStateOf(defaultHour12.toString()) }
        var minuteText by rememberSaveable(selectedDate) { mutableStateOf(defaultMinute.toString().padStart(2, '0')) }
        // true means PM.
        var isPm by rememberSaveable(selectedDate) { mutableStateOf(current.hour >= 12) }
        // OK validates against the clock at the moment of the click; on success the start is set
        // and the dialog closes, on failure the message stays visible.
        BrandAlertDialog(
            onDismissRequest = { arrivalDate = null; pickerError = null },
            confirmButton = {
                BrandButton(onClick = {
                    val (chosen, error) = validateArrivalSelection(
                        selectedDate,
                        hourText,
                        minuteText,
                        isPm,
                        period,
                        Instant.now(),
                        zone,
                    )
                    pickerError = error
                    if (error == null && chosen != null) {
                        onStartChange(chosen)
                        // A manual arrival clears any preset so no quick chip stays highlighted.
                        onPresetSelected(null)
                        quickSelection = null
                        // Empty text clears the caller's error message.
                        onError("")
                        arrivalDate = null
                    }
                }) { Text("OK") }
            },
            title = { Text("Arrival time") },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack),
                ) {
                    Text(selectedDate.format(DateTimeFormatter.ofPattern("MMM d, yyyy")))
                    // Measures the available width to decide between one or two fields per row.
                    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                        // Keep precise minute entry readable for large text/narrow accessibility layouts.
                        val stackedFields = maxWidth < 220.dp || LocalDensity.current.fontScale > 1.3f
                        // One item per row stacks hour above minute when the width is under 220dp
                        // or font scale exceeds 1.3.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
                            verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
                            maxItemsInEachRow = if (stackedFields) 1 else 2,
                        ) {
                            // A field turns red only after a failed OK and while the texts still
                            // fail to parse; every edit clears pickerError.
                            val error = pickerError != null && parse12HourTime(hourText, minuteText, isPm) == null
                            // Input keeps digits only, at most two of them.
                            BrandOutlinedTextField(hourText, { hourText = it.filter(Char::isDigit).take(2); pickerError = null }, Modifier.weight(1f).defaultMinSize(minWidth = 48.dp, minHeight = 48.dp), label = { Text("Hour") }, isError = error, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                            val minuteError = pickerError != null && parse12HourTime(hourText, minuteText, isPm) == null
                            BrandOutlinedTextField(minuteText, { minuteText = it.filter(Char::isDigit).take(2); pickerError = null }, Modifier.weight(1f).defaultMinSize(minWidth = 48.dp, minHeight = 48.dp), label = { Text("Minute") }, isError = minuteError, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                        }
                    }
                    // AM and PM chips act as a toggle over the single isPm flag.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small), verticalAlignment = Alignment.Top) {
                        BrandFilterChip(!isPm, { isPm = false; pickerError = null }, label = { Text("AM") }, modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp))
                        BrandFilterChip(isPm, { isPm = true; pickerError = null }, label = { Text("PM") }, modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp))
                    }
                    // Matches the quarter-hour rule enforced in validateArrivalSelection.
                    Text("Choose :00, :15, :30 or :45.", style = MaterialTheme.typography.bodySmall)
                    pickerError?.let { FeedbackMessage(it, FeedbackKind.Error) }
                }
            },
            dismissButton = { BrandTextButton(onClick = { arrivalDate = null; pickerError = null }) { Text("Cancel") } },
        )
    }

    // The period selector always shows; for one-time payment the section stops after a notice.
    BrandSection("Parking time") {
        SpotPricingControls(period, onPeriodChange)
        if (period == "one_time") {
            Text("One-time payment does not require a start or duration.")
            // Skips the rest of the section content.
            return@BrandSection
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
            verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
        ) {
            // Quick chips resolve against Instant.now() at click time, not at composition.
            listOf("now" to "Now", "tonight" to "Tonight", "tomorrow" to "Tomorrow").forEach { (key, label) ->
                BrandFilterChip(
                    selected = isParkingPresetSelected(key, selectedPreset, quickSelection, startsAt),
                    onClick = {
                        val now = Instant.now()
                        val chosen = quickParkingStart(key, now, zone)
                        if (chosen != null && duration.startError(now, chosen) == null) {
                            onStartChange(chosen)
                            onPresetSelected(key)
                            // Remembering the resolved instant lets the chip stay highlighted
                            // while the caller's start still equals it.
                            quickSelection = key to chosen
                            // Keep the end date after the new arrival day.
                            if (!calendarEndDate.isAfter(chosen.atZone(zone).toLocalDate())) {
                                // For example, choosing Tomorrow while the end date is also
                                // tomorrow moves the end date to the day after.
                                onEndDateChange(chosen.atZone(zone).toLocalDate().plusDays(1))
                            }
                            onError("")
                        } else {
                            // Reached when the preset cannot be resolved or the duration reports a
                            // start error for it.
                            onError("Choose a future arrival using Change arrival.")
                        }
                    },
                    label = { Text(label) },
                )
            }
        }

        // Opens the shared date picker in arrival mode.
        ParkingTimeValue(
            "Arrival",
            current.format(dateTime),
            "Change arrival",
        ) { dateTarget = "arrival" }

        // Re-evaluated on each composition with the current time, so a start can become invalid as
        // time passes.
        duration.startError(Instant.now(), startsAt)?.let { FeedbackMessage(it, FeedbackKind.Error) }

        if (period == "hour") {
            // Non-null only when the current duration is exactly 60, 120 or 180 minutes.
            val presetMinutes = duration.value?.takeIf { minutes -> hourlyPresets.any { it.first == minutes } }
            // The custom view shows when flagged or when the value is not a preset, including when
            // it is null.
            val showCustomDuration = editingCustomDuration || presetMinutes == null
            Text("Parking duration", style = MaterialTheme.typography.labelLarge)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
                verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
            ) {
                // Choosing a preset leaves custom editing mode.
                hourlyPresets.forEach { (minutes, label) ->
                    BrandFilterChip(
                        selected = !showCustomDuration && presetMinutes == minutes,
                        onClick = {
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            editingCustomDuration = false
                            onDurationChange(minutes.toString())
                        },
                        label = { Text(label) },
                    )
                }
                // Opens the duration dialog seeded with the current value, or 60 minutes when
                // there is none.
                BrandFilterChip(
                    selected = showCustomDuration,
                    onClick = { durationDraft = duration.value ?: 60 },
                    label = { Text("Custom") },
                    modifier = Modifier.widthIn(min = 48.dp).semantics { contentDescription = "Custom duration" },
                )
            }
            if (showCustomDuration) {
                val minutes = duration.value
                // A null duration value is shown as a prompt to pick one.
                if (minutes == null) {
                    FeedbackMessage("Choose a parking duration.", FeedbackKind.Error)
                } else {
                    BrandDetail("Duration", hourlyDurationLabel(minutes))
                }
            }
            // The dialog edits only the draft; Done marks the value as custom and sends it to the
            // caller.
            durationDraft?.let { draft ->
                HourlyDurationDialog(
                    draft,
                    { durationDraft = it },
                    { durationDraft = null },
                    {
                        editingCustomDuration = true
                        onDurationChange(draft.toString())
                        durationDraft = null
                    },
                )
            }
            // Departure is the start plus the duration, for example 90 minutes adds 5400 seconds.
            duration.value?.let { minutes ->
                Text("Departure: " + startsAt.plusSeconds(minutes * 60L).atZone(zone).format(dateTime))
            }
        } else {
            // Opens the shared date picker in end-date mode.
            ParkingTimeValue(
                "End date",
                calendarEndDate.format(DateTimeFormatter.ofPattern("MMM d, yyyy")),
                "Change end date",
            ) { dateTarget = "end" }
            if (calendarDays != null) {
                // Singular for exactly one day, plural otherwise.
                BrandDetail("Duration", "$calendarDays ${if (calendarDays == 1) "day" else "days"}")
            } else {
                FeedbackMessage("Choose an end date after arrival.", FeedbackKind.Error)
            }
            Text(
                "Multi-day stays automatically select the best eligible daily, weekly, or monthly rate.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Shown for hourly and daily periods; the one-time branch returns before this point.
        Text(
            "Free cancellation up to 6 hours before start.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Offers the three period keys that ParkingTimeControls compares against: "hour", "day" and
 * "one_time".
 */
@Composable
fun SpotPricingControls(
    selected: String,
    onSelect: (String) -> Unit,
    enabled: Boolean = true,
) {
    BrandSegmentedControl(
        selected,
        listOf("hour" to "Hourly", "day" to "Daily", "one_time" to "One time"),
        onSelect,
        enabled = enabled,
    )
}

/** Resolves a quick parking chip to an absolute time, or null when the option cannot be resolved. */
fun quickParkingStart(
    preset: String,
    now: Instant,
    zone: ZoneId,
): Instant? {
    // Computed first because both "now" and the late-evening "tonight" fallback use it.
    val nextQuarter = StartTimePolicy.nextQuarterHour(now)
    if (preset == "now") return nextQuarter
    // "Today" is the calendar date in the given zone, not in UTC.
    val today = now.atZone(zone).toLocalDate()
    // Tonight is 18:00 today and tomorrow is 09:00 the next day; any other key returns null.
    val local = when (preset) {
        "tonight" -> today.atTime(18, 0)
        "tomorrow" -> today.plusDays(1).atTime(9, 0)
        else -> return null
    }
    // A time inside a clock-change gap has no valid offset and one inside an overlap has two; both
    // return null.
    val offsets = zone.rules.getValidOffsets(local)
    if (offsets.size != 1) return null
    val instant = local.toInstant(offsets.single())
    // For example, at 19:20 tonight's 18:00 has passed, so the StartTimePolicy result is used,
    // unless it already falls on the next day, which gives null.
    if (preset == "tonight" && !instant.isAfter(now)) {
        // Late evening falls back to the next quarter hour, but only while it is still today.
        return nextQuarter.takeIf { it.atZone(zone).toLocalDate() == today }
    }
    return instant
}

/**
 * Converts 12-hour text to a time, e.g. 12 AM gives 00:00, 12 PM gives 12:00 and 1 PM gives 13:00;
 * non-numeric or out-of-range text gives null.
 */
fun parse12HourTime(hourText: String, minuteText: String, isPm: Boolean): LocalTime? {
    val hour12 = hourText.trim().toIntOrNull() ?: return null
    val min = minuteText.trim().toIntOrNull() ?: return null
    if (hour12 !in 1..12 || min !in 0..59) return null
    return LocalTime.of((hour12 % 12) + if (isPm) 12 else 0, min)
}

/** Validates a quarter-hour, unambiguous and future arrival; hourly bookings must also be within the advance window. */
fun validateArrivalSelection(
    date: LocalDate,
    hourText: String,
    minuteText: String,
    isPm: Boolean,
    period: String,
    now: Instant,
    zone: ZoneId,
): Pair<Instant?, String?> {
    // Checks run in order (parse, quarter hour, offset, future and window) and the first failure's
    // message is returned with a null instant.
    val time = parse12HourTime(hourText, minuteText, isPm) ?: return null to
        "Enter a valid hour (1–12) and minute (00–59)."
    // For example 10:20 is rejected while 10:15 passes.
    if (time.minute % 15 != 0) return null to "Choose a start at :00, :15, :30 or :45."
    val localDateTime = LocalDateTime.of(date, time)
    val offsets = zone.rules.getValidOffsets(localDateTime)
    // Zero offsets means the local time is skipped and two means it repeats; neither maps to a
    // single instant.
    if (offsets.size != 1) {
        return null to "That time falls during a clock change. Choose another arrival."
    }
    val arrival = localDateTime.toInstant(offsets.single())
    // The arrival must be strictly after now; only hourly bookings must also satisfy
    // StartTimePolicy.isWithinAdvanceWindow.
    return if (arrival.isAfter(now) &&
        (period != "hour" || StartTimePolicy.isWithinAdvanceWindow(now, arrival))
    ) {
        arrival to null
    } else {
        null to "Choose a future start; hourly bookings start within 90 days."
    }
}

/**
 * Formats minutes, e.g. 45 gives "45 min", 120 gives "2h" and 135 gives "2h 15 min".
 */
private fun hourlyDurationLabel(minutes: Int): String {
    val hours = minutes / 60
    val rest = minutes % 60
    return when {
        hours == 0 -> "$rest min"
        rest == 0 -> "${hours}h"
        else -> "${hours}h $rest min"
    }
}

/**
 * Holds only the open state of the hour menu; the minute value lives with the caller and changes
 * through onValueChange.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HourlyDurationDialog(
    minutes: Int,
    onValueChange: (Int) -> Unit,
    onDismiss: () -> Unit,
    onApply: () -> Unit,
) {
    // Splits the draft, e.g. 135 minutes becomes 2 hours and 15 minutes.
    val hours = minutes / 60
    val rest = minutes % 60
    var hourMenu by remember { mutableStateOf(false) }
    BrandAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { BrandButton(onApply) { Text("Done") } },
        title = { Text("Enter duration") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small)) {
            Box {
                BrandOutlinedButton({ hourMenu = true }) { Text("${hours} ${if (hours == 1) "hour" else "hours"}") }
                DropdownMenu(hourMenu, { hourMenu = false }) {
                    // Offers 0 to 18 hours, keeping the current minutes and clamping to 15..1080,
                    // so 0 hours with 0 minutes becomes 15.
                    repeat(19) { option -> DropdownMenuItem({ Text("${option} ${if (option == 1) "hour" else "hours"}") }, { onValueChange((option * 60 + rest).coerceIn(15, 1080)); hourMenu = false }) }
                }
            }
            // A minute chip is disabled when its total falls outside 15..1080, such as 0h 0 min or
            // 18h 15 min.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight)) { listOf(0, 15, 30, 45).forEach { part -> BrandFilterChip(rest == part, { onValueChange(hours * 60 + part) }, label = { Text("$part min") }, enabled = hours * 60 + part in 15..1080) } }
            Text(hourlyDurationLabel(minutes), style = MaterialTheme.typography.bodyMedium)
        } },
        dismissButton = { BrandTextButton(onDismiss) { Text("Cancel") } },
    )
}

/**
 * A labelled value with an action button; FlowRow wraps the button onto its own line when the row
 * is too narrow.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ParkingTimeValue(
    label: String,
    value: String,
    action: String,
    onAction: () -> Unit,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        BrandDetail(label, value)
        BrandTextButton(onAction) {
            Text(action)
        }
    }
}
