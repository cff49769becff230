/*
 * Reduces a list of pixel colours to one LightSample: the median linear luminance, a
 * 5th-percentile luma of the unconverted values, a colour temperature, and a flag for whether
 * near-neutral pixels or the summed linear colour set that temperature.
 */
package com.aldeto.screencheck.core

import kotlin.math.max

object LightSampleMath {
    fun sample(pixels: List<Vec3>): LightSample? {
        // Returns null below 12 pixels, so callers must handle a missing sample.
        if (pixels.size < 12) return null

        val linearLuma = DoubleArray(pixels.size)
        val srgbLuma = DoubleArray(pixels.size)
        val averageLinear = pixels.foldIndexed(Vec3.ZERO) { index, sum, rgb ->
            val linear = ColorScience.linear(rgb)
            linearLuma[index] = ColorScience.luminance(linear)
            // Rec. 709 weights applied to the unconverted values, unlike linearLuma, which weights
            // the linear ones.
            srgbLuma[index] = rgb.x * 0.2126 + rgb.y * 0.7152 + rgb.z * 0.0722
            sum + linear
        }

        var neutralAccumulator = Vec3.ZERO
        var neutralCount = 0
        pixels.forEach { sample ->
            val maximum = sample.maxComponent()
            val spread = maximum - sample.minComponent()
            val usableExposure = maximum > 0.35 && maximum < 0.97
            // Near-neutral means the brightest channel lies between 0.35 and 0.97 and the channel
            // spread is under 22% of it; (0.6, 0.55, 0.5) gives 0.1 / 0.6 ≈ 0.17 and counts.
            if (usableExposure && spread / maximum < 0.22) {
                neutralAccumulator += ColorScience.linear(sample)
                neutralCount += 1
            }
        }

        linearLuma.sort()
        srgbLuma.sort()
        // Neutral pixels are used only if at least max(6, size / 40) qualify; with 400 pixels that
        // is 10.
        val neutralFloor = max(6, pixels.size / 40)
        val usedPatches = neutralCount >= neutralFloor
        val representative = if (usedPatches) neutralAccumulator else averageLinear
        val chromaticity = ColorScience.chromaticity(representative)
        return LightSample(
            linearLuma[linearLuma.size / 2],
            srgbLuma[((srgbLuma.size - 1) * 0.05).toInt()],
            chromaticity
                ?.let(ColorScience::correlatedColorTemperature)
                ?: 6500.0,
            usedPatches,
            pixels.size
        )
    }
}
