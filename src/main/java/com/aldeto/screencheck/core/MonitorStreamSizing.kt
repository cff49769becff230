package com.aldeto.screencheck.core

import kotlin.math.max
import kotlin.math.min

/**
 * Sizing rules for the monitor stream's preview frames.
 */
object MonitorStreamSizing {
    /** The default longest edge of the displayed image. */
    const val MAXIMUM_LONG_EDGE = 1280.0

    /**
     * The displayed image size, downscaled so the longest edge is at most
     * [maximumLongEdge] (never upscaled), each axis rounded to an even number.
     * A degenerate input gives [SizeD.ZERO].
     */
    fun size(width: Double, height: Double, maximumLongEdge: Double = MAXIMUM_LONG_EDGE): SizeD {
        if (!width.isFinite() || !height.isFinite() || width < 2 || height < 2) {
            return SizeD.ZERO
        }
        // Capped at 1.0 so small frames are never enlarged; 1920x1080 gives scale 0.667, hence
        // 1280x720.
        val scale = min(1.0, maximumLongEdge / max(width, height))
        return SizeD(sizeEven(scale, width), sizeEven(scale, height))
    }

    /** Scales [value], rounds half away from zero, and clears the low bit, with a minimum of 2. */
    private fun sizeEven(scale: Double, value: Double): Double {
        val rounded = SC.roundHalfAway(value * scale).toInt()
        // Odd results drop by one, so 999 becomes 998; the floor of 2 keeps a very thin axis from
        // collapsing to zero.
        val even = maxOf(2, rounded and 1.inv()) // clears the low bit
        return even.toDouble()
    }
}
