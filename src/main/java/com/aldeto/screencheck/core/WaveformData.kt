package com.aldeto.screencheck.core

/**
 * Reduced waveform intensities: `columns` × `bins` floats, stored column by column.
 */
class WaveformData(
    val columns: Int,
    val bins: Int,
    val intensities: FloatArray,
    val mode: WaveformMode,
) {
    companion object {
        /**
         * Zero-size result that WaveformMath returns for unusable input.
         */
        val EMPTY = WaveformData(0, 0, FloatArray(0), WaveformMode.LUMA)
    }
}
