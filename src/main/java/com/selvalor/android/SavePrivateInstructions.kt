/*
 * Saves the private access instructions for one host spot through the API, then reloads the host's
 * spot list. Each outcome is reported as feedback anchored to the private-instructions section.
 * The busy flag stays set for the whole operation. The instructions field is overwritten twice:
 * first from the spot returned by the save, then from the matching spot in the reloaded list when
 * it is found.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.HostPrivateInstructionsInput
import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.privateInstructionsFromOwnerSpot
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun savePrivateInstructions(
    api: SelvaLorApi,
    editorSpotId: String,
    busy: MutableState<Boolean>,
    privateInstructions: MutableState<String>,
    message: MutableState<UiFeedback?>,
    feedbackAnchorName: MutableState<String>,
    spots: MutableState<List<JSONObject>>
) {
    busy.value = true
    try {
        val updatedSpot = api.updateHostSpotPrivateInstructions(
            editorSpotId,
            HostPrivateInstructionsInput(privateInstructions.value)
        )
        // Replaces the typed text with what the server returned, so the field shows the stored
        // value.
        privateInstructions.value = privateInstructionsFromOwnerSpot(updatedSpot)
        message.setFeedback(
            UiFeedback.success("Private access instructions saved."),
            HostFeedbackAnchor.PRIVATE_INSTRUCTIONS,
            feedbackAnchorName
        )
        // The reload has its own try, so a failure there only downgrades the success message to a
        // warning, because the save itself already succeeded.
        try {
            spots.value = api.hostSpots()
            // If the edited spot is missing from the reloaded list, the value taken from the save
            // response stays in place.
            spots.value.firstOrNull { it.optString("id") == editorSpotId }?.let { savedSpot ->
                privateInstructions.value = privateInstructionsFromOwnerSpot(savedSpot)
            }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so it is not reported as a failed reload.
            throw cause
        } catch (_: Exception) {
            message.setFeedback(
                UiFeedback.warning("Private access instructions saved, but the spot list could not be refreshed."),
                HostFeedbackAnchor.PRIVATE_INSTRUCTIONS,
                feedbackAnchorName
            )
        }
    } catch (cause: ApiRequestException) {
        message.setFeedback(
            UiFeedback.error(cause.problem.message),
            HostFeedbackAnchor.PRIVATE_INSTRUCTIONS,
            feedbackAnchorName
        )
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: IllegalArgumentException) {
        message.setFeedback(
            UiFeedback.error("Enter private access instructions before saving."),
            HostFeedbackAnchor.PRIVATE_INSTRUCTIONS,
            feedbackAnchorName
        )
    } catch (_: Exception) {
        message.setFeedback(
            UiFeedback.error("Could not save private access instructions. Try again."),
            HostFeedbackAnchor.PRIVATE_INSTRUCTIONS,
            feedbackAnchorName
        )
    } finally {
        // Runs on every exit, including cancellation, so the busy flag never stays set.
        busy.value = false
    }
}
