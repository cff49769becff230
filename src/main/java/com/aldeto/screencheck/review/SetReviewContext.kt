package com.aldeto.screencheck.review

import android.graphics.Bitmap
import com.aldeto.screencheck.core.CleanPlateStatus
import com.aldeto.screencheck.core.DepthOfFieldMath
import com.aldeto.screencheck.core.LivePrevisSettings
import com.aldeto.screencheck.core.SC
import com.aldeto.screencheck.core.SetReviewBrief
import com.aldeto.screencheck.engine.EngineState

/**
 * One review request as the Readiness sheet has it at the tap: the model that said it was
 * [availability], the engine's [state], the session's [settings], the device [processing] mode's
 * title and, when the engine handed one back, the live [composite].
 */
class SetReviewContext(
    val availability: ReviewAvailability.Available,
    val state: EngineState,
    val settings: LivePrevisSettings,
    val processing: String,
    val composite: Bitmap? = null,
) {
    /** The measurements the prompt is built from. */
    val brief: SetReviewBrief
        get() = SetReviewBrief(
            matteMode = settings.matteMode.accessibilityTitle,
            processing = processing,
            issues = state.issues,
            lightMatch = state.lightMatch,
            lens = settings.lens,
            depthOfField = DepthOfFieldMath.reading(settings.lens, settings.plateDistance),
            plateDistance = settings.plateDistance,
            coverage = state.coverage,
            cleanPlate = when (state.cleanPlate.state) {
                CleanPlateStatus.State.None -> "not captured"
                is CleanPlateStatus.State.Capturing -> "capturing"
                CleanPlateStatus.State.Ready -> "ready"
                CleanPlateStatus.State.CameraMoved ->
                    "held, camera moved ${SC.fmt(state.cleanPlate.driftDegrees, 1)}° since capture"
            },
            exposureLocked = state.exposureLocked,
        )
}
