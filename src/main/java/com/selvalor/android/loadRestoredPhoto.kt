/*
 * Reads a stored photo on the IO dispatcher and decodes a preview.
 */
package com.selvalor.android

import android.graphics.Bitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadRestoredPhoto(path: String): Bitmap? = withContext(Dispatchers.IO) {
    val file = File(path)
    // Missing files and directories yield null without reading.
    if (!file.isFile) return@withContext null
    runCatching { decodeSampledPhotoPreview(file.readBytes()) }.getOrNull()
}
