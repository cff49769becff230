/*
 * Builds a plain-text setup report from planner state and a live observation, and derives screen
 * distances through ScreenCheckCalculator. The report opens with fixed lines taken from the state
 * and DashboardAnalysis. It then adds measured lines only when the observation holds data for
 * them. Each distance helper builds a fresh calculator from the state it is given.
 */
package com.aldeto.screencheck.core

import kotlin.math.max

object PlannerReport {
    fun report(state: ScreenCheckState, observation: LiveSetupObservation): String {
        val analysis = DashboardAnalysis(state)
        val units = state.measurementSystem
        val lines = mutableListOf(
            "SCREEN CHECK · SETUP REPORT",
            "",
            "Camera: ${state.sensorFormat.title}, ${SC.roundHalfAway(state.focalLength).toInt()} mm",
            "Camera to performer: ${units.distance(analysis.calculator.cameraToSubject)}",
            "Camera to screen: ${units.distance(analysis.calculator.cameraToScreen)}",
            "Screen: ${units.distance(state.screenWidth)} × ${units.distance(state.screenHeight)}, ${state.material.title}",
            "Performer distance from screen: ${units.distance(state.separation)}",
            "Movement width: ${units.distance(state.movementWidth)}",
            "Screen exposure: ${SC.fmt(state.screenExposureStops, 1)} stops vs key",
            "Predicted evenness: ${DashboardAnalysis.plannedStops(analysis.evenness.stops)}",
            "Recommendation: ${analysis.verdict.text}",
        )
        // Zero or negative coverage counts as unmeasured; a fraction such as 0.42 is passed to
        // percent as 42.0.
        if (observation.screenCoverage > 0) {
            lines += "Measured screen coverage: ${DashboardAnalysis.percent(observation.screenCoverage * 100)}"
        }
        // A null depth reading skips this line entirely.
        observation.measuredScreenDistance?.let {
            lines += "Depth screen distance: ${units.distance(it, true)}"
        }
        if (observation.sustainableFramesPerSecond > 0) {
            lines += "Sustained preview: ${SC.roundHalfAway(observation.sustainableFramesPerSecond).toInt()} FPS"
        }
        observation.evenness?.let {
            lines += "Measured evenness: ${it.spreadCodeValues} code values / ${DashboardAnalysis.stops(it.stops)}, hotspot ${it.hotspotDescription}"
        }
        return lines.joinToString("\n")
    }

    /**
     * Clamps the calculated camera-to-screen distance to the range 0.5 to 8.0, so 12.0 becomes
     * 8.0.
     */
    fun expectedScreenDistance(state: ScreenCheckState): Double =
        SC.clamp(ScreenCheckCalculator(state).cameraToScreen, 0.5, 8.0)

    fun applyMeasuredDistance(state: ScreenCheckState, measured: Double): ScreenCheckState {
        val calculator = ScreenCheckCalculator(state)
        // Separation is the measured distance minus camera-to-subject, floored at 0.2; measured
        // 3.0 with the subject at 2.9 gives 0.2, not 0.1.
        return state.copy(separation = max(0.2, measured - calculator.cameraToSubject))
    }
}
