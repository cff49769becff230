/*
 * Holds a grid of measured values with its extremes, and grades their spread in stops and as a
 * tone.
 */
package com.aldeto.screencheck.core

class EvennessResult(
    val grid: List<DoubleArray>,
    val minimum: Double,
    val maximum: Double
) {
    /**
     * A minimum of zero or below gives infinite stops, which grades as POOR.
     */
    val stops: Double get() = if (minimum > 0.0) SC.log2(maximum / minimum) else Double.POSITIVE_INFINITY
    val tone: EvennessTone get() = EvennessTone.forStops(stops)
}
