/*
 * Loads a photo the user picked and publishes its file path, MIME type and preview bitmap into
 * Compose state, keeping `busy` true while the work runs. On success it also issues a new random
 * key and clears `photoID`. On any failure other than cancellation, only an error message is set
 * and the earlier selection stays as it was.
 */
package com.selvalor.android

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickPhoto(
    busy: MutableState<Boolean>,
    pendingFilePath: MutableState<String?>,
    context: Context,
    uri: Uri,
    mime: MutableState<String>,
    preview: MutableState<Bitmap?>,
    key: MutableState<String>,
    photoID: MutableState<String?>,
    message: MutableState<UiFeedback?>,
) {
    busy.value = true
    try {
        val previousPath = pendingFilePath.value
        // `readSelectedPhoto` runs on the IO dispatcher and receives the previous pending path before it
        // is overwritten.
        val selected = withContext(Dispatchers.IO) {
            readSelectedPhoto(context, uri, previousPath)
        }
        pendingFilePath.value = selected.first
        mime.value = selected.second
        preview.value = selected.third
        // Each successful pick gets a fresh key, and `photoID` is cleared so no earlier ID stays
        // attached to the new photo.
        key.value = UUID.randomUUID().toString()
        photoID.value = null
        message.value = UiFeedback.info("Review the selected photo, then add it to the photo set.")
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so the coroutine stops properly instead of showing the
        // invalid-photo error.
        throw cancellation
    } catch (_: Exception) {
        message.value = UiFeedback.error("Choose a valid PNG or JPEG up to 8 MiB and 16 million pixels.")
    } finally {
        // In `finally`, `busy` is reset after success, failure or cancellation alike.
        busy.value = false
    }
}
