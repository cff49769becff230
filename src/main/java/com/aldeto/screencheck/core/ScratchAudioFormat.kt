/*
 * Holds one sample-rate constant, 48,000, typed as a Double.
 */
package com.aldeto.screencheck.core

object ScratchAudioFormat {
    const val SAMPLE_RATE = 48_000.0
}
