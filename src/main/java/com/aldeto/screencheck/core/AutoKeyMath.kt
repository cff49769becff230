/*
 * Guesses whether a frame shows a green or a blue screen, then derives starting key settings from
 * the pixels where that color clearly dominates.
 */
package com.aldeto.screencheck.core

import kotlin.math.max

object AutoKeyMath {
    fun suggestion(rgba: ByteArray, width: Int, height: Int): AutoKeySuggestion? {
        // Returns null for non-positive dimensions or for a buffer shorter than width×height×4.
        if (width <= 0 || height <= 0 || rgba.size < width * height * 4) return null
        val count = width * height
        val r = DoubleArray(count); val g = DoubleArray(count); val b = DoubleArray(count)
        val gDom = DoubleArray(count); val bDom = DoubleArray(count)
        for (index in 0 until count) {
            val offset = index * 4
            val red = u8(rgba, offset) / 255.0
            val green = u8(rgba, offset + 1) / 255.0
            val blue = u8(rgba, offset + 2) / 255.0
            val maximum = max(0.001, max(red, max(green, blue)))
            r[index] = red; g[index] = green; b[index] = blue
            // Dominance is a channel's lead over the larger other channel, divided by the
            // brightest channel: red 0.2, green 0.8 and blue 0.3 give 0.625. The 0.001 floor
            // avoids dividing by zero on black pixels.
            gDom[index] = (green - max(red, blue)) / maximum
            bDom[index] = (blue - max(red, green)) / maximum
        }
        val greenScore = gDom.filter { it > 0.08 }.sum()
        val blueScore = bDom.filter { it > 0.08 }.sum()
        // Ties pick green, including the case where no pixel passes 0.08.
        val keyColor = if (blueScore > greenScore) LiveKeyColor.BLUE else LiveKeyColor.GREEN
        val dominance = if (keyColor == LiveKeyColor.GREEN) gDom else bDom
        val candidates = dominance.indices.filter { dominance[it] > 0.08 }
        // At least 9 pixels and at least a fifth of the frame must qualify, so a 100-pixel frame
        // needs 20.
        if (candidates.size < maxOf(9, count / 5)) return null
        val meanR = candidates.sumOf { r[it] } / candidates.size
        val meanG = candidates.sumOf { g[it] } / candidates.size
        val meanB = candidates.sumOf { b[it] } / candidates.size
        val selectedDominance = candidates.map { dominance[it] }
        val spread = selectedDominance.max() - selectedDominance.min()
        return AutoKeySuggestion(
            matteMode = if (keyColor == LiveKeyColor.GREEN) LiveMatteMode.GREEN_SCREEN else LiveMatteMode.BLUE_SCREEN,
            sampledColor = SampledKeyColor(meanR, meanG, meanB),
            keyStrength = SC.clamp(0.68 + spread * 0.35, 0.55, 0.92),
            edgeSoftness = SC.clamp(0.07 + spread * 0.18, 0.06, 0.22),
            despill = 0.80,
        )
    }
}
