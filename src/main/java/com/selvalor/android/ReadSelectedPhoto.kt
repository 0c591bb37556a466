/*
 * Validates a picked image, decodes a preview and copies its bytes to a new cache file, returning
 * the file path, MIME type and preview. The preview decoder also rejects images over 16 million
 * pixels.
 */
package com.selvalor.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.math.max

internal suspend fun readSelectedPhoto(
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

/**
 * Decodes a preview whose longer side is at most 1024 px. Returns null for data that is not an
 * image or that has more than 16 million pixels.
 */
internal suspend fun decodeSampledPhotoPreview(bytes: ByteArray): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    decodeBitmapBytes(bytes, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    if (bounds.outWidth.toLong() * bounds.outHeight > 16_000_000L) return null
    var sample = 1
    while (max(bounds.outWidth, bounds.outHeight) / sample > 1_024) sample *= 2
    return decodeBitmapBytes(bytes, BitmapFactory.Options().apply { inSampleSize = sample })
}
