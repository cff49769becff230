// Stand-in for CameraX's Camera2 interop (not served by any registry here): only the members this app calls.
package androidx.camera.camera2.interop

import android.hardware.camera2.CaptureRequest

/** A set of Camera2 capture-request values. */
class CaptureRequestOptions private constructor(val values: Map<CaptureRequest.Key<*>, Any>) {

    /** Builds [CaptureRequestOptions]. */
    class Builder {
        private val values = linkedMapOf<CaptureRequest.Key<*>, Any>()

        fun <T : Any> setCaptureRequestOption(key: CaptureRequest.Key<T>, value: T): Builder = apply { values[key] = value }
        fun build(): CaptureRequestOptions = CaptureRequestOptions(values.toMap())
    }
}
