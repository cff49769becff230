/*
 * Converts gamma-encoded RGB to linear light, then to luminance, CIE xy chromaticity and a bounded
 * correlated color temperature. The encoded-RGB overload chains linear, chromaticity and the xy
 * overload, and yields null when the color is too dark to have a chromaticity.
 */
package com.aldeto.screencheck.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/** Colorimetric helpers. */
object ColorScience {
    fun linear(encoded: Double): Double {
        val value = SC.clamp01(encoded)
        // Standard sRGB decoding with a linear toe below 0.04045; for example 0.5 decodes to about
        // 0.214.
        return if (value <= 0.04045) value / 12.92 else ((value + 0.055) / 1.055).pow(2.4)
    }

    fun linear(rgb: Vec3): Vec3 = Vec3(linear(rgb.x), linear(rgb.y), linear(rgb.z))

    fun luminance(linear: Vec3): Double = linear.x * 0.2126 + linear.y * 0.7152 + linear.z * 0.0722

    fun chromaticity(linear: Vec3): Vec2? {
        val x = linear.x * 0.4124 + linear.y * 0.3576 + linear.z * 0.1805
        val y = linear.x * 0.2126 + linear.y * 0.7152 + linear.z * 0.0722
        val z = linear.x * 0.0193 + linear.y * 0.1192 + linear.z * 0.9505
        val sum = x + y + z
        if (sum <= 1e-6) return null
        return Vec2(x / sum, y / sum)
    }

    /**
     * McCamy's approximation; the result is held within 1800 to 12500 K, and a near-zero
     * denominator returns the 12500 K ceiling.
     */
    fun correlatedColorTemperature(xy: Vec2): Double {
        val denominator = 0.1858 - xy.y
        if (abs(denominator) <= 1e-6) return 12_500.0
        val n = (xy.x - 0.3320) / denominator
        val cct = 449.0 * n * n * n + 3525.0 * n * n + 6823.3 * n + 5520.33
        return min(12_500.0, max(1_800.0, cct))
    }

    fun correlatedColorTemperature(encodedRGB: Vec3): Double? =
        chromaticity(linear(encodedRGB))?.let(::correlatedColorTemperature)

    /**
     * Temperatures below 1000 K count as 1000 K, so mired never exceeds 1000; 5000 K gives 200.
     */
    fun mired(kelvin: Double): Double = 1_000_000.0 / max(1_000.0, kelvin)
}
