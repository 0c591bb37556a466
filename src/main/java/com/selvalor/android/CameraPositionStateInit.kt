/*
 * Supplies a camera-state factory wherever a no-argument function returning CameraPositionState is
 * expected.
 */
package com.selvalor.android

import com.google.maps.android.compose.CameraPositionState

// Creates a default camera state and applies the caller's initializer to it.
class CameraPositionStateInit(
    private val configure: CameraPositionState.() -> Unit,
) : () -> CameraPositionState {
    /**
     * Each call builds a new state and configures it.
     */
    override fun invoke(): CameraPositionState = CameraPositionState().apply(configure)
}
