/*
 * Holds one evenness result: key-channel extremes, their spread and stops, the brightest pixel's
 * normalized position and the per-pixel grid, and turns that position into a readable label.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.Serializable

@Serializable
data class ScreenEvennessMeasurement(
    val minimumCodeValue: Int,
    val maximumCodeValue: Int,
    val spreadCodeValues: Int,
    /** Peak-to-trough ratio, in stops, across key-color screen pixels. */
    val stops: Double,
    /** Approximate brightest-pixel location in normalized frame coordinates. */
    val hotspotX: Double,
    val hotspotY: Double,
    val codeValues: List<Int>,
    val gridWidth: Int,
    val gridHeight: Int,
) {
    val hotspotDescription: String
        get() {
            val horizontal = when {
                hotspotX < 0.34 -> "left"
                hotspotX > 0.66 -> "right"
                else -> "center"
            }
            val vertical = when {
                hotspotY < 0.34 -> "top"
                hotspotY > 0.66 -> "bottom"
                else -> "middle"
            }
            // Each axis splits into thirds; only when both land in the middle band is the label
            // plain "center", so x 0.2, y 0.9 gives "bottom-left" and x 0.5, y 0.1 gives
            // "top-center".
            return if (horizontal == "center" && vertical == "middle") "center" else "$vertical-$horizontal"
        }
}
