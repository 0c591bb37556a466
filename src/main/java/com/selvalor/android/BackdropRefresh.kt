/*
 * Reads the backdrop callback from State at each use, so whichever lambda is current after the
 * delay and capture receives the crop.
 */
package com.selvalor.android

import android.graphics.Bitmap
import android.view.View
import androidx.compose.runtime.State
import com.google.android.gms.maps.GoogleMap
import com.google.maps.android.compose.CameraPositionState
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

// Runs one live-backdrop refresh pass: clears the painted backdrop, stops
// if the camera is still moving, waits briefly, then snapshots the map and
// hands back the bottom strip of the bitmap, `coveredPixels` high, as the
// new backdrop. Bails out silently (leaving the backdrop cleared) if the
// view is hidden or unfocused by the time of capturing.
internal suspend fun refreshBackdrop(
    nativeMap: GoogleMap,
    camera: CameraPositionState,
    foregroundView: View,
    updateBackdrop: State<((Bitmap?) -> Unit)?>,
    coveredPixels: Int,
) {
    updateBackdrop.value?.invoke(null)
    if (camera.isMoving) return
    delay(220L)
    if (!foregroundView.isShown || !foregroundView.hasWindowFocus()) return
    // A snapshot that doesn't arrive within 1500 ms becomes null, so the pass ends with the
    // backdrop cleared instead of waiting.
    val full = withTimeoutOrNull(1500L) { takeMapSnapshot(nativeMap) }
    val cropped = full?.let {
        // With coveredPixels 400 on a 300-high bitmap, the crop starts at row 0 and spans all 300
        // rows.
        val cropHeight = coveredPixels.coerceAtMost(it.height)
        Bitmap.createBitmap(it, 0, it.height - cropHeight, it.width, cropHeight)
    }
    updateBackdrop.value?.invoke(cropped)
}
