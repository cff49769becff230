package com.aldeto.screencheck.core

import kotlin.math.max

/**
 * Camera-side pacing for the monitor stream: paces capture to [framesPerSecond], and admits no frame
 * while [maximumFramesInEncoder] encodes are in flight — frames are dropped rather than queued.
 */
class MonitorFrameGate(framesPerSecond: Double) {
    val pacer = FramePacer(Companion.clamped(framesPerSecond), 60.0)
    /** Frames that may encode at once. */
    var maximumFramesInEncoder: Int = 2
    /** Admitted frames whose encode has not yet reported back. */
    var framesInEncoder: Int = 0
        private set
    /** Frames skipped because the encoder was full. */
    var skippedWhileEncoding: Int = 0
        private set
    private var lastCaptureTime: Double? = null
    /** Whether a frame was skipped since the last admitted capture. */
    private var swallowedSinceCapture: Boolean = false

    var framesPerSecond: Double
        get() = pacer.targetFramesPerSecond
        set(value) {
            pacer.targetFramesPerSecond = clamped(value)
            pacer.reset() // re-measure the cadence from the new target
        }

    /** Whether to encode this camera frame at [timestamp] — admits frames spaced 1/[framesPerSecond] apart. */
    fun shouldCapture(timestamp: Double): Boolean {
        // A capture timestamp late after the last one means no encode finished in time —
        // presumed-lost encodes cannot wedge the gate shut.
        val previous = lastCaptureTime
        // Example: with frames in flight, a last capture at 5.0 and this one at 6.2 exceeds the
        // 1.0 gap, so the count clears.
        if (framesInEncoder > 0 && previous != null && timestamp - previous > LOST_ENCODE_TIMEOUT) {
            framesInEncoder = 0
        }
        // Checked before the pacer, so a full encoder drops the frame without consulting it.
        if (framesInEncoder >= maximumFramesInEncoder) {
            // After a reset there is no capture to time from, so the first skipped frame starts
            // the lost-encode timeout.
            if (previous == null) lastCaptureTime = timestamp
            swallowedSinceCapture = true
            skippedWhileEncoding++
            return false
        }
        if (!pacer.shouldAccept(timestamp)) return false
        if (swallowedSinceCapture) {
            // Re-anchor the pacer at this capture after a skip.
            pacer.reset()
            // Its result is ignored; this frame was already admitted by the call above.
            pacer.shouldAccept(timestamp)
            swallowedSinceCapture = false
        }
        framesInEncoder++
        lastCaptureTime = timestamp
        return true
    }

    /** The encode finished (frame sent, declined, or failed) — admit the next one. */
    fun encoderFinished() {
        // Floored at zero so a late report arriving after the timeout cleared the count cannot go
        // negative.
        framesInEncoder = max(0, framesInEncoder - 1)
    }

    /**
     * Leaves framesInEncoder and skippedWhileEncoding as they are; in-flight encodes still report
     * through encoderFinished.
     */
    fun reset() {
        pacer.reset()
        lastCaptureTime = null
        swallowedSinceCapture = false
    }

    companion object {
        val SUPPORTED_FRAME_RATES: List<Int> = listOf(10, 15, 24)

        /** Past this capture gap, assume the in-flight encodes were lost. */
        const val LOST_ENCODE_TIMEOUT: Double = 1.0

        /**
         * Examples: 30 gives 24, 5 gives 10, and NaN or infinity gives 15.
         */
        fun clamped(fps: Double): Double =
            if (fps.isFinite()) fps.coerceIn(10.0, 24.0)
            else 15.0
    }
}
