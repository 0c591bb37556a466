/*
 * Uploads the selected photo list for a spot, sets a busy flag for the duration of the call and
 * reports the outcome through a feedback state.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableState
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi
import java.util.concurrent.CancellationException

internal suspend fun saveListingPhotos(
    api: SelvaLorApi,
    spotId: String,
    onSaved: () -> Unit,
    busy: MutableState<Boolean>,
    photos: MutableState<List<String>>,
    message: MutableState<UiFeedback?>,
) {
    busy.value = true
    try {
        api.replaceListingPhotos(spotId, photos.value)
        message.value = UiFeedback.success("Listing photo saved. Admin review is required before publication.")
        // Runs only after replaceListingPhotos returns without throwing.
        onSaved()
    } catch (exc: ApiRequestException) {
        message.value = UiFeedback.error(exc.problem.message)
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as an unconfirmed save.
        throw cancelled
    } catch (exc: Exception) {
        // The request may or may not have reached the server
        message.value = UiFeedback.warning("Photo replacement is not confirmed. Retry the same selected photo.")
    } finally {
        // Cleared on every path, including cancellation.
        busy.value = false
    }
}
