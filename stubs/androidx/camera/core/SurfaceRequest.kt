// Stand-in for CameraX (not served by any registry here): only the members this app calls.
package androidx.camera.core

import android.util.Size
import android.view.Surface
import androidx.core.util.Consumer
import java.util.concurrent.Executor

/**
 * A camera's request for a surface of [resolution] to draw its frames into. The stand-in camera
 * never streams, so it never makes one; the members keep what they are given.
 */
class SurfaceRequest(val resolution: Size) {

    /** How the buffers are to be turned for display. */
    class TransformationInfo(val rotationDegrees: Int)

    /** Told when the [TransformationInfo] changes. */
    fun interface TransformationInfoListener {
        fun onTransformationInfoUpdate(info: TransformationInfo)
    }

    /** Why a provided surface was let go. */
    class Result(val surface: Surface)

    private var declined = false
    private var transformationListener: TransformationInfoListener? = null
    private var surface: Surface? = null
    private var resultListener: Consumer<Result>? = null

    /** Declines the request. */
    fun willNotProvideSurface(): Boolean {
        declined = true
        return true
    }

    /** Registers [listener], to be called on [executor] with the buffers' rotation. */
    fun setTransformationInfoListener(executor: Executor, listener: TransformationInfoListener) {
        transformationListener = listener
    }

    /** Answers the request with [surface]; [resultListener] is called once the camera is done with it. */
    fun provideSurface(surface: Surface, executor: Executor, resultListener: Consumer<Result>) {
        this.surface = surface
        this.resultListener = resultListener
    }
}
