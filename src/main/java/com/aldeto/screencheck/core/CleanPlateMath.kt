/*
 * Checks whether two camera poses are close enough to count as still, and computes a per-pixel
 * matte against a clean plate, ramping from a tolerance over a feather width; 1/(n+1) weights give
 * a running mean of frames.
 */
package com.aldeto.screencheck.core

import kotlin.math.PI

object CleanPlateMath {
    const val ACCUMULATED_FRAMES = 12
    const val SETTLE_FRAMES = 5

    // Angle of the relative rotation between both poses, derived from the trace of R_a^T * R_b.
    fun rotationDegrees(a: Mat4, b: Mat4): Double {
        val relative = a.rotation().transpose().times(b.rotation())
        val trace = relative.get(0, 0) + relative.get(1, 1) + relative.get(2, 2)
        // Identical rotations give trace 3, so (3−1)/2 = 1 and 0 degrees.
        return SC.safeAcos((trace - 1.0) / 2.0) * 180.0 / PI
    }

    fun translationMeters(a: Mat4, b: Mat4): Double = (b.translation - a.translation).length

    fun isStill(reference: Mat4, current: Mat4, maximumDegrees: Double = 0.6, maximumMeters: Double = 0.025): Boolean {
        return rotationDegrees(reference, current) <= maximumDegrees &&
            translationMeters(reference, current) <= maximumMeters
    }

    /**
     * Strength is clamped to 0..1, so the ramp starts at 0.03 to 0.13; strength 0.5 gives 0.08.
     */
    fun tolerance(strength: Double): Double = 0.03 + SC.clamp01(strength) * 0.10

    /**
     * The 0.02 floor keeps the ramp from having zero width; softness 0.5 gives 0.30.
     */
    fun feather(softness: Double): Double = maxOf(0.02, softness * 0.60)

    // Matte value: combines normalized chroma difference with luma difference, softened for darker (shadowed) pixels.
    fun alpha(pixel: Vec3, plate: Vec3, strength: Double, softness: Double, shadowRemoval: Double): Double {
        val pixelLuma = pixel.x * 0.2126 + pixel.y * 0.7152 + pixel.z * 0.0722
        val plateLuma = plate.x * 0.2126 + plate.y * 0.7152 + plate.z * 0.0722
        // Dividing by the brightest channel compares colour without brightness; the 0.02 floor
        // avoids dividing by zero on black.
        val pixelChroma = pixel / maxOf(0.02, pixel.maxComponent())
        val plateChroma = plate / maxOf(0.02, plate.maxComponent())
        val chroma = (pixelChroma - plateChroma).length
        val signal = SC.smoothstepGuarded(0.03, 0.12, maxOf(pixelLuma, plateLuma))
        // Only a darker pixel, as in a shadow, has its luma difference reduced, down to 0.15 at
        // full removal.
        val darkPenalty = if (pixelLuma < plateLuma) 1.0 - SC.clamp01(shadowRemoval) * 0.85 else 1.0
        val difference = (0.75 * chroma * signal) + kotlin.math.abs(pixelLuma - plateLuma) * darkPenalty
        val low = tolerance(strength)
        return SC.smoothstepGuarded(low, low + feather(softness), difference)
    }

    fun accumulationWeight(index: Int): Double = 1.0 / (index + 1)
}
