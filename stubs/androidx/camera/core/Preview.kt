// Stand-in for CameraX (not served by any registry here): only the members this app calls.
package androidx.camera.core

import android.hardware.camera2.CameraCaptureSession
import android.view.Surface
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.util.concurrent.Executor

/** The preview use case: hands its frames to the surface a [SurfaceProvider] gives it. */
class Preview private constructor(
    val resolutionSelector: ResolutionSelector?,
    val sessionCaptureCallback: CameraCaptureSession.CaptureCallback?,
) {
    /** Display rotation (a Surface.ROTATION_* constant) the output is meant for. */
    var targetRotation: Int = Surface.ROTATION_0

    /** Set by [setSurfaceProvider]; a bound camera asks it for a surface once it streams. */
    private var surfaceProvider: SurfaceProvider? = null
    private var surfaceProviderExecutor: Executor? = null

    /** Supplies the surface the camera draws into. */
    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    /** Registers [provider], to be called on [executor]. With no camera here it is never asked. */
    fun setSurfaceProvider(executor: Executor, provider: SurfaceProvider) {
        surfaceProviderExecutor = executor
        surfaceProvider = provider
    }

    /** Builds a [Preview]. */
    class Builder {
        private var resolutionSelector: ResolutionSelector? = null
        internal var sessionCaptureCallback: CameraCaptureSession.CaptureCallback? = null

        fun setResolutionSelector(selector: ResolutionSelector): Builder = apply { resolutionSelector = selector }

        fun build(): Preview = Preview(resolutionSelector, sessionCaptureCallback)
    }
}
