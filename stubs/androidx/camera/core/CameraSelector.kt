// Stand-in for CameraX (not served by any registry here): only the members this app calls.
package androidx.camera.core

/** Which camera a use case binds to. */
class CameraSelector private constructor(val facingBack: Boolean) {
    companion object {
        /** The main rear-facing camera. */
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(facingBack = true)
    }
}
