package com.aldeto.screencheck.core

import kotlin.math.ceil
import kotlin.math.max

/**
 * Maps camera timestamps to strictly increasing frame slots at the target rate; frames that would run
 * too far ahead of their timestamp are dropped.
 */
class TakeFrameClock(framesPerSecond: Double) {
    val framesPerSecond = max(1.0, framesPerSecond)
    var firstTimestamp: Double? = null
        private set
    var lastSlot: Int = -1
        private set

    fun slot(timestamp: Double): Int? {
        val first = firstTimestamp
        if (first == null) {
            firstTimestamp = timestamp
            lastSlot = 0
            return 0
        }
        val delta = timestamp - first
        // Timestamps earlier than the first frame are rejected.
        if (delta < 0) return null
        val raw = SC.roundHalfAway(delta * framesPerSecond).toInt()
        // Repeated or late timestamps take the next slot, so slots stay strictly increasing.
        val slot = raw.takeIf { it > lastSlot } ?: (lastSlot + 1)
        // A frame more than one slot ahead of its timestamp is dropped. At 30 fps, a delta of 0.1
        // s allows slot 4 at most.
        if (slot > ceil(delta * framesPerSecond).toInt() + 1) return null
        lastSlot = slot
        return slot
    }

    fun seconds(slot: Int): Double = slot / framesPerSecond
}
