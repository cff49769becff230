package com.aldeto.screencheck.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.aldeto.screencheck.core.ReadinessScore

@Composable
private fun RecordButton(recording: Boolean, onClick: () -> Unit) {
    // Padding precedes clickable, so taps land only inside the ring, in the inner 46dp, not the
    // outer 6dp.
    Box(
        Modifier
            .size(58.dp)
            .border(3.dp, Color.White, CircleShape)
            .padding(6.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The idle 44dp circle fits that 46dp area; recording shrinks it to a 22dp rounded square.
        Box(
            Modifier
                .size(if (recording) 22.dp else 44.dp)
                .background(
                    HudColors.record,
                    if (recording) RoundedCornerShape(5.dp) else CircleShape,
                ),
        )
    }
}

@Composable
fun ReadinessChip(score: Int?, onClick: () -> Unit) {
    val value = when (score) {
        null -> "Checking…"
        else -> "$score · ${ReadinessScore.verdict(score)}"
    }
    // Lower bounds are inclusive: 90 and up is ready, 70–89 warning (85 shows warning), and null
    // means no score yet.
    val color = when {
        score == null -> HudColors.inkDim
        score >= 90 -> HudColors.ready
        score >= 70 -> HudColors.warning
        else -> HudColors.critical
    }
    HudChip(value, color, onClick = onClick)
}
