// Stand-in for CameraX's Camera2 interop (not served by any registry here): only the members this app calls.
package androidx.camera.camera2.interop

import android.hardware.camera2.CameraCharacteristics
import androidx.camera.core.CameraInfo

/** Camera2 characteristics of a bound camera. No camera device is rebuilt, so none are known. */
class Camera2CameraInfo private constructor(private val info: CameraInfo) {

    /** The value of [key], or null when the camera does not report it. */
    fun <T> getCameraCharacteristic(key: CameraCharacteristics.Key<T>): T? = null

    companion object {
        @JvmStatic fun from(info: CameraInfo): Camera2CameraInfo = Camera2CameraInfo(info)
    }
}
