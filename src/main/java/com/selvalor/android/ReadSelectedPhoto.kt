/*
 * Validates a picked image, decodes a preview and copies its bytes to a new cache file, returning
 * the file path, MIME type and preview.
 */
package com.selvalor.android

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

private suspend fun readSelectedPhoto(
    context: Context,
    uri: Uri,
    previousPath: String?
): Triple<String, String, Bitmap> {
    val type = context.contentResolver.getType(uri).orEmpty()
    // Any other type, including a missing one, throws IllegalArgumentException.
    require(type in setOf("image/png", "image/jpeg"))
    val maximumBytes = 8 * 1024 * 1024
    val bytes = context.contentResolver.openInputStream(uri)!!.use { stream ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var count: Int
        while (stream.read(buffer).also { count = it } >= 0) {
            // Checked before each write, so reading stops once the total would pass 8 MiB
            // (8,388,608 bytes).
            require(output.size() + count <= maximumBytes)
            output.write(buffer, 0, count)
        }
        output.toByteArray()
    }
    val preview = requireNotNull(decodeSampledPhotoPreview(bytes))
    val file = File(context.cacheDir, "pending_listing_photo_${UUID.randomUUID()}.bin")
    file.writeBytes(bytes)
    // The previous file is removed only after the new one is written.
    previousPath?.let { runCatching { File(it).delete() } }
    return Triple(file.absolutePath, type, preview)
}
