/*
 * Bundles one live setup reading, with defaults for coverage and frame rate and optional distance
 * and evenness.
 */
package com.aldeto.screencheck.core

data class LiveSetupObservation(
    val screenCoverage: Double = 0.0,
    val measuredScreenDistance: Double? = null,
    val sustainableFramesPerSecond: Double = 0.0,
    val evenness: ScreenEvennessMeasurement? = null,
)
