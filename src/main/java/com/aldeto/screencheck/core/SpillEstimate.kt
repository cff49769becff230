package com.aldeto.screencheck.core

/**
 * Spill measurement: form factor, spill ratio and channel imbalance. Callers read the severity
 * bucket derived from the ratio.
 */
data class SpillEstimate(val formFactor: Double, val ratio: Double, val imbalance: Double) {
    /**
     * Computed on every read from ratio, so it always follows the current thresholds.
     */
    val severity: SpillSeverity get() = SpillSeverity.forRatio(ratio)
}
