/*
 * Shows the parking pass for one booking: it fetches the pass through the API, then shows a
 * loading skeleton, an error with a retry button, or the pass details. One effect, keyed on the
 * API, the booking id and an attempt counter, resets all screen state and fetches. Retry bumps the
 * counter to run that effect again. A second effect waits until the pass's end time and marks it
 * expired, which hides the animated confirmation check, renames the section and adds an expiry
 * notice. All state is keyed on bookingId, so a different booking starts fresh.
 */
package com.selvalor.android

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.ParkingPass
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

@Composable
fun ParkingPassScreen(api: SelvaLorApi, bookingId: String, onBack: () -> Unit) {
    var passState by remember(bookingId) { mutableStateOf<ParkingPass?>(null) }
    var loadingState by remember(bookingId) { mutableStateOf(true) }
    // This counter is read only as a key of the load effect, so changing its value is what
    // triggers a reload.
    var loadAttemptState by remember(bookingId) { mutableIntStateOf(0) }
    var expiredState by remember(bookingId) { mutableStateOf(false) }
    var feedbackState by remember(bookingId) { mutableStateOf<UiFeedback?>(null) }
    BackHandler(onBack = onBack)

    LaunchedEffect(api, bookingId, loadAttemptState) {
        // Clearing everything first makes a retry show the skeleton instead of the stale pass or
        // error, and it also starts the pass as unexpired.
        loadingState = true; passState = null; expiredState = false; feedbackState = null
        // Cancellation is rethrown so that a key change or leaving the screen stops the load
        // instead of showing an error. API failures show the server's problem message, and any
        // other exception shows a generic message. The finally block clears loading on every path.
        try { passState = api.parkingPass(bookingId) }
        catch (error: CancellationException) { throw error }
        catch (error: ApiRequestException) { feedbackState = UiFeedback.error(error.problem.message) }
        catch (error: Exception) { feedbackState = UiFeedback.error("Could not load the parking pass. Try again.") }
        finally { loadingState = false }
    }

    val pass = passState
    // The load sets the pass to null, so this key passes through null and the expiry timer
    // restarts after every successful load.
    LaunchedEffect(pass?.endsAt) {
        val endsAt = passState?.endsAt ?: return@LaunchedEffect
        // A past end time gives a negative gap, which is clamped to 0, so the pass is marked
        // expired at once. An end time 90 seconds away waits 90000 ms.
        delay(Duration.between(Instant.now(), endsAt).toMillis().coerceAtLeast(0)); expiredState = true
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(SelvaLorSpacing.screen),
            verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.medium), horizontalAlignment = Alignment.Start
        ) {
            BrandBackButton(onBack)
            Row(horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Parking pass",
                    Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.headlineLarge
                )
                // The check appears only for a loaded pass that has not expired; the tagline below
                // uses the same condition.
                if (!loadingState && pass != null && !expiredState) {
                    ConfirmedPassCheck(pass.id)
                }
            }
            if (!loadingState && pass != null && !expiredState) {
                Text(
                    "You're all set. Your spot's waiting.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            when {
                loadingState -> {
                    BrandSkeletonCards(count = 1)
                }
                // After loading ends, a null pass means the fetch failed, and feedbackState holds
                // the message to show.
                pass == null -> {
                    FeedbackMessage(feedbackState)
                    BrandOutlinedButton(
                        onClick = {
                            loadAttemptState += 1
                        }
                    ) { Text("Retry") }
                }
                else -> {
                    ListingPhoto(pass.photos.firstOrNull(), "Reserved parking space")
                    // An expired pass still shows its details; only the title and the notice
                    // change.
                    val sectionTitle = if (expiredState) "Reservation details" else "Reserved parking"
                    BrandSection(sectionTitle) {
                        // The formatter uses the pass's own zone, so times show in that zone
                        // rather than the device's, and the trailing z prints the zone name.
                        val format = DateTimeFormatter.ofPattern("EEE, MMM d, yyyy · h:mm a z")
                            .withZone(pass.zone)
                        Text(pass.address, style = MaterialTheme.typography.titleLarge)
                        HorizontalDivider()
                        DriverLabeledValue("Arrival", format.format(pass.startsAt))
                        DriverLabeledValue("Departure", format.format(pass.endsAt))
                        BrandReadingPanel {
                            DriverLabeledValue(
                                "Booking reference",
                                pass.id,
                                MaterialTheme.typography.bodyMedium.copy(fontFamily = SelvaLorMono)
                            )
                        }
                    }
                    if (expiredState) FeedbackMessage("This parking pass has expired.", FeedbackKind.Info)
                }
            }
        }
    }
}

@Composable
private fun ConfirmedPassCheck(bookingId: String) {
    // Keying on the id restarts the animation from 0 when a different booking is shown.
    val appearance = remember(bookingId) { Animatable(0f) }
    val colors = MaterialTheme.colorScheme

    // Runs once per id and brings appearance from 0 to 1 over 380 ms.
    LaunchedEffect(bookingId) {
        appearance.animateTo(1f, animationSpec = tween(380, easing = FastOutSlowInEasing))
    }

    Canvas(
        Modifier
            .size(36.dp)
            .semantics { contentDescription = "Confirmed reservation" }
            .graphicsLayer {
                alpha = appearance.value
                // The scale grows from 0.7 to 1.0 along with the fade; for example, an appearance
                // of 0.5 gives a scale of 0.85.
                scaleX = appearance.value * 0.3f + 0.7f
                scaleY = scaleX
            }
    ) {
        drawCircle(color = colors.primary)
        // Check mark drawn as two strokes meeting at the lower corner
        val start = Offset(size.width * 0.27f, size.height * 0.51f)
        // The points are fractions of the canvas size, so the check scales with the 36 dp box.
        val corner = Offset(size.width * 0.44f, size.height * 0.67f)
        val end = Offset(size.width * 0.73f, size.height * 0.36f)
        // Round caps let the two strokes meet smoothly at the corner.
        drawLine(colors.onPrimary, start, corner, strokeWidth = 2.5.dp.toPx(), cap = StrokeCap.Round)
        drawLine(colors.onPrimary, corner, end, strokeWidth = 2.5.dp.toPx(), cap = StrokeCap.Round)
    }
}
