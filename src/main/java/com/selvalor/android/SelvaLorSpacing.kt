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
}
