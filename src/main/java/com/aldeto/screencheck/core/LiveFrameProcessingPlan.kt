package com.aldeto.screencheck.core

/**
 * One camera frame's accelerator work, resolved once before any pixel is touched.
 *
 * Thermal suppression is supplied by the caller.
 */
data class LiveFrameProcessingPlan(
    /** Whether the person segmentation matte is used. */
    val usesPersonMask: Boolean,
    /** Whether any depth accelerator work is permitted for this frame. */
    val usesDepthAssist: Boolean,
    /** Whether that depth work specifically creates the near-props matte. */
    val usesDepthNearProtection: Boolean,
    /** Whether Smart Background uses its object mask. */
    val usesObjectMask: Boolean,
    /** Whether depth-backed screen extension is active for a chroma matting mode. */
    val usesScreenExtension: Boolean,
    /** The union of every independent mask required by the frame pipeline. */
    val needsSubjectMask: Boolean,
    /** Whether the chroma foreground is protected. */
    val protectsChromaForeground: Boolean,
    /** Whether a kept object is active. */
    val usesKeptObject: Boolean = false,
) {
    companion object {
        /** Resolves the frame's work from settings and device capabilities before image processing begins. */
        fun resolve(
            settings: LivePrevisSettings,
            capabilities: LiveDeviceCapabilities,
            depthSuppressedForThermals: Boolean,
            keptObjectActive: Boolean = false,
        ): LiveFrameProcessingPlan {
            val usesSmartBackground = settings.matteMode == LiveMatteMode.SMART_BACKGROUND
            // People protection or a subject matte mode asks for the person mask. It is granted
            // only when the device supports segmentation.
            val usesPersonMask = (settings.protectPeople || settings.matteMode.isSubjectMode) &&
                capabilities.supportsPersonSegmentation
            // Depth is available, enabled and not suppressed for thermals.
            val depthReady = settings.depthAssist &&
                capabilities.supportsDepth &&
                capabilities.supportsWorldTracking &&
                !depthSuppressedForThermals
            val usesDepthNearProtection = depthReady && settings.includeNearbyProps
            val usesScreenExtension = depthReady &&
                settings.matteMode.isChroma &&
                settings.extendScreenWithDepth
            // Depth work runs only for near protection or screen extension. Enabling depthAssist
            // alone schedules nothing.
            val usesDepthAssist = usesDepthNearProtection || usesScreenExtension
            // The object mask gives way to depth near protection and is also dropped under thermal
            // suppression.
            val usesObjectMask = usesSmartBackground &&
                settings.objectAssist &&
                capabilities.supportsPersonSegmentation &&
                !usesDepthNearProtection &&
                !depthSuppressedForThermals
            // An active kept object forces a mask even when every other feature is off.
            val needsMask = usesPersonMask || usesDepthAssist || usesObjectMask || keptObjectActive

            return LiveFrameProcessingPlan(
                usesPersonMask = usesPersonMask,
                usesDepthAssist = usesDepthAssist,
                usesDepthNearProtection = usesDepthNearProtection,
                usesObjectMask = usesObjectMask,
                usesScreenExtension = usesScreenExtension,
                needsSubjectMask = needsMask,
                protectsChromaForeground = settings.protectPeople || usesDepthNearProtection || keptObjectActive,
                usesKeptObject = keptObjectActive,
            )
        }
    }
}
