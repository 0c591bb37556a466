/*
 * Suspends the caller until the spring settles at 1 or the animation is interrupted.
 */
package com.selvalor.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

// Springs the entrance progress up to fully shown.
internal suspend fun playEntrance(entrance: Animatable<Float, AnimationVector1D>) {
    // A damping ratio of 0.75 lets the value briefly overshoot 1 before settling, and stiffness
    // 1500 keeps the motion quick.
    entrance.animateTo(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = 0.75f,
            stiffness = 1500f,
        ),
    )
}
