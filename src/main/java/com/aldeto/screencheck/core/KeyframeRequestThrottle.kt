package com.aldeto.screencheck.core

/** Lets a pending keyframe request through at most once per minimum interval. */
class KeyframeRequestThrottle(var minimumInterval: Double = 1.0) {
    var isPending: Boolean = false; private set
    var lastForcedAt: Double? = null; private set

    fun request() { isPending = true }

    fun shouldForceKeyframe(time: Double): Boolean {
        if (!isPending) return false
        val last = lastForcedAt
        // If this is too soon after the last keyframe, the request stays pending for a later call.
        // With no earlier keyframe it passes at once.
        if (last != null && time - last < minimumInterval) return false
        isPending = false
        lastForcedAt = time
        return true
    }
}
