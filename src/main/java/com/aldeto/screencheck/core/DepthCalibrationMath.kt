package com.aldeto.screencheck.core

object DepthCalibrationMath {
    /** Median of the finite samples within 0.5..8, or null when fewer than nine remain. */
    fun medianDistance(samples: List<Float>): Double? {
        // Out-of-range or non-finite samples are dropped; an even count averages the two middle
        // values.
        val usable = samples.filter { it.isFinite() && it >= 0.5f && it <= 8f }.sorted()
        if (usable.size < 9) return null
        val mid = usable.size / 2
        return if (usable.size % 2 == 0) (usable[mid - 1] + usable[mid]) / 2.0 else usable[mid].toDouble()
    }
}
