/*
 * Defines preview quality presets; after the title, the constructor arguments are frame-rate
 * target, maximum preview dimension, mask refresh interval and temporal weight, in that order. A
 * device tier can lower the frame-rate target.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LivePreviewQuality(
    val title: String,
    val targetFramesPerSecond: Double,
    val maximumPreviewDimension: Double,
    val maskRefreshInterval: Double,
    val temporalWeight: Double
) {
    @SerialName("efficiency")
    EFFICIENCY("Efficiency", 24.0, 960.0, 0.33, 0.62),

    @SerialName("balanced")
    BALANCED("Balanced", 30.0, 1280.0, 0.20, 0.55),

    @SerialName("quality")
    QUALITY("Quality", 60.0, 1440.0, 0.12, 0.45);

    /**
     * Only EFFICIENCY skips guided upsampling.
     */
    val usesGuidedUpsample: Boolean
        get() = this != EFFICIENCY

    /** Sixty FPS is reserved for high-tier devices; others fall back to 30 FPS. */
    fun targetFramesPerSecond(tier: DevicePerformanceTier): Double =
        if (this == QUALITY && tier != DevicePerformanceTier.HIGH) 30.0
        else targetFramesPerSecond
}
