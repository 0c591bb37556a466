/*
 * Turns the map's callback-based snapshot into a suspending call, so a coroutine can wait for one
 * frame.
 */
package com.selvalor.android

import android.graphics.Bitmap
import com.google.android.gms.maps.GoogleMap
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

// Awaits the current map frame; yields null if the map refuses to snapshot.
internal suspend fun takeMapSnapshot(nativeMap: GoogleMap): Bitmap? = suspendCancellableCoroutine { cont ->
    try {
        // The isActive check stops a late callback from resuming a coroutine that was already
        // cancelled, for example by a caller's timeout.
        nativeMap.snapshot { bitmap -> if (cont.isActive) cont.resume(bitmap) }
    } catch (e: IllegalStateException) {
        if (cont.isActive) cont.resume(null)
    }
}
