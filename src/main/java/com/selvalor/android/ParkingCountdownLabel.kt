/*
 * The two centred lines of a parking countdown: the remaining time above its caption.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun ParkingCountdownLabel(
    countdownText: String,
    labelText: String,
    countdownStyle: TextStyle,
    labelStyle: TextStyle,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The countdown is held to one line, so text that does not fit is clipped, not wrapped,
        // and the time keeps its height.
        Text(countdownText, style = countdownStyle, textAlign = TextAlign.Center, maxLines = 1)
        // The caption has no line limit, so a long caption wraps onto more lines, each centred by
        // textAlign.
        Text(labelText, style = labelStyle, textAlign = TextAlign.Center)
    }
}
