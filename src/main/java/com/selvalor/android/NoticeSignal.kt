/*
 * The state a notice's text tells of a reservation (ReservationSignal), the mark a notice row shows
 * for it (NoticeSignal), and NoticeSignalMark, which draws that mark as a tinted dot and label.
 */
package com.selvalor.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

enum class ReservationSignal { Confirmed, Rejected, Pending }

enum class NoticeSignal(val label: String) {
    Confirmed("Confirmed"),
    Rejected("Rejected"),
    Pending("Pending")
}

@Composable
fun NoticeSignalMark(signal: NoticeSignal, tint: Color) {
    Row(horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.tight), verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.size(8.dp)) { drawCircle(tint) }
        Text(signal.label, style = MaterialTheme.typography.labelMedium, color = tint)
    }
}
