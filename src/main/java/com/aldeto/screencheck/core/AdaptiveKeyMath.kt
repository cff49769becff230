/*
 * Computes a keying alpha from how far a pixel's key channel leads its stronger other channel,
 * compared with the screen sample's lead, then blends the despilled foreground over a background.
 */
package com.aldeto.screencheck.core

import kotlin.math.max
import kotlin.math.min

object AdaptiveKeyMath {
    /**
     * Example: a pixel lead of 0.3 against a screen lead of 0.6 gives a ratio of 0.5. Strength 0.5
     * gives a gain of 1.0 and softness 0.1 gives a clip of 0.09, so the result is
     * (1-0.5-0.09)/0.91 ≈ 0.45 before SC.clamp01.
     */
    fun alpha(pixel: Vec3, screen: Vec3, keyColor: LiveKeyColor, strength: Double, softness: Double): Double {
        val blue = keyColor == LiveKeyColor.BLUE
        val pixelKey = if (blue) pixel.z else pixel.y
        val pixelOther = max(pixel.x, if (blue) pixel.y else pixel.z)
        val screenKey = if (blue) screen.z else screen.y
        val screenOther = max(screen.x, if (blue) screen.y else screen.z)
        // The 0.02 floor keeps the divisor positive when the screen sample shows no key lead.
        val ratio = (pixelKey - pixelOther) / max(0.02, screenKey - screenOther)
        val keyAmount = gain(strength) * ratio
        val clip = blackClip(softness)
        return SC.clamp01((1.0 - keyAmount - clip) / (1.0 - clip))
    }

    fun composite(pixel: Vec3, screen: Vec3, background: Vec3, alpha: Double): Vec3 {
        val foregroundAmount = SC.clamp01(alpha / 0.06).let { it * it * (3.0 - 2.0 * it) }
        val despilled = pixel.minus(screen.times(1.0 - alpha))
            .let { Vec3(max(0.0, it.x), max(0.0, it.y), max(0.0, it.z)) }
            .times(foregroundAmount)
        return despilled.plus(background.times(1.0 - alpha))
    }

    fun gain(strength: Double): Double = 0.6 + strength * 0.8

    fun blackClip(softness: Double): Double = 0.6 * min(0.25, max(0.0, 0.25 - softness))
}
