/*
 * Shows a splash overlay on top of the given content. The content is composed at once underneath,
 * while a full-screen surface in the theme background color shows a centered logo. The logo
 * springs from 0.84 to full scale, then the overlay fades out.
 */
package com.selvalor.android

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun SelvaLorStartup(content: @Composable () -> Unit) {
    var showLogo by rememberSaveable { mutableStateOf(true) }
    // Only remembered, not saved, so after recreation it restarts at 0.84, but the effect then
    // skips the animation because the flag is already false.
    val logoScale = remember { Animatable(0.84f) }

    // Grow the logo once, then hide the overlay; saved state keeps it hidden after recreation
    LaunchedEffect(Unit) {
        if (showLogo) {
            // Suspends until the spring settles; if the effect is cancelled first, the flag is
            // never cleared and the overlay stays.
            logoScale.animateTo(
                targetValue = 1f,
                animationSpec = spring(dampingRatio = 0.82f, stiffness = 1500f)
            )
            showLogo = false
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Composed before the overlay so the overlay draws above it.
        content()

        AnimatedVisibility(
            visible = showLogo,
            exit = fadeOut()
        ) {
            Surface(
                color = MaterialTheme.colorScheme.background,
                modifier = Modifier.fillMaxSize()
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Image(
                        painter = painterResource(R.drawable.brand_p),
                        contentDescription = null,
                        modifier = Modifier
                            .size(96.dp)
                            .scale(logoScale.value)
                    )
                }
            }
        }
    }
}
