package com.aldeto.screencheck.engine

import java.io.IOException

/**
 * The engine's frame-output boundary. [wantsFrame] lets the output decide which frames it
 * consumes, and [submit] hands over a wanted frame.
 */
interface FrameOutput {
    /** Whether this output will consume a frame at [timestamp]. */
    fun wantsFrame(timestamp: Double): Boolean
    /** Hand over a wanted frame. */
    @Throws(IOException::class)
    fun submit(frame: OutputFrame)
}
