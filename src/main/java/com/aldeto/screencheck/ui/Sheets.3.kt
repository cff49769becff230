package com.aldeto.screencheck.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.MainActivity
import com.aldeto.screencheck.core.LivePreviewQuality

/** Slate, preview quality, takes and camera. */
@Composable
fun SetupSheet(activity: MainActivity, graph: AppGraph, onDismiss: () -> Unit) {
    val live by graph.session.live.collectAsState()
    val slate by graph.session.slate.collectAsState()
    val settings = live.settings
    // The accent colour follows the matte mode, so every control in the sheet matches the HUD.
    val accent = HudColors.accent(settings.matteMode)

    HudSheet(onDismiss = onDismiss) {
        SectionTitle("Slate")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each edit copies the current slate, so changing the scene keeps the take and vice
            // versa.
            OutlinedTextField(
                value = slate.scene,
                onValueChange = { graph.session.setSlate(slate.copy(scene = it)) },
                label = { Text("Scene") },
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            // Text that does not parse as an Int, such as an empty field, letters or a number too
            // large for Int, is dropped, so the take keeps its last value. Parsed values below 1
            // become 1; typing "0" or "-3" sets take 1.
            OutlinedTextField(
                value = slate.take.toString(),
                onValueChange = { text ->
                    text.toIntOrNull()?.let { graph.session.setSlate(slate.copy(take = it.coerceAtLeast(1))) }
                },
                label = { Text("Take") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.width(100.dp),
            )
        }

        SectionTitle("Preview quality")
        val preview = settings.previewQuality
        Segmented(
            items = LivePreviewQuality.entries,
            selected = preview,
            label = { it.title },
            accent = accent,
            modifier = Modifier.fillMaxWidth(),
        ) { graph.session.updateSettings { s -> s.copy(previewQuality = it) } }
        // The frame rate shown depends on the device's performance tier as well as the chosen
        // quality, and both figures are truncated to whole numbers for display.
        Text(
            text = "Bounds the working image to ${preview.maximumPreviewDimension.toInt()} px and " +
                "${preview.targetFramesPerSecond(graph.engine.capabilities.performanceTier).toInt()} " +
                "fps; it shrinks further while the phone is hot.",
            color = HudColors.inkFaint,
            fontSize = 11.sp,
        )

        SectionTitle("Takes")
        ToggleRow(
            title = "Record matte pass",
            checked = settings.recordMattePass,
            accent = accent,
            detail = "Writes Matte.mp4 next to the composite.",
        ) { graph.session.updateSettings { s -> s.copy(recordMattePass = it) } }
        ToggleRow(
            title = "Record scratch audio",
            checked = settings.recordScratchAudio,
            accent = accent,
            detail = "The microphone, synced to the picture, in Composite.mp4.",
        ) { enabled ->
            graph.session.updateSettings { it.copy(recordScratchAudio = enabled) }
            // Asked only when it is wanted.
            if (enabled) activity.requestMicrophone.launch(android.Manifest.permission.RECORD_AUDIO)
        }
        Text(
            text = "The volume buttons start and stop a take.",
            color = HudColors.inkFaint,
            fontSize = 11.sp,
        )

        SectionTitle("Camera")
        // The lock toggle reads the engine's own state rather than the saved settings, so it shows
        // whatever the engine actually applied.
        val engineState by graph.engine.state.collectAsState()
        ToggleRow(
            title = "Lock exposure & white balance",
            checked = engineState.exposureLocked,
            accent = accent,
            detail = "Available with the plain camera; ARCore keeps auto exposure.",
        ) { graph.engine.setExposureLocked(it) }
    }
}
