/*
 * Provides helpers for video plates: a panorama aspect test, a readable name from a file name,
 * short duration text, and a downscale plan for blurring.
 */
package com.aldeto.screencheck.core

import java.util.Locale

object PlateMath {
    private val uuidPattern = Regex("^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}$")
    fun isPanorama(width: Double, height: Double) =
        if (height <= 0) false else (width / height).let { it > 1.9 && it < 2.1 } && width >= 2000
    fun displayName(fileName: String): String {
        // Strips only the last extension, so "a.b.mov" keeps "a.b".
        val base = fileName.lastIndexOf('.').let { if (it >= 0) fileName.substring(0, it) else fileName }.trim()
        return if (base.isEmpty() || uuidPattern.matches(base)) "Video" else base
    }
    fun durationText(seconds: Double): String {
        if (!seconds.isFinite() || seconds <= 0) return "0:00"
        if (seconds < 10) return "${SC.fmt(seconds, 1)} s"
        // Rounds to whole seconds, so 12.5 prints 0:13 and 125 prints 2:05.
        val total = SC.roundHalfAway(seconds).toInt()
        return String.format(Locale.US, "%d:%02d", total / 60, total % 60)
    }
    data class BlurPlan(val scale: Double, val sigma: Double)
    fun blurPlan(sigma: Double): BlurPlan? {
        if (sigma <= 0.01 || !sigma.isFinite()) return null
        /**
         * Blurring on an image scaled by 2/sigma keeps the scaled sigma near 2. Sigma 8 gives
         * scale 0.25 and sigma 2.0, and sigma 64 is held at scale 1/16 with sigma 4.
         */
        val scale = SC.clamp(2.0 / sigma, 1.0 / 16.0, 1.0)
        return BlurPlan(scale, sigma * scale)
    }
}
