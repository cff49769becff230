/*
 * Thins a source frame stream to a target rate. It keeps a rolling deadline, with tolerance for
 * timestamp jitter, and reset clears the schedule.
 */
package com.aldeto.screencheck.core

import kotlin.math.max

class FramePacer(
    var targetFramesPerSecond: Double,
    var sourceFramesPerSecond: Double = 60.0
) {
    var nextDeadline: Double? = null
        private set

    private val interval get() = if (targetFramesPerSecond > 0) 1.0 / targetFramesPerSecond else 0.0
    private val tolerance get() = 0.5 / max(1.0, sourceFramesPerSecond)

    fun shouldAccept(timestamp: Double): Boolean {
        // When the target is within half a frame of the source rate, or there is no interval,
        // every frame passes.
        if (interval <= 0 || targetFramesPerSecond >= sourceFramesPerSecond - 0.5) {
            nextDeadline = timestamp
            return true
        }
        val deadline = nextDeadline ?: run {
            nextDeadline = timestamp + interval
            return true
        }
        // The tolerance is half a source frame. With 30 from 60 fps, the interval is 33.3 ms and
        // the tolerance 8.3 ms. After a frame at t=0, a frame at t=0.0167 is rejected and one at
        // t=0.0333 is accepted.
        if (timestamp < deadline - tolerance) return false
        var next = deadline + interval
        // If the frame is more than an interval late, the schedule is re-anchored to this frame
        // instead of accepting a burst to catch up.
        if (next <= timestamp - tolerance) next = timestamp + interval
        nextDeadline = next
        return true
    }

    fun reset() { nextDeadline = null }
}
