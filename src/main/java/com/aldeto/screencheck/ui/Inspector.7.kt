package com.aldeto.screencheck.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.aldeto.screencheck.core.AnamorphicDeSqueeze
import com.aldeto.screencheck.core.FramingGuidePreset
import com.aldeto.screencheck.core.LivePreviewInspection
import com.aldeto.screencheck.core.LivePrevisSettings
import com.aldeto.screencheck.core.WaveformMode
import kotlin.math.roundToInt

// View options tab: inspection mode, exposure/focus assists, framing guides and de-squeeze.
// Every change is written back through update as a copy of the current settings.
@Composable
private fun ViewTab(
    s: LivePrevisSettings,
    accent: Color,
    update: ((LivePrevisSettings) -> LivePrevisSettings) -> Unit,
) {
    SectionTitle("Inspect")
    // Each callback passes a transform rather than a finished object, so only its one field
    // changes on the settings that update applies it to.
    Segmented(
        LivePreviewInspection.entries,
        s.inspection,
        { it.title },
        accent,
        Modifier.fillMaxWidth(),
    ) { v -> update { it.copy(inspection = v) } }

    SectionTitle("Exposure & focus assists")
    ToggleRow(
        "Zebras",
        s.zebras,
        accent,
        subtitle = "Stripes over anything at or above the level, measured on the camera.",
    ) { v -> update { it.copy(zebras = v) } }
    if (s.zebras) {
        // The label turns the 0.7–1.0 fraction into a percent: 0.85 shows "85 IRE" and 0.7 shows
        // "70 IRE". Hiding the slider leaves zebraLevel as it is, so turning zebras back on
        // restores the last level.
        SliderRow(
            "Zebra level",
            s.zebraLevel,
            0.7..1.0,
            accent,
            "${(s.zebraLevel * 100.0).roundToInt()} IRE",
        ) { v -> update { it.copy(zebraLevel = v) } }
    }
    ToggleRow(
        "Focus peaking",
        s.focusPeaking,
        accent,
        subtitle = "Red edges where the image is sharpest.",
    ) { v -> update { it.copy(focusPeaking = v) } }
    ToggleRow("Waveform", s.showWaveform, accent) { v -> update { it.copy(showWaveform = v) } }
    if (s.showWaveform) {
        // waveformMode keeps its value while the waveform is off.
        Segmented(
            WaveformMode.entries,
            s.waveformMode,
            { it.title },
            accent,
            Modifier.fillMaxWidth(),
        ) { v -> update { it.copy(waveformMode = v) } }
    }

    SectionTitle("Framing")
    Segmented(
        FramingGuidePreset.entries,
        s.framingGuide,
        { it.title },
        accent,
        Modifier.fillMaxWidth(),
    ) { v -> update { it.copy(framingGuide = v) } }
    // The mask slider only applies to guides that define an aspect ratio.
    if (s.framingGuide.aspectRatio != null) {
        // A guide without an aspect ratio hides this slider but keeps framingMaskOpacity.
        SliderRow("Mask", s.framingMaskOpacity, 0.0..1.0, accent) { v ->
            update { it.copy(framingMaskOpacity = v) }
        }
    }
    ToggleRow("Thirds", s.showThirdsGrid, accent) { v -> update { it.copy(showThirdsGrid = v) } }
    ToggleRow("Centre", s.showCenterMarker, accent) { v -> update { it.copy(showCenterMarker = v) } }

    SectionTitle("Anamorphic de-squeeze")
    // substringBefore returns the whole title when it has no space, so one-word titles show in
    // full.
    Segmented(
        AnamorphicDeSqueeze.entries,
        s.anamorphicDeSqueeze,
        // Only the first word of the title fits in a segment.
        { it.title.substringBefore(' ') },
        accent,
        Modifier.fillMaxWidth(),
    ) { v -> update { it.copy(anamorphicDeSqueeze = v) } }
}
