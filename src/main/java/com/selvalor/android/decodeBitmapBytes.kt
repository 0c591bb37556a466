/*
 * Decodes image bytes with caller options on the Default dispatcher, returning null for
 * undecodable data.
 */
package com.selvalor.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun decodeBitmapBytes(bytes: ByteArray, options: BitmapFactory.Options): Bitmap? =
    withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) }
