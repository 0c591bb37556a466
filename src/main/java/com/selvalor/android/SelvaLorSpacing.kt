/*
 * Fixed dp spacing steps, from tight to section, used for padding and gaps.
 */
package com.selvalor.android

import androidx.compose.ui.unit.dp

object SelvaLorSpacing {
    val tight = 4.dp
    val small = 8.dp
    val stack = 12.dp
    val medium = 16.dp
    val screen = 20.dp
    val large = 24.dp
    val section = 32.dp

    // Other names under which screens read the same steps.
    val micro = tight
    val tiny = tight
    val sm = small
    val compact = small
    @get:JvmName("getStackStep")
    val Stack = stack
    val md = medium
    @get:JvmName("getMediumStep")
    val Medium = medium
    @get:JvmName("getScreenStep")
    val Screen = screen
}

/** Padding between a screen's edge and its content. */
internal val ScreenPadding = SelvaLorSpacing.screen
