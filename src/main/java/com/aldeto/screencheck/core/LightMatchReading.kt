package com.aldeto.screencheck.core

import kotlin.math.abs

data class LightMatchReading(
    val subject: LightSample,
    val plate: LightSample,
    val setKelvin: Double?,
    /** mired(plate) - mired(subject): positive means the subject is cooler. */
    val miredShift: Double,
    val suggestedGel: LightingGel?,
    /** log2(subject / plate) on mid-tones: positive means the subject is brighter. */
    val exposureDifferenceStops: Double,
    /** subject - plate black level on the 0..1 scale. */
    val blackLevelDifference: Double,
) {
    /**
     * Readings at or beyond these limits count as mismatches and raise an issue in LightMatchMath.
     */
    val colorMatches: Boolean get() = abs(miredShift) < 25
    val exposureMatches: Boolean get() = abs(exposureDifferenceStops) < 1.2
    val blacksMatch: Boolean get() = abs(blackLevelDifference) < 0.08
}
