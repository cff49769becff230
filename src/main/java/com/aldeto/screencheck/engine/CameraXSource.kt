package com.aldeto.screencheck.engine

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.CameraSelector
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.aldeto.screencheck.gl.Gl
import java.util.concurrent.Executor

/** CameraX backend. Binds a `Preview` into our GL-bound `SurfaceTexture` for the frames; frame
 *  timestamps come from the `SurfaceTexture` (ns → s). Intrinsics are derived from `Camera2CameraInfo`
 *  (focal length + physical sensor size + active-array size), flicker from Camera2 capture metadata.
 *  No tracking pose is provided. */
class CameraXSource(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
) : FrameSource {

    override val name = "Camera"
    override val wantsContinuousRendering = false

    private val mainExecutor: Executor get() = ContextCompat.getMainExecutor(context)

    private var cameraTexture = 0
    private var surfaceTexture: SurfaceTexture? = null
    private val texMatrix = FloatArray(16)

    /**
     * Defaults until the first surface request reports the real resolution.
     */
    @Volatile private var bufferSize = Size(1920, 1080)
    @Volatile private var bufferRotation = 90
    @Volatile private var flicker: Int? = null   // 50/60, from Camera2 capture metadata; null if not yet seen
    private var intrinsics: DoubleArray? = null  // [fx, fy, cx, cy] on the buffer frame, or null if unavailable
    private var lastTimestamp = 0L

    private var provider: ProcessCameraProvider? = null
    private var camera: androidx.camera.core.Camera? = null
    private var preview: androidx.camera.core.Preview? = null

    override fun onGlReady(requestRender: () -> Unit) {
        // Guards against a second texture on repeated calls; after onGlContextLost resets the id
        // to 0, a fresh texture is created.
        if (cameraTexture != 0) return
        cameraTexture = Gl.createExternalTexture()
        surfaceTexture = SurfaceTexture(cameraTexture).also {
            // The listener runs on the main looper and only asks for a render; the frame itself is
            // latched later in update on the GL thread.
            it.setOnFrameAvailableListener({ requestRender() }, Handler(Looper.getMainLooper()))
        }
        // Binding is posted to the main thread, where CameraX expects bindToLifecycle to be
        // called.
        Handler(Looper.getMainLooper()).post { bind() }
    }

    private fun bind() {
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            val p = future.get()
            provider = p

            val preview = androidx.camera.core.Preview.Builder()
                .setResolutionSelector(
                    ResolutionSelector.Builder()
                        .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
                        .setResolutionStrategy(
                            ResolutionStrategy(
                                Size(1920, 1080),
                                3,
                            ),
                        )
                        .build(),
                )
                .also { builder ->
                    Camera2Interop.Extender(builder).setSessionCaptureCallback(object : CameraCaptureSession.CaptureCallback() {
                        override fun onCaptureCompleted(
                            session: CameraCaptureSession,
                            request: CaptureRequest,
                            result: TotalCaptureResult,
                        ) {
                            // Overwritten on every completed capture, so a result reporting no
                            // 50/60 Hz flicker resets this to null. Written from the capture
                            // callback thread, hence @Volatile.
                            flicker = when (result.get(CaptureResult.STATISTICS_SCENE_FLICKER)) {
                                CaptureResult.STATISTICS_SCENE_FLICKER_50HZ -> 50
                                CaptureResult.STATISTICS_SCENE_FLICKER_60HZ -> 60
                                else -> null
                            }
                        }
                    })
                }
                .build()
                .also {
                    it.setSurfaceProvider(mainExecutor) { request ->
                        val st = surfaceTexture
                        // The GL texture is gone (context lost or released), so the surface
                        // request is declined.
                        if (st == null) { request.willNotProvideSurface(); return@setSurfaceProvider }
                        bufferSize = request.resolution
                        // Intrinsics computed at bind time assumed the default size; the next frame
                        // recomputes them for this one.
                        intrinsics = null
                        // The producer must fill buffers at the requested size; bufferSize is
                        // stored first so intrinsics and frames use the same dimensions.
                        st.setDefaultBufferSize(request.resolution.width, request.resolution.height)
                        request.setTransformationInfoListener(mainExecutor) { info ->
                            bufferRotation = info.rotationDegrees
                        }
                        val surface = Surface(st)
                        // The Surface is released only once CameraX reports it has finished with
                        // it.
                        request.provideSurface(surface, mainExecutor) {
                            surface.release()
                        }
                    }
                }

            this.preview = preview
            // Clears earlier bindings so a rebind after pause never stacks a second Preview.
            p.unbindAll()
            val cam = p.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview)
            camera = cam
            // Populate intrinsics once the camera is bound (they depend on the bound camera + buffer size).
            intrinsics = computeIntrinsics(cam)
        }, mainExecutor)
    }

    // ── Intrinsics from Camera2 characteristics (+ the active-array size) ────
    private fun computeIntrinsics(camera: androidx.camera.core.Camera): DoubleArray? = runCatching {
        val ci = Camera2CameraInfo.from(camera.cameraInfo)
        val focalLengths = ci.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
            ?.takeIf { it.isNotEmpty() } ?: return@runCatching null
        val f = focalLengths.first()                                    // first listed focal length
        val sensor = ci.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
            ?: return@runCatching null
        val active = ci.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
            ?: return@runCatching null

        // focal in mm → pixels on the full active array
        val fxArray = f / sensor.width * active.width()
        // Example: f = 4.0 mm, sensor 6.4 mm wide, active 4000 px wide gives fxArray = 2500 px,
        // which becomes 1200 px after a 0.48 scale.
        val fyArray = f / sensor.height * active.height()
        // The delivered buffer is a centre-crop of the active array to its own aspect; scale f to the buffer.
        val bw = bufferSize.width.toDouble()
        val bh = bufferSize.height.toDouble()
        // The crop keeps whichever axis fills the buffer. Example: active 4000×3000, buffer
        // 1920×1080 gives scale = max(0.48, 0.36) = 0.48.
        val scale = maxOf(bw / active.width(), bh / active.height())
        // The principal point is taken as the buffer centre, e.g. (960, 540) for 1920×1080.
        doubleArrayOf(fxArray * scale, fyArray * scale, bw / 2.0, bh / 2.0)
    }.getOrNull()

    // ── Per-frame: latch the newest preview frame into the external texture ────
    override fun update(displayRotation: Int, viewWidth: Int, viewHeight: Int): CameraFrame? {
        val st = surfaceTexture ?: return null
        // updateTexImage can throw; swallow so one bad poll doesn't kill the renderer.
        try { st.updateTexImage() } catch (e: Throwable) { return null }
        // An unchanged timestamp means updateTexImage latched nothing new, and 0 means no frame
        // has arrived yet.
        if (st.timestamp == lastTimestamp || st.timestamp == 0L) return null  // no new frame yet
        lastTimestamp = st.timestamp

        // texMatrix is reused between frames, so each CameraFrame receives its own copy.
        st.getTransformMatrix(texMatrix)
        preview?.targetRotation = ArCoreSource.surfaceRotation(displayRotation)   // follow display rotation changes

        val bw = bufferSize.width
        val bh = bufferSize.height
        // Prefer Camera2 calibration (cached or computed now); approximate only as a last resort.
        val ik = intrinsics ?: camera?.let { computeIntrinsics(it) }?.also { intrinsics = it }

        // Intrinsics in buffer pixels: [fx, fy, cx, cy]. Approximated when calibration is unreadable.
        val fx = ik?.get(0) ?: (bw * 0.8)

        return CameraFrame(
            timestamp = st.timestamp / 1_000_000_000.0,
            oesTexture = cameraTexture,
            uv = rotatedCornerUv(bufferRotation),
            texMatrix = texMatrix.copyOf(),
            sensorWidth = bw, sensorHeight = bh, rotationDegrees = bufferRotation,
            fx = fx,
            fy = ik?.get(1) ?: fx,                    // approximate square fallback if fy unavailable
            cx = ik?.get(2) ?: (bw / 2.0),
            cy = ik?.get(3) ?: (bh / 2.0),
            cameraTransform = null, orientedTransform = null,
            trackingState = "notAvailable",           // polled, not tracked
            depth = null,
            setKelvin = null,                         // no light estimate from CameraX
            flickerHz = flicker,                      // from Camera2 STATISTICS_SCENE_FLICKER capture metadata
        )
    }

    /**
     * The camera stays bound. The next onGlReady sees a 0 id and builds a new texture and
     * SurfaceTexture.
     */
    override fun onGlContextLost() {
        surfaceTexture?.release()
        surfaceTexture = null
        cameraTexture = 0
    }

    // ── Exposure lock: AE + AWB lock via the Camera2 CaptureRequest options. ──
    override fun setExposureLocked(locked: Boolean): Boolean {
        // With no bound camera the lock is not applied, and false reports that to the caller.
        val cam = camera ?: return false
        val options = CaptureRequestOptions.Builder()
            .setCaptureRequestOption(CaptureRequest.CONTROL_AE_LOCK, locked)
            .setCaptureRequestOption(CaptureRequest.CONTROL_AWB_LOCK, locked)
            .build()
        // AE and AWB are locked or unlocked together in one request.
        Camera2CameraControl.from(cam.cameraControl).setCaptureRequestOptions(options)
        return true
    }

    /**
     * The camera is rebound only if bind already ran once and pause has cleared the camera.
     */
    override fun resume() {
        // pause() unbinds the camera; rebind when we come back.
        if (provider != null && camera == null) Handler(Looper.getMainLooper()).post { bind() }
    }

    override fun pause() {
        // Posted to the main thread for unbindAll. Clearing the camera here lets resume detect
        // that a rebind is needed.
        Handler(Looper.getMainLooper()).post {
            provider?.unbindAll()
            camera = null
        }
    }

    override fun release() {
        // The unbind happens later on the main thread, but the SurfaceTexture is released right
        // away.
        pause()
        surfaceTexture?.release()
        surfaceTexture = null
    }
}
