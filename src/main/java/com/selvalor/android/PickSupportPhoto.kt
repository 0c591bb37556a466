/*
 * Reads a picked image URI into memory ahead of a separate upload step. On the IO dispatcher it
 * checks the MIME type and copies the stream in 8 KiB chunks under a size cap. Back on the
 * caller's context, it stores the bytes and MIME type, issues a new photo key and clears any
 * earlier photo value. Any exception, including a failed check, ends in one error message.
 */
package com.selvalor.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickSupportPhoto(
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    photoBytes: MutableState<ByteArray?>,
    photoMime: MutableState<String?>,
    photoKey: MutableState<String>,
    photo: MutableState<String?>,
    message: MutableState<UiFeedback?>
) {
    busy.value = true
    try {
        val picked = withContext(Dispatchers.IO) {
            // A null type becomes empty and fails the check below.
            val mime = context.contentResolver.getType(uri).orEmpty()
            require(mime in setOf(
                "image/png",
                "image/jpeg"
            )
            )
            // A null stream throws at the non-null assertion and ends in the same error message.
            val bytes = context.contentResolver.openInputStream(uri)!!.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // At most 8 MiB.
                    require(out.size() + read <= 8 * 1024 * 1024)
                    out.write(buffer, 0, read)
                }
                out.toByteArray()
            }
            bytes to mime
        }
        photoBytes.value = picked.first
        photoMime.value = picked.second
        photoKey.value = UUID.randomUUID().toString()
        // Clearing the earlier value means the new bytes must be uploaded before the report is
        // sent.
        photo.value = null
        message.value = UiFeedback.info("Photo selected. Upload it before sending the report.")
    } catch (error: Exception) {
        message.value = UiFeedback.error("Choose a PNG or JPEG up to 8 MiB.")
    } finally {
        busy.value = false
    }
}
