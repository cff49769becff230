/*
 * Holds the live preview configuration as one immutable, serializable value covering matte keying,
 * background plate placement, framing and lens overlays, monitoring aids and recording toggles.
 * Every field has a default, so a bare constructor call gives a complete starting setup, and
 * changes are made by copying with altered fields.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.Serializable

/**
 * Because every constructor property has a default, kotlinx.serialization treats each one as
 * optional, so decoding input that lacks some keys fills them from these defaults rather than
 * failing.
 */
@Serializable
data class LivePrevisSettings(
    val matteMode: LiveMatteMode = LiveMatteMode.GREEN_SCREEN,
    val keyStrength: Double = 0.76,
    val edgeSoftness: Double = 0.12,
    val despill: Double = 0.82,
    val sampledKeyColor: SampledKeyColor? = null,
    val protectPeople: Boolean = true,
    val depthAssist: Boolean = true,
    val includeNearbyProps: Boolean = true,
    val screenDistance: Double = 4.0,
    val previewQuality: LivePreviewQuality = LivePreviewQuality.BALANCED,
    val inspection: LivePreviewInspection = LivePreviewInspection.COMPOSITE,
    val backgroundTracking: BackgroundTrackingMode = BackgroundTrackingMode.FIXED,
    val backgroundScale: Double = 1.0,
    val backgroundOffsetX: Double = 0.0,
    val backgroundOffsetY: Double = 0.0,
    val backgroundRotation: Double = 0.0,
    val backgroundBlur: Double = 0.0,
    val backgroundBrightness: Double = 0.0,
    val backgroundSaturation: Double = 1.0,
    val extendScreenWithDepth: Boolean = false,
    val objectAssist: Boolean = true,
    val lightWrap: Double = 0.20,
    val colorMatch: Double = 0.0,
    val plateDistance: Double = 12.0,
    val adaptiveScreen: Boolean = true,
    val keyCheck: Boolean = true,
    val framingGuide: FramingGuidePreset = FramingGuidePreset.OFF,
    val framingMaskOpacity: Double = 0.65,
    val showThirdsGrid: Boolean = false,
    val showCenterMarker: Boolean = false,
    val anamorphicDeSqueeze: AnamorphicDeSqueeze = AnamorphicDeSqueeze.OFF,
    val lens: CinemaLensSettings = CinemaLensSettings(),
    val zebras: Boolean = false,
    val zebraLevel: Double = 0.95,
    val focusPeaking: Boolean = false,
    val showWaveform: Boolean = false,
    val waveformMode: WaveformMode = WaveformMode.KEY_CHANNEL,
    val plateGrain: Double = 0.0,
    val shadowRemoval: Double = 0.5,
    val useCleanPlate: Boolean = true,
    val recordMattePass: Boolean = false,
    val lightMatchCheck: Boolean = true,
    val recordScratchAudio: Boolean = false,
) {
    // A getter with no backing field, so it is left out of serialized output and always follows
    // matteMode; sampledKeyColor is kept separately.
    val keyColor: LiveKeyColor get() = matteMode.keyColor
}
