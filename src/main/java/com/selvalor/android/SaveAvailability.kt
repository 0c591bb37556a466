/*
 * Replaces the selected spot's weekly availability with the given draft through the API. The draft
 * returned by the server then becomes the current availability. Success or failure is reported as
 * feedback anchored to the availability section, and the busy flag is cleared in finally.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.AvailabilityDraft
import com.selvalor.android.core.SelvaLorApi
import java.util.concurrent.CancellationException

internal suspend fun saveAvailability(
    api: SelvaLorApi,
    current: AvailabilityDraft,
    busy: MutableState<Boolean>,
    selectedSpotId: MutableState<String?>,
    availability: MutableState<AvailabilityDraft>,
    message: MutableState<UiFeedback?>,
    feedbackAnchorName: MutableState<String>
) {
    busy.value = true
    try {
        // If no spot is selected, this throws NullPointerException, which the generic handler
        // reports as a failed save.
        val spotId = selectedSpotId.value!!
        val saved = api.replaceHostSpotAvailability(spotId, current)
        // The server's returned draft is stored rather than `current`.
        availability.value = saved
        message.setFeedback(
            UiFeedback.success("Weekly availability saved. SelvaLor still reviews publication eligibility."),
            HostFeedbackAnchor.AVAILABILITY,
            feedbackAnchorName
        )
    } catch (cause: ApiRequestException) {
        message.setFeedback(
            UiFeedback.error(cause.problem.message),
            HostFeedbackAnchor.AVAILABILITY,
            feedbackAnchorName
        )
    } catch (cause: CancellationException) {
        // Rethrown so cancellation reaches the caller instead of appearing as an error.
        throw cause
    } catch (_: Exception) {
        message.setFeedback(
            UiFeedback.error("Could not save availability. Check the windows and try again."),
            HostFeedbackAnchor.AVAILABILITY,
            feedbackAnchorName
        )
    } finally {
        busy.value = false
    }
}
