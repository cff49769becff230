package com.aldeto.screencheck.gl

/**
 * Two render targets for a history: a pass draws into [current] while sampling [previous], then
 * [swap] makes the new result the previous one.
 */
class PingPong {
    var current = RenderTarget()
        private set
    var previous = RenderTarget()
        private set

    /** False until the first [swap], and again after [reset]: [previous] then holds nothing usable. */
    var hasPrevious = false
        private set

    /** The target just drawn becomes [previous]; the older one is drawn next. */
    fun swap() {
        val drawn = current
        current = previous
        previous = drawn
        hasPrevious = true
    }

    /** Forgets the history; the targets keep their storage for reuse. */
    fun reset() {
        hasPrevious = false
    }

    /** Frees both targets. */
    fun release() {
        current.release()
        previous.release()
        hasPrevious = false
    }
}
