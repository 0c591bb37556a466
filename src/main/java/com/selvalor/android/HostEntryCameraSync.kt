/*
 * Moves the map camera to the point at zoom 17, but only when a newer camera revision is pending
 * than the last one applied.
 */
package com.selvalor.android

import androidx.compose.runtime.MutableIntState
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

internal fun hostEntryCameraSync(
    camera: CameraPositionState,
    latLng: LatLng,
    cameraRevision: MutableIntState,
    appliedCameraRevision: MutableIntState,
) {
    if (cameraRevision.intValue <= appliedCameraRevision.intValue) return
    camera.position = CameraPosition.fromLatLngZoom(latLng, 17f)
    // Recording the applied revision makes later calls do nothing until cameraRevision rises
    // again; for example, 4 requested against 3 applied moves the camera once.
    appliedCameraRevision.intValue = cameraRevision.intValue
}
