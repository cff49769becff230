/*
 * A frame source that opens no camera or sensor, returns no frame from update, and ignores every
 * lifecycle call; it only keeps a clock started at construction.
 */
package com.aldeto.screencheck.engine

/** Demo-mode placeholder. Touches no sensor and produces no frames (null). */
class DemoSource : FrameSource {
    override val name = "Demo"
    override val wantsContinuousRendering = true
    private val start = System.nanoTime()
    /**
     * Elapsed seconds since construction from the monotonic nanoTime clock, e.g. 1.5e9 ns gives
     * 1.5.
     */
    fun time() = (System.nanoTime() - start) / 1e9
    override fun onGlReady(requestRender: () -> Unit) {}
    override fun update(displayRotation: Int, viewWidth: Int, viewHeight: Int): CameraFrame? = null
    override fun resume() {}
    override fun pause() {}
    override fun release() {}
}
