package com.aldeto.screencheck.core

/**
 * An observed frame rate, sampled over one-second windows.
 */
class MonitorRateMeter {
    private var windowStart: Double? = null
    private var count = 0

    /** Records one frame at [time] (seconds); returns the rate ending a
     * ≥1s window, else null. */
    fun record(time: Double): Double? {
        val start = windowStart
        // The first frame only opens the window and is not counted.
        if (start == null) {
            windowStart = time
            count = 0
            return null
        }
        count += 1
        val elapsed = time - start
        if (elapsed < 1.0) return null
        // Counts intervals after the start: frames at 0, 0.5, 1.0 give 2/1.0 = 2.0.
        val rate = count / elapsed
        windowStart = time
        count = 0
        return rate
    }

    fun reset() {
        windowStart = null
        count = 0
    }
}
