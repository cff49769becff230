package com.aldeto.screencheck.core

import kotlin.math.max

object WaveformMath {
    /**
     * Builds a waveform density map: for each input column, a histogram of levels over `bins` bins,
     * scaled by the image height with a square-root response and clamped to 1.
     */
    fun compute(
        rgba: ByteArray,
        width: Int,
        height: Int,
        bins: Int = 64,
        mode: WaveformMode,
        keyBlue: Boolean = false,
    ): WaveformData {
        // At least two bins are needed because levels map onto bins - 1 steps. A buffer shorter
        // than width × height × 4 gives EMPTY.
        if (width <= 0 || height <= 0 || bins <= 1 || rgba.size < width * height * 4) return WaveformData.EMPTY
        val counts = FloatArray(width * bins)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val o = (y * width + x) * 4
                val r = u8(rgba, o).toDouble()
                val g = u8(rgba, o + 1).toDouble()
                val b = u8(rgba, o + 2).toDouble()
                // BT.709 luma weights.
                val value = when (mode) {
                    WaveformMode.LUMA -> 0.2126 * r + 0.7152 * g + 0.0722 * b
                    WaveformMode.KEY_CHANNEL -> if (keyBlue) b else g
                }
                // Rounds to the nearest bin. With 64 bins, 255 lands in bin 63 and 128 lands in
                // bin 32.
                val bin = SC.clamp(value / 255.0 * (bins - 1) + 0.5, 0.0, (bins - 1).toDouble()).toInt()
                // Column-major, so each column's bins are contiguous.
                counts[x * bins + bin] += 1f
            }
        }
        // Square-root response of the per-column hit density.
        val gain = 1f / max(1, height)
        val intensities = FloatArray(counts.size) {
            // A column with a sixth of its pixels in one bin reaches full intensity.
            minOf(1f, kotlin.math.sqrt(counts[it] * gain * 6f))
        }
        return WaveformData(width, bins, intensities, mode)
    }
}
