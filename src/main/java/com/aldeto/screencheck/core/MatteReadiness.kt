/*
 * Turns the average alpha into coverage and readiness. Smart background and clean plate use alpha
 * directly and need 0.01–0.88. Green and blue screen use 1 − alpha and need at least 0.12, so
 * alpha 0.9 on green fails.
 */
package com.aldeto.screencheck.core

object MatteReadiness {
    fun isReady(alphaAverage: Double, mode: LiveMatteMode): Boolean = when (mode) {
        LiveMatteMode.SMART_BACKGROUND,
        LiveMatteMode.CLEAN_PLATE -> alphaAverage in 0.01..0.88
        LiveMatteMode.GREEN_SCREEN,
        LiveMatteMode.BLUE_SCREEN -> 1.0 - alphaAverage >= 0.12
    }

    fun displayedCoverage(alphaAverage: Double, mode: LiveMatteMode): Double = when (mode) {
        LiveMatteMode.SMART_BACKGROUND,
        LiveMatteMode.CLEAN_PLATE -> SC.clamp01(alphaAverage)
        LiveMatteMode.GREEN_SCREEN,
        LiveMatteMode.BLUE_SCREEN -> SC.clamp01(1.0 - alphaAverage)
    }
}
