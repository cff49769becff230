// Stand-in for CameraX (not served by any registry here): only the members this app calls.
// No camera device is rebuilt: binding succeeds, but no surface is ever requested, so no frame comes.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

/** Binds camera use cases to a lifecycle, one process-wide instance. */
class ProcessCameraProvider private constructor() {

    /** Unbinds every use case; nothing is held, as no camera is. */
    fun unbindAll() {}

    /** Binds [preview] to [lifecycleOwner] on the camera [cameraSelector] picks. */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, preview: Preview): Camera {
        return object : Camera {
            override val cameraInfo = object : CameraInfo {}
            override val cameraControl = object : CameraControl {}
        }
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        /** The provider, as a future that is already complete. */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { completer ->
                completer.set(instance)
                "ProcessCameraProvider"
            }
    }
}
