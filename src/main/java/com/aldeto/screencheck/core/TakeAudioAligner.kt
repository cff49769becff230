/*
 * Turns host timestamps of audio buffers into sample offsets from origin, keeping one write
 * cursor, nextSample, that both place and padding advance. Each Placement tells how much silence
 * precedes a buffer and how many of its leading frames to drop.
 */
package com.aldeto.screencheck.core

import kotlin.math.abs
import kotlin.math.max

/**
 * Places microphone buffers on a contiguous sample timeline: positions within the tolerance snap to
 * the running position, larger gaps become silence and overlapping frames are skipped.
 */
class TakeAudioAligner(
    val origin: Double,
    val sampleRate: Double = ScratchAudioFormat.SAMPLE_RATE,
    toleranceSeconds: Double = 0.01,
) {
    /**
     * For example, 48000 Hz with 0.01 s gives 480 samples.
     */
    val tolerance = max(
        0,
        SC.roundHalfAway(sampleRate * toleranceSeconds).toInt(),
    )

    var nextSample: Long = 0
        private set

    fun place(hostTime: Double, frameCount: Int): Placement? {
        if (frameCount <= 0 || !hostTime.isFinite()) return null
        var start = SC.roundHalfAway((hostTime - origin) * sampleRate).toLong()
        // Small timestamp jitter snaps onto the cursor, so no silence or skip arises.
        if (abs(start - nextSample) <= tolerance) start = nextSample
        // For example, cursor 1000 and start 900 skips 100 frames.
        val skip = if (start < nextSample) {
            (nextSample - start).toInt().also { start = nextSample }
        } else 0
        // A buffer wholly behind the cursor is dropped, leaving the cursor unchanged.
        if (skip >= frameCount) return null
        return Placement(
            startSample = nextSample,
            silenceFrames = (start - nextSample).toInt(),
            skipFrames = skip,
            frameCount = frameCount - skip,
        ).also { nextSample += it.frameCount + it.silenceFrames }
    }

    /**
     * Fills the gap up to endSample, returning its start and length; returns null when there is no
     * gap.
     */
    fun padding(endSample: Long): Pair<Long, Int>? {
        if (endSample <= nextSample) return null
        return (nextSample to (endSample - nextSample).toInt()).also { nextSample = endSample }
    }

    data class Placement(
        val startSample: Long,
        val silenceFrames: Int,
        val skipFrames: Int,
        val frameCount: Int,
    ) { val bufferStartSample: Long get() = startSample + silenceFrames }

    companion object {
        /**
         * framesPerSecond below 1 counts as 1.
         */
        fun sample(slot: Int, framesPerSecond: Double, sampleRate: Double = ScratchAudioFormat.SAMPLE_RATE): Long =
            SC.roundHalfAway(slot / max(1.0, framesPerSecond) * sampleRate).toLong()
    }
}
