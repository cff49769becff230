/*
 * Builds a spill, separation, evenness and framing report from a ScreenCheckState, using a
 * ScreenCheckCalculator made from that same state. The init block computes every result field
 * once, at construction. verdict is recomputed on each read. It checks in a fixed order, returning
 * at the first problem: whether the frame fits on the screen, whether the performer is far enough
 * from the cloth, how even the lighting is, and how far away the lights are. Only when all of
 * these pass does it report a clean result.
 */
package com.aldeto.screencheck.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.tan

class DashboardAnalysis(val state: ScreenCheckState) {
    val calculator = ScreenCheckCalculator(state)
    val backSpill: SpillEstimate
    val sideSpill: SpillEstimate
    val cleanSeparation: Double
    val workableSeparation: Double
    val evenness: EvennessResult
    val horizontalSlack: Double
    val cameraLimit: Double
    val bindingDimension: String
    private val units get() = state.measurementSystem

    init {
        // Sample across the movement width at 0.65 of the performer's height; the worst sample wins.
        val sampleX = max(0.0, state.movementWidth) / 2
        // A negative movement width is clamped to 0, which makes all three points coincide at x =
        // 0. For example, a width of 2 gives x = -1, 0 and 1, each at depth -separation.
        val samplePoints = listOf(-sampleX, 0.0, sampleX).map { x -> Vec3(x, 0.65 * state.performerHeight, -state.separation) }
        // backSpill tests a surface normal along +z and sideSpill one along +x, each over the same
        // three points.
        backSpill = samplePoints.map { calculator.spill(it, Vec3(0.0, 0.0, 1.0)) }.maxBy { it.ratio }
        sideSpill = samplePoints.map { calculator.spill(it, Vec3(1.0, 0.0, 0.0)) }.maxBy { it.ratio }
        // The results can be non-finite, which is why verdict guards cleanSeparation with
        // isFinite().
        cleanSeparation = calculator.minSeparation(0.06)
        workableSeparation = calculator.minSeparation(0.15)
        evenness = calculator.evenness(18)
        // Half the screen minus half the framed width at the camera-to-screen distance. A negative
        // value means the frame overflows: a 4 screen with a 4.6 framed width gives -0.3.
        horizontalSlack = state.screenWidth / 2 - calculator.framedWidth(calculator.cameraToScreen) / 2
        // This is the distance at which the framed width equals the screen width. A width of 4
        // with a 90° FOV gives 2 / tan(45°) = 2.
        val widthLimit = (state.screenWidth / 2) / tan(calculator.horizontalFOV / 2)
        val heightLimit = (state.screenHeight / 2) / tan(calculator.verticalFOV / 2)
        // The nearer limit binds, because the camera must satisfy both dimensions.
        if (widthLimit < heightLimit) {
            cameraLimit = widthLimit
            bindingDimension = "width"
        } else {
            cameraLimit = heightLimit
            bindingDimension = "height"
        }
    }

    val verdict: Verdict get() {
        // Fit failure is reported before anything else.
        if (horizontalSlack < 0) {
            // Slack counts one side, so doubling it gives the total overflow: -0.3 becomes 0.6.
            val shortage = abs(horizontalSlack * 2)
            return Verdict(SpillSeverity.MOVE_OR_FLAG, "The frame is ${units.distance(shortage)} wider than the cloth here. Bring the camera within ${units.distance(cameraLimit)} of the screen and accept a tighter frame, choose a longer lens, or find ${units.distance(state.screenWidth + shortage)} of screen.")
        }

        // Separation decides the key. If geometry passes but the subject is too
        // close for the spill budget, evenness is not checked.
        if (cleanSeparation.isFinite() && state.separation < cleanSeparation) {
            // This triggers when moving the performer out to a clean separation would push the
            // camera beyond the distance at which the screen still fills the frame.
            if (cameraLimit < cleanSeparation + calculator.cameraToSubject) {
                return Verdict(SpillSeverity.MOVE_OR_FLAG, "This is the trap: a clean key wants the performer ${units.distance(cleanSeparation)} from the cloth, putting the camera at ${units.distance(cleanSeparation + calculator.cameraToSubject)}. The screen only holds frame to ${units.distance(cameraLimit)}. Shoot tighter or use a bigger screen.")
            }
            return Verdict(
                if (backSpill.ratio > 0.15) SpillSeverity.EDGE_GRADE else SpillSeverity.VISIBLE_EDGES,
                "Workable, but the performer is ${units.distance(cleanSeparation - state.separation)} too close for a clean key. Push them to ${units.distance(cleanSeparation)}, or plan on despill and an edge grade."
            )
        }

        // This branch is reached only with enough separation, or when cleanSeparation is not
        // finite.
        if (evenness.stops > 0.5) {
            return Verdict(SpillSeverity.VISIBLE_EDGES, "Geometry holds with ${units.distance(horizontalSlack)} spare screen per side. The weak point is lighting: ${plannedStops(evenness.stops)} across the screen. Back the units off or add a pair.")
        }
        if (state.lightDistance < calculator.recommendedLightDistance) {
            return Verdict(SpillSeverity.VISIBLE_EDGES, "Geometry holds, but the screen lights are closer than the recommended ${units.distance(calculator.recommendedLightDistance)}. Move them back toward a 45° working angle, then re-check evenness.")
        }

        return Verdict(SpillSeverity.NEGLIGIBLE, "Geometry holds with ${units.distance(horizontalSlack)} spare screen per side and ${percent(backSpill.ratio * 100.0)} spill on the performer’s back. Lighting is even to ${plannedStops(evenness.stops)}. Shoot it.")
    }

    companion object {
        fun percent(v: Double) = SC.fmt(v, 1) + "%"
        fun stops(v: Double) = SC.fmt(v, 2) + " stops"
        fun plannedStops(v: Double) = SC.fmt(v, 1) + " stops"
    }
}
