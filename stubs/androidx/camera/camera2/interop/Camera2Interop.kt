// Stand-in for CameraX's Camera2 interop (not served by any registry here): only the members this app calls.
package androidx.camera.camera2.interop

import android.hardware.camera2.CameraCaptureSession
import androidx.camera.core.Preview

/** Camera2 options set on a CameraX use-case builder. */
object Camera2Interop {
    /** Extends [builder] with Camera2 options. */
    class Extender(private val builder: Preview.Builder) {
        /** Registers [callback] for every capture of the session. */
        fun setSessionCaptureCallback(callback: CameraCaptureSession.CaptureCallback): Extender = apply {
            builder.sessionCaptureCallback = callback
        }
    }
}
