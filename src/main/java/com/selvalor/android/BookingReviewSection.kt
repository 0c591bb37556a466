/*
 * Loads the user's existing star rating for one booking, lets them pick 1 to 5 and save it, and
 * shows loading, saving and retry states. A LaunchedEffect keyed on bookingId and revision does
 * the load, while the button launches the save in the composition's coroutine scope. Both paths
 * write the same busy, saved, selection and feedback state, and that state decides which parts
 * render. A "not_found" problem from either call hides the whole section, other failures show a
 * message, and only a failed load offers a retry that bumps revision.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
internal fun BookingReviewSection(api: SelvaLorApi, bookingId: String) {
    val scope = rememberCoroutineScope()
    // Incrementing this only restarts the load effect below; its value is never read otherwise.
    var revision by remember(bookingId) { mutableIntStateOf(0) }
    var ready by remember(bookingId) { mutableStateOf(false) }
    var unavailable by remember(bookingId) { mutableStateOf(false) }
    // Starts true so the skeleton shows on the first frame, before the effect has run.
    var busy by remember(bookingId) { mutableStateOf(true) }
    // Last rating the server returned, with null meaning none yet; it is compared with selection
    // to enable the button and to choose its label.
    var saved by remember(bookingId) { mutableStateOf<Int?>(null) }
    var selection by remember(bookingId) { mutableStateOf<Int?>(null) }
    var feedback by remember(bookingId) { mutableStateOf<UiFeedback?>(null) }

    // Reruns when bookingId changes or when Try again bumps revision, cancelling any load still in
    // flight.
    LaunchedEffect(bookingId, revision) {
        busy = true
        ready = false
        feedback = null
        try {
            saved = api.bookingReview(bookingId)
            selection = saved
            ready = true
        } catch (error: CancellationException) {
            // Rethrown so cancellation from a key change or from leaving composition is not caught
            // by the generic handler below and reported as a load error.
            throw error
        } catch (error: ApiRequestException) {
            if (error.problem.code == "not_found") {
                unavailable = true
            } else {
                feedback = UiFeedback.error(error.problem.message)
            }
        } catch (_: Exception) {
            feedback = UiFeedback.error("Could not load your rating. Try again.")
        } finally {
            busy = false
        }
    }

    // Hide the section entirely when the booking can no longer be rated.
    if (unavailable) return

    BrandSection(title = "Rate this space") {
        // The skeleton shows only during a load that has not succeeded; during a save ready stays
        // true, so the chips stay visible but disabled.
        if (!ready && busy) BrandSkeletonCards(count = 1)
        if (ready) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
                verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight),
            ) {
                repeat(5) { index ->
                    val rating = index + 1
                    BrandFilterChip(
                        selected = selection == rating,
                        enabled = !busy,
                        onClick = {
                            selection = rating
                            feedback = null
                        },
                        label = { Text(rating.toString()) },
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .widthIn(min = 48.dp)
                            .semantics {
                                // Gives "1 star" for 1 and, for example, "3 stars" for 3.
                                contentDescription = "$rating star${if (rating == 1) "" else "s"}"
                            },
                    )
                }
            }

            // Enabled only when idle and the choice differs from the saved value: with saved at 3,
            // picking 3 leaves it disabled and picking 4 enables it.
            BrandButton(
                onClick = {
                    val nextRating = selection ?: return@BrandButton
                    scope.launch {
                        // The same busy flag disables the chips and this button, so a second save
                        // cannot start while one is running.
                        busy = true
                        feedback = null
                        try {
                            // Selection is set from the value the server returns rather than from
                            // nextRating, so the chips show what was stored.
                            saved = api.saveBookingReview(bookingId, nextRating)
                            selection = saved
                            feedback = UiFeedback.success("Your rating was saved.")
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: ApiRequestException) {
                            if (error.problem.code == "not_found") {
                                unavailable = true
                            } else {
                                feedback = UiFeedback.error(error.problem.message)
                            }
                        } catch (_: Exception) {
                            feedback = UiFeedback.error("Could not save your rating. Try again.")
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy && selection != null && selection != saved,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The label switches to "Update rating" once any rating has been saved or loaded.
                Text(if (saved == null) "Submit rating" else "Update rating")
            }
        }
        FeedbackMessage(message = feedback)
        // Shown only after a load failed for a reason other than not_found, when ready is false
        // and busy has cleared; a failed save leaves ready true, so it shows feedback only.
        if (!ready && !busy) {
            BrandTextButton(
                onClick = { revision += 1 },
            ) {
                Text("Try again")
            }
        }
    }
}
