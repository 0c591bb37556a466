/*
 * Uploads the photo file waiting at a pending path and, once the server reports it ready, adds its
 * ID to the selected photo list with its thumbnail, then resets the pending state for the next
 * pick. The photo ID, key and pending path persist across calls, so a failed attempt can be
 * retried with the same values. Errors become user messages rather than exceptions, except
 * cancellation.
 */
package com.selvalor.android

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalor.android.core.ApiRequestException
import com.selvalor.android.core.SelvaLorApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun uploadSelectedPhoto(
    api: SelvaLorApi,
    busy: MutableState<Boolean>,
    activePendingPath: String,
    photoID: MutableState<String?>,
    mime: MutableState<String>,
    key: MutableState<String>,
    message: MutableState<UiFeedback?>,
    photos: MutableState<List<String>>,
    preview: MutableState<Bitmap?>,
    thumbnails: SnapshotStateMap<String, Bitmap>,
    pendingFilePath: MutableState<String?>
) {
    busy.value = true
    try {
        val bytes = withContext(Dispatchers.IO) { readPendingBytes(activePendingPath) }
        // A non-null ID means an earlier attempt was already confirmed, so the upload is skipped
        // and only the local bookkeeping runs again.
        if (photoID.value == null) {
            val photo = api.uploadListingPhoto(bytes, mime.value, key.value)
            if (photo.getString("status") == "ready") {
                photoID.value = photo.getString("id")
            } else {
                message.value = UiFeedback.warning("Upload is not confirmed. Retry the same photo.")
                // The pending file, ID and key are kept, so a retry sends the same bytes and key;
                // finally still clears busy.
                return
            }
        }
        // Guards against adding the same ID twice when a confirmed upload is retried.
        if (photoID.value!! !in photos.value) {
            photos.value = photos.value + photoID.value!!
            preview.value?.let { thumbnails[photoID.value!!] = it }
        }
        withContext(Dispatchers.IO) { clearPendingPath(activePendingPath) }
        pendingFilePath.value = null; mime.value = ""; preview.value = null
        photoID.value = null
        // A fresh key is made only after success, so every retry of one photo reuses its key.
        key.value = UUID.randomUUID().toString()
        message.value = UiFeedback.info("Photo added to your selection. Save listing photos to apply the reviewed order.")
    } catch (error: ApiRequestException) {
        message.value = UiFeedback.error(error.problem.message)
    } catch (cancelled: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as an upload failure.
        throw cancelled
    } catch (_: Exception) {
        message.value = UiFeedback.warning("Upload is not confirmed. Retry the same photo.")
    } finally {
        busy.value = false
    }
}

private fun readPendingBytes(path: String?): ByteArray =
    path?.let(::File)?.readBytes() ?: ByteArray(0)

private fun clearPendingPath(path: String?) {
    // Deletion failures are ignored.
    path?.let { runCatching { File(it).delete() } }
}
