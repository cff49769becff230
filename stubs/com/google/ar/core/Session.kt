// Stand-in for ARCore (not served by any registry here): only the members this app calls.
// No AR device is rebuilt: a session cannot be opened, as on a device ARCore does not support.
package com.google.ar.core

import android.content.Context

/** An AR session on the device's back camera. */
class Session(context: Context) {

    init {
        throw UnsupportedOperationException("This device does not support AR.")
    }

    /** The camera configuration in use. */
    var cameraConfig: CameraConfig
        get() = unavailable()
        set(value) = unavailable()

    /** The camera configurations [filter] lets through. */
    fun getSupportedCameraConfigs(filter: CameraConfigFilter): List<CameraConfig> = unavailable()
    fun isDepthModeSupported(mode: Config.DepthMode): Boolean = unavailable()
    fun configure(config: Config): Unit = unavailable()
    /** The external GL texture the camera image is written into. */
    fun setCameraTextureName(textureName: Int): Unit = unavailable()
    fun setDisplayGeometry(rotation: Int, widthPx: Int, heightPx: Int): Unit = unavailable()
    /** The newest frame. */
    fun update(): Frame = unavailable()
    fun resume(): Unit = unavailable()
    fun pause(): Unit = unavailable()
    fun close(): Unit = unavailable()

    private fun unavailable(): Nothing = throw IllegalStateException("No AR session is open.")
}
