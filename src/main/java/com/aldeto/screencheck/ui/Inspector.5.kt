package com.aldeto.screencheck.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.core.BackgroundTrackingMode
import com.aldeto.screencheck.core.LivePrevisSettings
import com.aldeto.screencheck.core.SC
import kotlin.math.roundToInt

@Composable
private fun PlateTab(
    graph: AppGraph, s: LivePrevisSettings, accent: Color,
    onPickPhoto: () -> Unit, onPickVideo: () -> Unit, onScenes: () -> Unit,
    update: ((LivePrevisSettings) -> LivePrevisSettings) -> Unit,
) {
    // collectAsState recomposes this tab whenever the shot list or the engine state emits.
    val shotList by graph.session.shotList.collectAsState()
    val engineState by graph.engine.state.collectAsState()

    TextButton(onClick = onScenes) {
        Icon(Icons.Default.Add, null, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(5.dp))
        Text("Scenes · ${shotList.shots.size}", fontSize = 12.sp)
    }
    SectionTitle("Background plate", shotList.current.plate.title.uppercase())
    // The description line is left out entirely when the engine has none.
    engineState.plateDescription?.let {
        Text(it, color = HudColors.inkDim, fontSize = 12.sp)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(onClick = onPickPhoto) { Text("Image") }
        OutlinedButton(onClick = onPickVideo) { Text("Video") }
    }
    // Without world tracking only the modes that need no tracked anchor are offered
    val movements = if (graph.engine.capabilities.supportsWorldTracking) {
        BackgroundTrackingMode.entries
    } else {
        listOf(BackgroundTrackingMode.FIXED, BackgroundTrackingMode.PANORAMA)
    }
    // Each control passes update a function that copies the current settings with one field
    // changed, so the other fields are not overwritten.
    Segmented(
        options = movements, selected = s.backgroundTracking,
        label = { it.title }, accent = accent,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
    ) { v -> update { it.copy(backgroundTracking = v) } }
    // Plate distance and recentering are offered only when the mode is not FIXED; a FIXED plate
    // gets neither control.
    if (s.backgroundTracking != BackgroundTrackingMode.FIXED) {
        SliderRow(
            "Plate distance", s.plateDistance, 2.0..60.0, accent,
            "${s.plateDistance.roundToInt()} m",
        ) { v -> update { it.copy(plateDistance = v) } }
        TextButton(onClick = { graph.engine.recenterBackground() }) {
            Icon(Icons.Default.Add, null, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(5.dp))
            Text("Recenter plate", fontSize = 12.sp)
        }
    }
    // Scale is shown as a percent, so the 0.85..1.7 range reads as 85%..170%.
    SliderRow("Scale", s.backgroundScale, 0.85..1.7, accent, "${(s.backgroundScale * 100).roundToInt()}%") { v -> update { it.copy(backgroundScale = v) } }
    // The offsets span -1..1 and are shown times 100 with zero decimals, so 0.5 reads as 50%.
    SliderRow("Horizontal", s.backgroundOffsetX, -1.0..1.0, accent, "${SC.fmtSigned(s.backgroundOffsetX * 100, 0)}%") { v -> update { it.copy(backgroundOffsetX = v) } }
    SliderRow("Vertical", s.backgroundOffsetY, -1.0..1.0, accent, "${SC.fmtSigned(s.backgroundOffsetY * 100, 0)}%") { v -> update { it.copy(backgroundOffsetY = v) } }
    SliderRow("Rotation", s.backgroundRotation, -15.0..15.0, accent, "${s.backgroundRotation.roundToInt()}°") { v -> update { it.copy(backgroundRotation = v) } }

    SectionTitle("Plate look")
    SliderRow("Blur", s.backgroundBlur, 0.0..20.0, accent, s.backgroundBlur.roundToInt().toString()) { v -> update { it.copy(backgroundBlur = v) } }
    // Brightness is shown at twice its percent scale, so the -0.5..0.5 range reads as
    // -100%..+100%, and 0.25 shows as +50%.
    SliderRow("Brightness", s.backgroundBrightness, -0.5..0.5, accent, "${SC.fmtSigned(s.backgroundBrightness * 200, 0)}%") { v -> update { it.copy(backgroundBrightness = v) } }
    SliderRow("Saturation", s.backgroundSaturation, 0.0..2.0, accent, "${(s.backgroundSaturation * 100).roundToInt()}%") { v -> update { it.copy(backgroundSaturation = v) } }
    TextButton(onClick = {
        update {
            // Resets only the look and framing to neutral values: scale and saturation 1.0 (100%),
            // everything else 0. Tracking mode and plate distance are left unchanged.
            it.copy(
                backgroundScale = 1.0, backgroundOffsetX = 0.0, backgroundOffsetY = 0.0,
                backgroundRotation = 0.0, backgroundBlur = 0.0, backgroundBrightness = 0.0,
                backgroundSaturation = 1.0,
            )
        }
    }) {
        Icon(Icons.Default.Refresh, null, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(5.dp))
        Text("Reset plate adjustments", fontSize = 12.sp)
    }
}
