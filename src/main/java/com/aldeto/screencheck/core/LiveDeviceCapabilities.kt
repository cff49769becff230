/*
 * Derives a processing mode from the hardware flags, then derives the Smart Background source from
 * that mode, so both follow one priority order.
 */
package com.aldeto.screencheck.core

/**
 * Device hardware facts, as plain data, from which the live processing mode is derived.
 */
data class LiveDeviceCapabilities(
    val supportsWorldTracking: Boolean,
    val supportsDepth: Boolean,
    val hasHardwareDepthSensor: Boolean,
    val supportsPersonSegmentation: Boolean,
    val performanceTier: DevicePerformanceTier = DevicePerformanceTier.STANDARD,
    val hasCamera: Boolean = true,
) {
    val preferredMode: LiveProcessingMode
        get() = when {
            // Branch order sets the priority: depth with world tracking wins over person
            // segmentation, which wins over a plain camera.
            supportsWorldTracking && supportsDepth -> LiveProcessingMode.DEPTH_FUSION
            hasCamera && supportsPersonSegmentation -> LiveProcessingMode.NEURAL_MATTE
            hasCamera -> LiveProcessingMode.CAMERA_ONLY
            else -> LiveProcessingMode.UNAVAILABLE
        }

    val smartBackgroundSource: SmartBackgroundSource
        get() = when (preferredMode) {
            LiveProcessingMode.DEPTH_FUSION -> SmartBackgroundSource.DEPTH_AND_PERSON
            LiveProcessingMode.NEURAL_MATTE -> SmartBackgroundSource.SEGMENTED_PERSON
            // A camera with neither depth nor segmentation gives no Smart Background source, the
            // same as having no camera.
            LiveProcessingMode.CAMERA_ONLY -> SmartBackgroundSource.UNAVAILABLE
            LiveProcessingMode.UNAVAILABLE -> SmartBackgroundSource.UNAVAILABLE
        }
}
