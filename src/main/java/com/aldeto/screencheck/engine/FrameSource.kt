package com.aldeto.screencheck.engine

/**
 * The engine's frame-source boundary: a per-frame provider of camera frames.
 */
interface FrameSource {

    /**
     * Every implementation must supply this name; unlike the GL-context-loss and exposure-lock
     * hooks below, it has no default.
     */
    val name: String

    /** True when the source needs the continuous frame loop. */
    val wantsContinuousRendering: Boolean

    /** Called once the GL surface is ready, with a callback that requests a render. */
    fun onGlReady(requestRender: () -> Unit)

    /** Pull the next source frame for the given display rotation and view size; null when not ready. */
    fun update(displayRotation: Int, viewWidth: Int, viewHeight: Int): CameraFrame?

    /** Called when the GL context was lost, so GL-bound resources can be dropped. */
    fun onGlContextLost() {}

    /**
     * Lock or unlock the camera's exposure. Returns true when the source supports locking;
     * the default does nothing and returns false.
     */
    fun setExposureLocked(locked: Boolean): Boolean = false

    /** Pause capture. */
    fun pause()
    /** Resume capture after a pause. */
    fun resume()
    /** Release the source's resources. */
    fun release()
}
