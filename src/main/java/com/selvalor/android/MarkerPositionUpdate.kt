/*
 * Moves a map marker by assigning a new position to its MarkerState.
 */
package com.selvalor.android

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.MarkerState

internal fun updateMarkerPosition(markerState: MarkerState, position: LatLng) {
    markerState.position = position
}
