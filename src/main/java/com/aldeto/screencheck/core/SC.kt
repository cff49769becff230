/*
 * Provides shared numeric helpers for clamping, easing, rounding and formatting that does not
 * depend on the device locale.
 */
package com.aldeto.screencheck.core

import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

object SC {
    fun clamp(v: Double, lo: Double, hi: Double) = max(lo, min(hi, v))
    fun clamp01(v: Double) = clamp(v, 0.0, 1.0)
    fun smoothstep(edge0: Double, edge1: Double, value: Double): Double {
        val t = clamp01((value - edge0) / (edge1 - edge0))
        return t * t * (3 - 2 * t)
    }
    fun smoothstepGuarded(edge0: Double, edge1: Double, value: Double): Double {
        // Differs from smoothstep only by flooring the edge width at 1e-6, so equal or reversed
        // edges still produce a step.
        val t = clamp01((value - edge0) / max(1e-6, edge1 - edge0))
        return t * t * (3 - 2 * t)
    }
    fun log2(v: Double) = ln(v) / ln(2.0)
    fun safeAcos(v: Double) = kotlin.math.acos(clamp(v, -1.0, 1.0))
    /**
     * Halves round away from zero: 2.5 gives 3 and -2.5 gives -3.
     */
    fun roundHalfAway(v: Double) = if (v >= 0) floor(v + 0.5) else -floor(-v + 0.5)
    /**
     * A non-positive step returns v unchanged; 7.3 with step 0.5 gives 7.5.
     */
    fun roundedToNearest(v: Double, step: Double) = if (step > 0) roundHalfAway(v / step) * step else v
    /**
     * Locale.US keeps a period as the decimal separator whatever the device locale.
     */
    fun fmt(value: Double, decimals: Int) = String.format(Locale.US, "%.${decimals}f", value)
    fun fmtSigned(value: Double, decimals: Int) = String.format(Locale.US, "%+.${decimals}f", value)
    fun approxEquals(a: Double, b: Double, eps: Double = 1e-9) = abs(a - b) <= eps
}
