/*
 * Builds the branded map marker as a Maps bitmap descriptor, or null if any step fails. The
 * composable caches one result per application context. createSelvaLorMapPin sizes the pin at 40
 * density-scaled pixels and passes real Android calls into buildMapPinOrNull. That function runs
 * initialize, decode, scale and convert strictly in that order, and recycles the decoded source
 * once it is no longer needed.
 */
package com.selvalor.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

@Composable
internal fun rememberSelvaLorMapPin(): BitmapDescriptor? {
    val context = LocalContext.current
    val appContext = context.applicationContext ?: context
    // Keying remember on the application context means recompositions, and activity contexts
    // sharing that application, reuse one descriptor.
    return remember(appContext) { createSelvaLorMapPin(appContext) }
}

internal fun createSelvaLorMapPin(context: Context): BitmapDescriptor? {
    val appContext = context.applicationContext ?: context
    // Density 2.75 gives 110 px; coerceAtLeast(1) stops a very small density from rounding down to
    // 0.
    val size = (appContext.resources.displayMetrics.density * 40f).toInt().coerceAtLeast(1)
    return buildMapPinOrNull(
        pixelSize = size,
        initializeMaps = { MapsInitializer.initialize(appContext) },
        decodePinBitmap = {
            BitmapFactory.decodeResource(appContext.resources, R.drawable.brand_p)
        },
        scaleBitmap = { source: Bitmap, px: Int -> Bitmap.createScaledBitmap(source, px, px, true) },
        toDescriptor = { bitmap: Bitmap -> BitmapDescriptorFactory.fromBitmap(bitmap) },
        recycleBitmap = { bitmap: Bitmap -> if (!bitmap.isRecycled) bitmap.recycle() }
    )
}

/**
 * The steps arrive as functions, so this sequence never touches Android types itself.
 */
internal fun <B, D> buildMapPinOrNull(
    pixelSize: Int,
    initializeMaps: () -> Int,
    decodePinBitmap: () -> B?,
    scaleBitmap: (B, Int) -> B?,
    toDescriptor: (B) -> D,
    recycleBitmap: (B) -> Unit = {}
): D? {
    if (pixelSize <= 0) return null

    val initStatus = try {
        initializeMaps()
    } catch (_: Exception) {
        return null
    }
    // Any status other than SUCCESS yields null before decoding starts, so no bitmap exists yet to
    // recycle.
    if (initStatus != ConnectionResult.SUCCESS) return null

    val source = try {
        decodePinBitmap()
    } catch (_: Exception) {
        return null
    } ?: return null

    val scaled = try {
        scaleBitmap(source, pixelSize)
    } catch (_: Exception) {
        recycleBitmap(source)
        return null
    } ?: run {
        recycleBitmap(source)
        return null
    }

    return try {
        toDescriptor(scaled)
    } catch (_: Exception) {
        // A conversion failure returns null, and the finally block still recycles the source; the
        // scaled bitmap is never recycled here.
        null
    } finally {
        // The decoded source is only an intermediate once a distinct scaled copy exists.
        if (scaled !== source) {
            recycleBitmap(source)
        }
    }
}
