/*
 * Builds the immutable parameter block for one composited frame from the live settings, the
 * processing plan, whether a clean plate exists and the frame number. resolve chooses between
 * difference keying and smart routing, merges several sources into person protection, derives
 * adaptive and clean-plate thresholds from key strength and edge softness, and seeds grain from
 * the frame number.
 */
package com.aldeto.screencheck.core

/**
 * Maps the UI's [LivePrevisSettings] plus the processing plan ([LiveFrameProcessingPlan])
 * onto a flat, immutable parameter block for compositing.
 */
data class CompositeParameters(
    val strength: Double,
    val softness: Double,
    val despill: Double,
    val blueKey: Boolean,
    val sampledColor: SampledKeyColor?,
    val smartMode: Boolean,
    val protectPeople: Boolean,
    val depthProtect: Boolean,
    val screenExtension: Boolean,
    val inspection: Int,
    val lightWrap: Double,
    val colorMatch: Double,
    val smartProps: Boolean,
    val adaptiveScreen: Boolean,
    val adaptiveGain: Double,
    val adaptiveBlackClip: Double,
    val differenceKey: Boolean,
    val differenceTolerance: Double,
    val differenceFeather: Double,
    val shadowRemoval: Double,
    val grainAmount: Double,
    val grainSeed: Double
) {
    companion object {
        fun resolve(
            settings: LivePrevisSettings,
            plan: LiveFrameProcessingPlan,
            hasCleanPlate: Boolean,
            frameNumber: Long
        ): CompositeParameters {
            // Difference keying runs only when clean-plate mode is selected and a plate has been
            // captured.
            val differenceKey = settings.matteMode == LiveMatteMode.CLEAN_PLATE && hasCleanPlate
            // Clean-plate mode without a captured plate falls back to smart routing.
            val smartRoute = settings.matteMode == LiveMatteMode.SMART_BACKGROUND
                || (settings.matteMode == LiveMatteMode.CLEAN_PLATE && !hasCleanPlate)
            // Person protection turns on in any of three cases: the user's toggle with a person
            // mask planned, a kept object planned, or difference keying with a person mask. Both
            // depthProtect and smartProps follow the plan's depth-near flag. Adaptive screen
            // applies only in chroma matte modes. The grain seed repeats every 997 frames; for
            // example, frame 1000 gives 7.31 * 3 = 21.93.
            return CompositeParameters(
                strength = settings.keyStrength,
                softness = settings.edgeSoftness,
                despill = settings.despill,
                blueKey = settings.keyColor == LiveKeyColor.BLUE,
                sampledColor = settings.sampledKeyColor,
                smartMode = smartRoute,
                protectPeople = (settings.protectPeople && plan.usesPersonMask)
                    || plan.usesKeptObject
                    || (differenceKey && plan.usesPersonMask),
                depthProtect = plan.usesDepthNearProtection,
                screenExtension = plan.usesScreenExtension,
                inspection = settings.inspection.kernelIndex,
                lightWrap = settings.lightWrap,
                colorMatch = settings.colorMatch,
                smartProps = plan.usesDepthNearProtection,
                adaptiveScreen = settings.adaptiveScreen
                    && settings.matteMode.isChroma,
                adaptiveGain = AdaptiveKeyMath.gain(settings.keyStrength),
                adaptiveBlackClip = AdaptiveKeyMath.blackClip(settings.edgeSoftness),
                differenceKey = differenceKey,
                differenceTolerance = CleanPlateMath.tolerance(settings.keyStrength),
                differenceFeather = CleanPlateMath.feather(settings.edgeSoftness),
                shadowRemoval = settings.shadowRemoval,
                grainAmount = settings.plateGrain,
                grainSeed = 7.31 * (frameNumber % 997L)
            )
        }
    }
}
