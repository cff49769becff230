// Stand-in for CameraX's Camera2 interop (not served by any registry here): only the members this app calls.
package androidx.camera.camera2.interop

import androidx.camera.core.CameraControl

/** Camera2 capture-request options applied to a bound camera. */
class Camera2CameraControl private constructor(private val control: CameraControl) {

    /** Applies [options] to the camera's repeating request; no camera device is rebuilt here, so nothing takes them. */
    fun setCaptureRequestOptions(options: CaptureRequestOptions) {}

    companion object {
        @JvmStatic fun from(control: CameraControl): Camera2CameraControl = Camera2CameraControl(control)
    }
}
