/*
 * Runs a live matte preview on the GLSurfaceView's render thread. Each drawn frame first drains
 * queued GL tasks, then asks the current FrameSource for a frame, or renders a synthetic demo
 * scene when the source is the demo. If the pacer accepts the frame, it is rendered into a working
 * raster, masked, placed over a background plate, composited and presented. Callers on other
 * threads reach the GL thread in two ways: onGl queues plain tasks, and request queues blocks that
 * run against the frame just processed and post their Result to the main looper. Small readbacks
 * feed segmentation and a periodic analysis, which runs on a single-thread executor and publishes
 * into the shared state flow.
 */
package com.aldeto.screencheck.engine

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.Surface
import com.aldeto.screencheck.core.AdaptiveResolution
import com.aldeto.screencheck.core.AnalysisMath
import com.aldeto.screencheck.core.AutoKeyMath
import com.aldeto.screencheck.core.AutoKeySuggestion
import com.aldeto.screencheck.core.BackgroundPlateMotion
import com.aldeto.screencheck.core.BackgroundTrackingMode
import com.aldeto.screencheck.core.CameraRayMapping
import com.aldeto.screencheck.core.CleanPlateMath
import com.aldeto.screencheck.core.CleanPlateStatus
import com.aldeto.screencheck.core.CompositeParameters
import com.aldeto.screencheck.core.DemoScene
import com.aldeto.screencheck.core.DepthCalibrationMath
import com.aldeto.screencheck.core.DepthOfFieldMath
import com.aldeto.screencheck.core.DepthPointCloud
import com.aldeto.screencheck.core.DeviceFieldOfView
import com.aldeto.screencheck.core.FramePacer
import com.aldeto.screencheck.core.KeyCheckDetail
import com.aldeto.screencheck.core.KeyCheckGrid
import com.aldeto.screencheck.core.KeyCheckIssue
import com.aldeto.screencheck.core.KeyCheckIssueKind
import com.aldeto.screencheck.core.KeyCheckMath
import com.aldeto.screencheck.core.KeyCheckSeverity
import com.aldeto.screencheck.core.KeyCheckTracker
import com.aldeto.screencheck.core.LightMatchMath
import com.aldeto.screencheck.core.LightSampleMath
import com.aldeto.screencheck.core.LiveDeviceCapabilities
import com.aldeto.screencheck.core.LiveFrameProcessingPlan
import com.aldeto.screencheck.core.LiveKeyColor
import com.aldeto.screencheck.core.LiveMatteMode
import com.aldeto.screencheck.core.LivePreviewInspection
import com.aldeto.screencheck.core.LivePreviewPerformance
import com.aldeto.screencheck.core.LivePrevisSettings
import com.aldeto.screencheck.core.LiveSessionState
import com.aldeto.screencheck.core.Mat3
import com.aldeto.screencheck.core.Mat4
import com.aldeto.screencheck.core.MatteReadiness
import com.aldeto.screencheck.core.PanoramaMath
import com.aldeto.screencheck.core.PlatePlacement
import com.aldeto.screencheck.core.PrevisBackgroundPreset
import com.aldeto.screencheck.core.ReadinessScore
import com.aldeto.screencheck.core.SC
import com.aldeto.screencheck.core.SampledKeyColor
import com.aldeto.screencheck.core.ScreenEvennessMeasurement
import com.aldeto.screencheck.core.ScreenMeasurementMath
import com.aldeto.screencheck.core.ScreenPlane
import com.aldeto.screencheck.core.ScreenPlaneFitting
import com.aldeto.screencheck.core.Vec2
import com.aldeto.screencheck.core.Vec3
import com.aldeto.screencheck.core.WaveformMath
import com.aldeto.screencheck.core.WorldAnchoredPlate
import com.aldeto.screencheck.core.project
import com.aldeto.screencheck.gl.BackgroundPlate
import com.aldeto.screencheck.gl.EglOutput
import com.aldeto.screencheck.gl.Gl
import com.aldeto.screencheck.gl.RecordableConfigChooser
import com.aldeto.screencheck.gl.RenderPipeline
import com.aldeto.screencheck.gl.RenderTarget
import com.aldeto.screencheck.gl.ShaderLibrary
import com.aldeto.screencheck.segmentation.Segmenters
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The real-time matte preview engine.
 *
 * One GLSurfaceView renderer drives masking, background tracking, compositing and readout. Each
 * processed frame is rendered into a working texture and then composited for the on-device
 * preview, the registered [FrameOutput]s and the external surface.
 *
 * Segmentation is fed asynchronously from downscaled readbacks, and analysis runs on a background
 * executor so the GL thread does not wait on it.
 */
class LivePrevisEngine(private val context: Context) : GLSurfaceView.Renderer {

    /**
     * Every state change goes through publish, which uses MutableStateFlow.update. Changes from
     * the GL thread, the analysis executor and the main thread therefore each apply atomically to
     * the latest value.
     */
    private val _state = MutableStateFlow(EngineState())
    val state: StateFlow<EngineState> = _state.asStateFlow()

    /**
     * Written by update on any thread. process and renderBackground read it once into a local, so
     * one frame works from one snapshot.
     */
    @Volatile var settings = LivePrevisSettings()
        private set
    /**
     * Passed to source.update on every drawn frame.
     */
    @Volatile var displayRotation = 0
    /**
     * Plans are resolved against these defaults until useSource supplies the source's real
     * capabilities.
     */
    @Volatile var capabilities = LiveDeviceCapabilities(false, false, false, true)
        private set
    /**
     * When false, process skips the on-screen present and redraw clears to black. Outputs and the
     * external surface still receive frames.
     */
    @Volatile var isPreviewVisible = true

    // --- Threads
    private val main = Handler(Looper.getMainLooper())
    /**
     * Only one analysis runs at a time. usePlate also routes through here before queuing its GL
     * task, so a plate change waits behind any analysis in progress.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    /**
     * Drained in FIFO order at the start of onDrawFrame. release also drains it through
     * queueEvent.
     */
    private val glTasks = ConcurrentLinkedQueue<() -> Unit>()

    // --- GL-thread state
    private var view: GLSurfaceView? = null
    /**
     * Starting with the demo source means the engine shows the demo scene before any camera is
     * attached.
     */
    private var source: FrameSource = DemoSource()
    private var pipeline: RenderPipeline? = null
    private var shaders: ShaderLibrary? = null
    private var plate: BackgroundPlate? = null
    private val segmenters = Segmenters()
    private val outputs = mutableListOf<FrameOutput>()
    private var external: EglOutput? = null
    /**
     * Starts at 1 rather than 0 so that sizes passed to source.update and present are never zero
     * before onSurfaceChanged runs.
     */
    private var viewWidth = 1
    private var viewHeight = 1
    /**
     * onDrawFrame recomputes the target on every frame from the quality setting and the thermal
     * flag, so this target is only the initial value.
     */
    private val pacer = FramePacer(targetFramesPerSecond = 30.0, sourceFramesPerSecond = 60.0)
    private val adaptive = AdaptiveResolution()
    private var lastFrame: CameraFrame? = null
    /**
     * Incremented only for frames accepted by the pacer. It is passed to
     * CompositeParameters.resolve.
     */
    private var frameNumber: Long = 0
    /**
     * Records whether the last processed frame was presented from pipeline.display. redraw then
     * repeats the same target instead of switching to the unassisted composite.
     */
    private var displayUsesAssists = false

    // Demo state
    private var demoTexture = 0
    private var demoPerson: ByteArray? = null
    /**
     * The initial (0, 0) never equals a real render size, so renderDemo allocates its texture on
     * first use.
     */
    private var demoSize = 0 to 0
    private var demoFrameTime = -1.0

    // Analysis plumbing
    private val tracker = KeyCheckTracker()
    /**
     * Timestamps in seconds, from the same clock as now. Analysis is spaced at least 0.4 s apart
     * and the coverage readout at least 0.25 s apart.
     */
    private var lastAnalysis = 0.0
    private var lastCoverage = 0.0
    private var lastSubjectSubmit = 0.0
    private var lastPersonSubmit = 0.0
    /**
     * Set on the GL thread just before work is handed to the executor. The executor clears it
     * through onGl, so only the GL thread ever writes it.
     */
    private var analysisInFlight = false

    // Background and screen-plane state (GL thread)
    private var plateReference: Mat4? = null
    /**
     * Rebuilt when it is null or when the coerced plate distance no longer equals
     * anchoredDistance.
     */
    private var anchoredPlate: WorldAnchoredPlate? = null
    private var anchoredDistance = 0.0
    /**
     * Set by calibrateScreenDepth and cleared by unlockScreenPlane. While set, it is converted
     * into camera space on every frame that has a pose.
     */
    private var worldScreenPlane: ScreenPlane? = null
    /**
     * Overwritten on every processed frame, and null for demo frames. latestDepth is replaced only
     * when a frame carries depth, so it keeps the last depth seen.
     */
    private var latestPose: Mat4? = null
    private var latestDepth: DepthFrame? = null

    // Clean-plate capture plumbing
    private var cleanPlateFramesLeft = 0
    private var cleanPlateCallback: ((Result<Unit>) -> Unit)? = null
    /**
     * The pose at the final capture frame. Later poses are compared with it to report drift; while
     * it is null, no drift is tracked.
     */
    private var cleanPlateReference: Mat4? = null

    // Upload bookkeeping
    private var uploadedPerson = -1
    private var uploadedExtra = -1

    private var fpsWindowStart = 0.0
    private var fpsCount = 0
    private var hasDisplayed = false
    private var lastThermalCheck = 0.0
    /**
     * Volatile because currentPlan reads it from any thread, not only on the GL thread where
     * checkThermals writes it.
     */
    @Volatile private var thermalReduced = false

    /**
     * Drained only inside process, after the output fan-out. Requests wait while frames are
     * skipped by the pacer, missing from the source, or stopped at the missing-plate check.
     */
    private val frameRequests = ConcurrentLinkedQueue<(FrameContext) -> Unit>()

    /**
     * The receiver for request blocks. It carries the pipeline and the working size of the frame
     * that was just processed, so readbacks match that raster.
     */
    inner class FrameContext(
        val pipeline: RenderPipeline,
        val frame: CameraFrame?,
        val workingWidth: Int,
        val workingHeight: Int,
    )

    // ------------------------------------------------------------------ lifecycle

    fun attach(glView: GLSurfaceView) {
        view = glView
        // GLSurfaceView requires the client version and the config chooser to be set before
        // setRenderer. Render mode is set only after the renderer exists, as the view requires.
        glView.setEGLContextClientVersion(3)
        glView.setEGLConfigChooser(RecordableConfigChooser())
        // Keeps the context across pauses where the device allows it. When the context is lost
        // anyway, onSurfaceCreated sees a non-null pipeline and drops stale handles.
        glView.preserveEGLContextOnPause = true
        glView.setRenderer(this)
        glView.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
    }

    /**
     * Capabilities are set immediately so that currentPlan, inside the queued task, sees the new
     * source's values. The source swap is also immediate, but the old source is paused and
     * released only on the GL thread.
     */
    fun useSource(next: FrameSource, caps: LiveDeviceCapabilities) {
        capabilities = caps
        val previous = source
        source = next
        onGl {
            previous.pause()
            previous.release()
            next.onGlReady { view?.requestRender() }
            runCatching {
                // Depth assist is configured before resume. A failure from either call publishes
                // Failed, which overwrites the Starting state published below, because this task
                // runs after that publish.
                if (next is ArCoreSource) next.configure(currentPlan().usesDepthAssist)
                next.resume()
            }.onFailure { error ->
                publish { it.copy(session = LiveSessionState.Failed(error.message ?: "The camera could not start.")) }
            }
            // Mask history from the old source is dropped so that the new source's first masks do
            // not build on it.
            pipeline?.resetMaskHistory()
            // Makes countFrame publish the running (or demo) session on the first frame processed
            // from the new source.
            hasDisplayed = false
        }
        publish { it.copy(session = if (next is DemoSource) LiveSessionState.Demo else LiveSessionState.Starting, sourceName = next.name) }
    }

    fun update(newSettings: LivePrevisSettings) {
        val previous = settings
        settings = newSettings
        // A change of matte mode or key colour makes earlier issues meaningless, so the tracker
        // and the published readings are cleared together.
        if (previous.matteMode != newSettings.matteMode || previous.keyColor != newSettings.keyColor) {
            synchronized(tracker) { tracker.reset() }
            publish { it.copy(issues = emptyList(), readiness = null, lightMatch = null) }
        }
        if (previous.backgroundTracking != newSettings.backgroundTracking ||
            previous.plateDistance != newSettings.plateDistance
        ) recenterBackground()
        val activeSource = source
        // Depth is reconfigured only when the plan differs from the published depthActive. On
        // failure depthActive stays unchanged, so a later update tries again.
        if (activeSource is ArCoreSource) {
            val plan = currentPlan()
            if (plan.usesDepthAssist != _state.value.depthActive) {
                runCatching { activeSource.configure(plan.usesDepthAssist) }
                    .onSuccess { publish { it.copy(depthActive = plan.usesDepthAssist) } }
            }
        }
        // Object masks are dropped whenever the settings no longer call for them, so stale object
        // masks do not linger into a later enable.
        if (!newSettings.matteMode.isSubjectMode || !newSettings.objectAssist) segmenters.clearObjects()
    }

    fun usePlate(next: BackgroundPlate.Source) {
        analysisExecutor.execute {
            onGl {
                // Runs on the GL thread because the plate owns GL textures. Recentring follows so
                // tracking restarts from the new plate.
                plate?.load(next)
                recenterBackground()
            }
        }
    }

    /**
     * outputs is only touched on the GL thread, which is why both changes are queued instead of
     * applied directly.
     */
    fun addOutput(output: FrameOutput) = onGl { outputs.add(output) }
    fun removeOutput(output: FrameOutput) = onGl { outputs.remove(output) }

    /** Attaches (or detaches, with null) the external output surface. */
    fun setExternalSurface(surface: Surface?) = onGl {
        // The old surface is released before the new one is made. If EglOutput construction
        // throws, external stays null and no external output is drawn.
        external?.release()
        external = surface?.let { runCatching { EglOutput(it) }.getOrNull() }
    }

    fun onResume() {
        view?.onResume()
        // The view is resumed first so its GL thread runs and drains this queued task.
        onGl { source.resume(); plate?.resumeVideo() }
    }

    /** Pauses the source, the plate video and the GL surface. */
    fun onPause() {
        onGl { source.pause(); plate?.pauseVideo() }
        view?.onPause()
        // Published at once on the caller's thread, without waiting for the queued pause to run.
        publish { it.copy(session = if (source is DemoSource) LiveSessionState.Demo else LiveSessionState.Interrupted) }
    }

    /** Halts the camera and hides the preview without pausing the GL surface. */
    fun pauseSource() {
        // The GL surface keeps drawing, so redraw clears the view to black while the source is
        // halted.
        isPreviewVisible = false
        onGl { source.pause(); plate?.pauseVideo() }
        publish { it.copy(session = if (source is DemoSource) LiveSessionState.Demo else LiveSessionState.Interrupted) }
    }

    fun resumeSource() {
        isPreviewVisible = true
        // Resetting this makes the next processed frame publish the running session again.
        hasDisplayed = false
        onGl {
            runCatching { source.resume() }.onFailure { error ->
                publish { it.copy(session = LiveSessionState.Failed(error.message ?: "The camera could not start.")) }
            }
            plate?.resumeVideo()
        }
    }

    fun release() {
        onGl {
            // These releases run on the GL thread, where the GL resources were created.
            source.release()
            plate?.release()
            pipeline?.release()
            shaders?.release()
            external?.release()
        }
        // A paused surface draws no frame to drain the queue, but its GL thread still runs events.
        view?.queueEvent { while (true) (glTasks.poll() ?: break)() }
        // Segmenters and the executor stop immediately. The GL resources are released when the
        // next frame or that event drains the task queue.
        segmenters.close()
        analysisExecutor.shutdown()
    }

    /**
     * requestRender makes sure a frame, and therefore the drain, is scheduled soon after the task
     * is queued.
     */
    private fun onGl(task: () -> Unit) {
        glTasks.add(task)
        view?.requestRender()
    }

    private fun publish(change: (EngineState) -> EngineState) {
        _state.update(change)
    }

    /**
     * A kept seed counts toward the plan even when object assist is off, so a kept object keeps
     * subject segmentation running.
     */
    private fun currentPlan(): LiveFrameProcessingPlan =
        LiveFrameProcessingPlan.resolve(settings, capabilities, thermalReduced, segmenters.keptSeed != null)

    // ------------------------------------------------------------------ renderer

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // A non-null pipeline means a previous surface existed, so every handle tied to the old
        // context must be forgotten before new ones are made.
        if (pipeline != null) {
            // The GL context was recreated: drop stale handles.
            source.onGlContextLost()
            // Zeroing the demo texture forces a new allocation, and -1 forces both masks to be
            // uploaded again into the new textures.
            demoTexture = 0; uploadedPerson = -1; uploadedExtra = -1
            // Dropped without release. The external output stays off until setExternalSurface is
            // called again.
            external = null
        }
        shaders = ShaderLibrary(context.assets)
        pipeline = RenderPipeline(shaders!!)
        // A shader failure is published, but set-up continues and the pipeline stays assigned, so
        // the draw loop keeps running against it.
        runCatching { pipeline!!.prepareAll() }.onFailure { error ->
            publish { it.copy(session = LiveSessionState.Failed("Shaders failed to compile: ${error.message}")) }
        }
        // Every new context starts from the soundstage preset, so a plate chosen earlier must be
        // loaded again through usePlate.
        plate = BackgroundPlate(pipeline!!, shaders!!).also {
            it.load(BackgroundPlate.Source.Preset(PrevisBackgroundPreset.SOUNDSTAGE))
        }
        source.onGlReady { view?.requestRender() }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
    }

    override fun onDrawFrame(gl: GL10?) {
        while (true) {
            val task = glTasks.poll() ?: break
            task()
        }
        val pipeline = this.pipeline ?: return
        // Seconds on a monotonic clock. The pacer, the analysis timers, the thermal check and the
        // fps window all use it.
        val now = System.nanoTime() / 1e9
        plate?.update(now)
        checkThermals(now)

        val frame = source.update(displayRotation, viewWidth, viewHeight)
        val isDemo = source is DemoSource
        // A camera with no new frame shows the previous output. The demo source continues with a
        // null frame and renders its own scene.
        if (frame == null && !isDemo) {
            redraw(pipeline)
            return
        }

        // Demo frames are paced on the wall clock because they carry no camera timestamp.
        val frameTime = frame?.timestamp ?: now
        // If the quality setting yields 30 fps, thermal reduction lowers the target to 30 × 0.67 =
        // 20.1 fps.
        pacer.targetFramesPerSecond = settings.previewQuality.targetFramesPerSecond(capabilities.performanceTier) *
            (if (thermalReduced) 0.67 else 1.0)
        if (!pacer.shouldAccept(frameTime)) {
            redraw(pipeline)
            return
        }

        frameNumber += 1
        lastFrame = frame
        val processed = process(pipeline, frame, frameTime, now)
        // process returns false only when no plate exists. In that case the previous output is
        // shown again.
        if (!processed) redraw(pipeline)
    }

    private fun redraw(pipeline: RenderPipeline) {
        val assisted = pipeline.display
        // Falls back to the plain composite when the assisted target was never allocated or was
        // not used for the last frame.
        val frameToShow = if (assisted.isAllocated && displayUsesAssists) assisted else pipeline.composite
        if (frameToShow.isAllocated && isPreviewVisible) {
            pipeline.present(frameToShow.texture, frameToShow.width, frameToShow.height, viewWidth, viewHeight, fill = true)
        } else {
            // Never present an unwritten (possibly uninitialised) target; a hidden preview is cleared too.
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
            GLES30.glClearColor(0f, 0f, 0f, 1f)
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        }
    }

    private fun process(pipeline: RenderPipeline, frame: CameraFrame?, timestamp: Double, now: Double): Boolean {
        val s = settings
        val plan = currentPlan()

        // 1. Working raster at the camera's upright aspect, widened by the anamorphic de-squeeze.
        val (workingWidth, workingHeight) = if (frame != null) {
            // A rotation of 90 or 270 swaps the sensor axes. For example, a 4032×3024 sensor at
            // 90° becomes 3024×4032 upright, before the de-squeeze widens it.
            val rotated = frame.rotationDegrees % 180 == 90
            val uprightWidth = (if (rotated) frame.sensorHeight else frame.sensorWidth).toDouble()
            val uprightHeight = (if (rotated) frame.sensorWidth else frame.sensorHeight).toDouble()
            workingSize(uprightWidth * s.anamorphicDeSqueeze.raw, uprightHeight)
        } else {
            // Without a camera frame, the working raster assumes a 720×1280 portrait source.
            workingSize(720.0 * s.anamorphicDeSqueeze.raw, 1280.0)
        }

        // 2. Filmed screen -> working texture.
        if (frame != null) {
            pipeline.renderCamera(frame.oesTexture, frame.uv, frame.texMatrix, workingWidth, workingHeight)
        } else renderDemo(pipeline, now, workingWidth, workingHeight)

        // 3. Frustum mapping (authoritative when intrinsics exist) and device FOV for plates.
        val mapping = (frame?.let {
            CameraRayMapping.fromIntrinsics(
                it.fx, it.fy, it.cx, it.cy, it.sensorWidth.toDouble(), it.sensorHeight.toDouble(),
                it.rotationDegrees, workingWidth.toDouble(), workingHeight.toDouble(), s.anamorphicDeSqueeze.raw,
            )
        }) ?: CameraRayMapping.synthetic(workingWidth.toDouble(), workingHeight.toDouble())
        val fov = frame?.let {
            DeviceFieldOfView.make(
                it.fx, it.fy, it.sensorWidth.toDouble(), it.sensorHeight.toDouble(), isPortrait = it.rotationDegrees % 180 == 90,
                horizontalSqueeze = s.anamorphicDeSqueeze.raw,
            )
        } ?: DeviceFieldOfView(
            horizontal = Math.toRadians(60.0) * workingWidth / maxOf(workingWidth, workingHeight),
            vertical = Math.toRadians(60.0) * workingHeight / maxOf(workingWidth, workingHeight),
        )
        latestPose = frame?.cameraTransform
        // Depth is kept from the last frame that had it, for calibrateScreenDepth to use later.
        frame?.depth?.let { latestDepth = it }

        // 4. Clean-plate capture and stillness tracking.
        updateCleanPlate(pipeline, frame?.cameraTransform, workingWidth, workingHeight)

        // 5. Feed segmentation asynchronously.
        submitSegmentation(pipeline, plan, now, workingWidth, workingHeight)

        // 6. Alpha pipeline.
        val cleanTexture = if (pipeline.cleanPlateMatchesWorking && _state.value.cleanPlate.isUsable)
            pipeline.cleanPlateTexture else null
        val fallbackNeeded = s.matteMode == LiveMatteMode.SMART_BACKGROUND ||
            (s.matteMode == LiveMatteMode.CLEAN_PLATE && cleanTexture == null)
        // Demo frames ignore the segmenter so that the demo's own mask is used instead.
        val person = if (frame == null && plan.usesPersonMask) null else segmenters.person
        // The demo's own mask counts only for demo frames, not for a camera that has no mask yet.
        val hasPerson = plan.usesPersonMask && (person != null || (frame == null && demoPerson != null))
        val assist = segmenters.extraMask(plan.usesObjectMask)
        val depth = if (plan.usesDepthAssist) frame?.depth else null
        // A matte is built only when the plan needs a subject mask and at least one source exists:
        // person, extra mask or depth. Otherwise one of the two fixed mask textures is used.
        val matteTexture = if (plan.needsSubjectMask && (hasPerson || assist != null || depth != null)) {
            if (frame == null && hasPerson) {
                demoPerson?.let { mask ->
                    if (uploadedPerson != -2) {
                        // The direct buffer is rewound to position 0 so that the upload reads the
                        // mask from its start.
                        pipeline.personTexture.upload(demoSize.first, demoSize.second, ByteBuffer.allocateDirect(mask.size).put(mask).position(0))
                        uploadedPerson = -2
                    }
                }
            } else if (person != null && person.version != uploadedPerson) {
                // Camera masks are uploaded only when the segmenter has produced a new version.
                pipeline.personTexture.upload(person.width, person.height, person.direct())
                uploadedPerson = person.version
            }
            if (assist != null && assist.version != uploadedExtra) {
                pipeline.extraTexture.upload(assist.width, assist.height, assist.direct())
                uploadedExtra = assist.version
            }
            val worldPlane = worldScreenPlane
            // A calibrated world plane, moved into this frame's camera space, takes precedence
            // over a frontal plane at the configured screen distance.
            val cameraPlane = worldPlane?.let { plane -> frame?.cameraTransform?.let { plane.cameraPlane(it) } }
                ?: ScreenPlane.frontal(s.screenDistance)
            val depthInput = depth?.let {
                RenderPipeline.DepthInput(it.metres, it.confidence, it.width, it.height, it.uv)
            }
            // Depth edges are softened only in chroma modes.
            val depthSoftness = if (s.matteMode.isChroma) 0.3 else 0.0
            pipeline.buildMasks(
                RenderPipeline.MaskInputs(
                    hasPerson = hasPerson,
                    hasExtra = assist != null,
                    depth = depthInput,
                    mapping = mapping,
                    plane = cameraPlane,
                    feather = depthSoftness,
                    margin = 0.2,
                    confidenceGate = true,
                    temporalWeight = s.previewQuality.temporalWeight,
                    guidedUpsample = s.previewQuality.usesGuidedUpsample,
                )
            )
        } else if (fallbackNeeded) pipeline.failSafeMaskTexture else pipeline.emptyMaskTexture

        // By this point the masks are already built. Returning false makes onDrawFrame show the
        // previous output instead.
        val activePlate = plate ?: return false
        // 7. Background.
        renderBackground(pipeline, activePlate, frame, mapping, workingWidth, workingHeight)

        // 8. Adaptive screen map — prefer ready clean-plate data over a synthesised key map, and the
        //    exact sampled key colour when present.
        val screenMapTexture = if (s.matteMode.isChroma && s.adaptiveScreen) {
            // A usable clean plate replaces the synthesised map. Otherwise the map is derived from
            // the matte and the screen colour from fallbackScreenColor.
            if (s.useCleanPlate && cleanTexture != null) cleanTexture else
                pipeline.adaptiveScreenMap(matteTexture, s.keyColor == LiveKeyColor.BLUE,
                    fallbackScreenColor(s))
        } else null

        // 9. Composite.
        val params = CompositeParameters.resolve(s, plan, hasCleanPlate = cleanTexture != null, frameNumber)
        // The first composite uses the inspection view chosen in settings, and that view is what
        // the preview shows.
        val composite = pipeline.composite(params, matteTexture, screenMapTexture, cleanTexture,
            activePlate.average, inspection = s.inspection.kernelIndex, into = pipeline.composite)

        // 10. Assists and on-device present.
        val zebraLevel = if (s.zebras) s.zebraLevel else 0.0
        val peakingGain = if (s.focusPeaking) 6.0 else 0.0
        val display = pipeline.assists(composite, zebraLevel, peakingGain)
        // The assisted target is remembered only when assists actually produced pipeline.display.
        displayUsesAssists = display == pipeline.display
        if (isPreviewVisible) {
            pipeline.present(display.texture, display.width, display.height, viewWidth, viewHeight, fill = true)
        }

        // 11. Output fan-out and external view — deliver CLEAN frames, never debug overlays.
        val due = outputs.filter { it.wantsFrame(timestamp) }
        val needsClean = due.isNotEmpty() || external != null || frameRequests.isNotEmpty()
        // When the preview already shows the plain composite it is reused. Otherwise a second,
        // clean pass goes into compositeOnly, but only when an output, the external surface or a
        // request needs it.
        val cleanImage = when {
            s.inspection == LivePreviewInspection.COMPOSITE -> composite
            needsClean -> pipeline.composite(params, matteTexture, screenMapTexture, cleanTexture,
                activePlate.average, inspection = LivePreviewInspection.COMPOSITE.kernelIndex, into = pipeline.compositeOnly)
            else -> null
        }
        // Analysis waits for 0.4 s to pass since the last run and for the previous run to finish,
        // and runs only when at least one check is switched on.
        val analysisDue = (now - lastAnalysis >= 0.4) && !analysisInFlight &&
            (s.keyCheck || s.lightMatchCheck || s.showWaveform)
        val coverageDue = now - lastCoverage >= 0.25
        val needsMatte = analysisDue || coverageDue || due.isNotEmpty() || frameRequests.isNotEmpty()
        // The matte pass is rendered only for consumers that need it this frame. Pending requests
        // force it, so captures read this frame's matte.
        val matteImage = if (needsMatte) pipeline.composite(params, matteTexture, screenMapTexture,
            cleanTexture, activePlate.average, inspection = LivePreviewInspection.MATTE.kernelIndex, into = pipeline.matte) else null

        if (cleanImage != null) {
            // Outputs receive the matte only when the settings ask for a matte pass to be
            // recorded.
            val outputMatte = if (s.recordMattePass) matteImage else null
            val snapshot = OutputFrame(pipeline, cleanImage, outputMatte, timestamp,
                frame?.orientedTransform, fov, frame?.trackingState ?: "notAvailable")
            // Each output's failure is contained, so one failing output does not stop delivery to
            // the others.
            due.forEach { runCatching { it.submit(snapshot) } }
            external?.draw { w, h ->
                pipeline.present(cleanImage.texture, cleanImage.width, cleanImage.height, w, h, fill = false)
            }
        }

        // 12. On-demand contexts.
        while (true) {
            val request = frameRequests.poll() ?: break
            // Runs after the clean and matte passes, so request blocks read compositeOnly and
            // matte as rendered for this frame.
            runCatching { request(FrameContext(pipeline, frame, workingWidth, workingHeight)) }
        }

        // 13. Coverage readout and periodic analysis.
        if (coverageDue && matteImage != null) {
            lastCoverage = now
            // The coverage readout averages alpha over a 32×32 readback of the matte.
            val coverage = AnalysisMath.alphaAverage(pipeline.readback(matteImage.texture, 32, 32))
            publish {
                it.copy(
                    coverage = MatteReadiness.displayedCoverage(coverage, s.matteMode),
                    matteReady = MatteReadiness.isReady(coverage, s.matteMode),
                )
            }
        }
        if (analysisDue && matteImage != null) {
            lastAnalysis = now
            runAnalysis(pipeline, matteImage, frame, workingWidth, workingHeight, plan)
        }

        // Counted only for frames that reached the end of process.
        countFrame(now, frame, fov, workingWidth, workingHeight)
        return true
    }

    /**
     * Computes the downsampled working size, scaled further by the adaptive resolution and rounded
     * down to even dimensions of at least 64.
     */
    private fun workingSize(uprightWidth: Double, uprightHeight: Double): Pair<Int, Int> {
        // The base scale comes from the quality's maximum dimension, and the adaptive scale
        // multiplies it. `and 1.inv()` clears the low bit, so a rounded 1081 becomes 1080; each
        // side is at least 64.
        val base = LivePreviewPerformance.scale(uprightWidth, uprightHeight, settings.previewQuality.maximumPreviewDimension)
        val scale = base * adaptive.scale
        return maxOf(64, (uprightWidth * scale).roundToInt() and 1.inv()) to
            maxOf(64, (uprightHeight * scale).roundToInt() and 1.inv())
    }

    private fun renderDemo(pipeline: RenderPipeline, now: Double, width: Int, height: Int) {
        val renderWidth = 360
        // The demo renders at a fixed width of 360 and matches the working aspect. For example,
        // working 720×1280 gives a 360×640 demo image.
        val renderHeight = (renderWidth.toDouble() * height / width).roundToInt().coerceAtLeast(64)
        // The scene is redrawn at most 15 times a second, or at once when no texture exists or the
        // size has changed.
        if (demoTexture == 0 || now - demoFrameTime >= 1.0 / 15.0 || demoSize != renderWidth to renderHeight) {
            demoFrameTime = now
            val image = DemoScene.render(renderWidth, renderHeight, (source as? DemoSource)?.time() ?: now, settings.keyColor)
            // The texture is reallocated only when its size changes. Otherwise new pixels are
            // written into the existing texture.
            if (demoTexture == 0 || demoSize != renderWidth to renderHeight) {
                Gl.deleteTexture(demoTexture)
                demoTexture = Gl.createTexture2D(renderWidth, renderHeight)
            }
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, demoTexture)
            // Demo RGBA rows are tightly packed, so unpack alignment is set to 1 for any width.
            GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1)
            GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, renderWidth, renderHeight,
                GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, ByteBuffer.wrap(image.rgba))
            demoPerson = image.person
            demoSize = renderWidth to renderHeight
            // Forces the new demo person mask to be uploaded in process.
            uploadedPerson = -1
        }
        pipeline.renderSourceTexture(demoTexture, width, height)
    }

    private fun renderBackground(pipeline: RenderPipeline, plate: BackgroundPlate, frame: CameraFrame?, mapping: CameraRayMapping, width: Int, height: Int) {
        val s = settings
        // Matched depth of field blurs the plate as the lens would at the plate distance.
        val dofSigma = if (s.lens.matchDepthOfField) {
            // With matched depth of field, the blur is taken from the lens reading at the plate
            // distance. The larger of that and the manual blur is used.
            DepthOfFieldMath.gaussianSigma(DepthOfFieldMath.reading(s.lens, s.plateDistance).backgroundBlurFraction, width.toDouble())
        } else 0.0
        val lensSigma = maxOf(s.backgroundBlur, dofSigma)
        // Converts the blur from working-raster pixels into plate pixels by the ratio of plate
        // width to working width.
        val effectiveBlur = plate.width * lensSigma / (width * 2.1)
        val pose = frame?.cameraTransform

        if (s.backgroundTracking == BackgroundTrackingMode.PANORAMA) {
            // The first pose seen becomes the reference, and later poses rotate the panorama
            // relative to it.
            val reference = plateReference ?: pose?.also { plateReference = it }
            // Without a pose, the panorama is drawn unrotated.
            val motion = if (pose != null && reference != null) PanoramaMath.rotation(reference, pose) else Mat3.identity()
            pipeline.renderPanorama(plate.texture(effectiveBlur), mapping, motion.m.map { it.toFloat() }.toFloatArray(),
                s.backgroundOffsetX * PI, s.backgroundOffsetY * PI / 4, s.backgroundScale,
                s.backgroundBrightness, s.backgroundSaturation, plate.average)
            return
        }

        var corners: List<Vec2>? = null
        var motion: BackgroundPlateMotion? = null
        if (s.backgroundTracking == BackgroundTrackingMode.TRACKED && pose != null) {
            // The distance is coerced to at least 1.0 before anchoring.
            val distance = s.plateDistance.coerceAtLeast(1.0)
            val plateRect = PlatePlacement.expandedRect(width.toDouble(), height.toDouble())
            if (anchoredPlate == null || anchoredDistance != distance) {
                anchoredPlate = WorldAnchoredPlate.anchor(plateRect, mapping, pose, distance)
                anchoredDistance = distance
            }
            // Corners are used only when the plate is in front of the camera, every corner
            // projects, and the projected quad passes the usability check. Any failure leaves
            // corners null.
            corners = anchoredPlate?.takeIf { it.isInFront(pose) }?.corners
                ?.map { mapping.project(it, pose) }
                ?.takeIf { projected ->
                    projected.all { it != null } &&
                        PlatePlacement.cornersAreUsable(projected.filterNotNull(), width.toDouble(), height.toDouble())
                }?.filterNotNull()
            if (corners == null) {
                val reference = plateReference ?: pose.also { plateReference = it }
                // Fallback when the anchored corners are behind the camera or unusable.
                motion = PanoramaMath.legacyMotion(reference, pose, width.toDouble(), height.toDouble())
            }
        }
        // In static mode both corners and motion are null, so the transform depends only on sizes
        // and settings.
        val transform = PlatePlacement.uvTransform(width.toDouble(), height.toDouble(), plate.width, plate.height, s, corners, motion)
        pipeline.renderPlate(plate.texture(effectiveBlur), plate.wrapTexture(), transform.toGlColumnMajor(), s.backgroundBrightness, s.backgroundSaturation)
    }

    private fun fallbackScreenColor(settings: LivePrevisSettings): FloatArray {
        // A sampled key colour takes precedence over the fixed per-colour defaults.
        settings.sampledKeyColor?.let { return floatArrayOf(it.red.toFloat(), it.green.toFloat(), it.blue.toFloat()) }
        return if (settings.keyColor == LiveKeyColor.BLUE) floatArrayOf(0.1f, 0.24f, 0.62f) else floatArrayOf(0.16f, 0.56f, 0.22f)
    }

    private fun submitSegmentation(pipeline: RenderPipeline, plan: LiveFrameProcessingPlan, now: Double, width: Int, height: Int) {
        // Demo frames carry their own person mask, so nothing is sent to segmentation.
        if (source is DemoSource) return
        val needsPerson = plan.usesPersonMask && !segmenters.isPersonBusy
        // Subject segmentation is rate-limited by the quality's refresh interval. Person
        // segmentation is limited only by whether the previous request is still busy.
        val needsSubjects = (plan.usesObjectMask || segmenters.keptSeed != null) &&
            now - lastSubjectSubmit >= settings.previewQuality.maskRefreshInterval && !segmenters.isSubjectBusy
        if (!needsPerson && !needsSubjects) return
        // The longest side is scaled to 256. For example, 720×1280 gives a scale of 0.2 and a
        // 144×256 readback, shared by both segmenters.
        val scale = 256.0 / maxOf(width, height)
        val sw = maxOf(16, (width * scale).roundToInt())
        val sh = maxOf(16, (height * scale).roundToInt())
        val bytes = pipeline.readback(pipeline.working.texture, sw, sh)
        val bitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes))
        if (needsPerson) {
            lastPersonSubmit = now
            segmenters.submitPerson(bitmap)
        }
        if (needsSubjects) {
            lastSubjectSubmit = now
            segmenters.submitSubjects(bitmap, plan.usesObjectMask)
        }
    }

    private fun updateCleanPlate(pipeline: RenderPipeline, pose: Mat4?, width: Int, height: Int) {
        if (cleanPlateFramesLeft > 0) {
            // 17 capture frames; the first 5 are skipped before accumulating.
            val step = 17 - cleanPlateFramesLeft
            cleanPlateFramesLeft -= 1
            if (step >= CleanPlateMath.SETTLE_FRAMES)
                pipeline.accumulateCleanPlate(CleanPlateMath.accumulationWeight(step - CleanPlateMath.SETTLE_FRAMES))
            // Progress after the first frame is 1/17 ≈ 0.06, and after the last frame it is 1.0.
            val progress = 1.0 - cleanPlateFramesLeft.toDouble() / 17.0
            if (cleanPlateFramesLeft == 0) {
                cleanPlateReference = pose
                publish { it.copy(cleanPlate = CleanPlateStatus(CleanPlateStatus.State.Ready)) }
                // The callback is posted to the main looper and then cleared, so it fires at most
                // once per capture.
                cleanPlateCallback?.let { main.post { it(Result.success(Unit)) } }
                cleanPlateCallback = null
            } else publish { it.copy(cleanPlate = CleanPlateStatus(CleanPlateStatus.State.Capturing(progress))) }
            return
        }
        // Drift is tracked only after a capture has finished and while a plate exists and a pose
        // is available.
        val captured = cleanPlateReference ?: return
        if (pose == null || !_state.value.cleanPlate.exists) return
        val drift = CleanPlateMath.rotationDegrees(captured, pose)
        val moved = if (CleanPlateMath.isStill(captured, pose)) CleanPlateStatus.State.Ready else CleanPlateStatus.State.CameraMoved
        // Status is republished only when it changes between still and moved, or when drift moves
        // by more than 0.1°.
        if (moved != _state.value.cleanPlate.state || abs(drift - _state.value.cleanPlate.driftDegrees) > 0.1)
            publish { it.copy(cleanPlate = CleanPlateStatus(moved, drift)) }
    }

    private fun runAnalysis(
        pipeline: RenderPipeline,
        matte: RenderTarget,
        frame: CameraFrame?,
        width: Int,
        height: Int,
        plan: LiveFrameProcessingPlan,
    ) {
        // All GPU readbacks happen here on the GL thread. The executor then works only on the
        // copied arrays and the captured settings snapshot.
        val s = settings
        val longest = maxOf(width, height)
        // The longest side is scaled to 96, with at least 8 on each side. For example, 720×1280
        // gives a 54×96 analysis grid.
        val analysisWidth = maxOf(8, (width * 96.0 / longest).roundToInt())
        val analysisHeight = maxOf(8, (height * 96.0 / longest).roundToInt())
        val rgba = pipeline.readback(pipeline.working.texture, analysisWidth, analysisHeight)
        val matteBytes = pipeline.readback(matte.texture, analysisWidth, analysisHeight)
        val alpha = AnalysisMath.firstChannel(matteBytes)
        val person = if (plan.usesPersonMask)
            // When the segmenter has no mask yet, the demo mask is resampled instead.
            segmenters.person?.let { AnalysisMath.resample(it.bytes, it.width, it.height, analysisWidth, analysisHeight) }
                ?: demoPerson?.let { AnalysisMath.resample(it, demoSize.first, demoSize.second, analysisWidth, analysisHeight) }
        else null

        // A centred square crop of up to 128 px for detailed key checks, and a small whole-frame read
        // for the waveform, both scaled on the GPU before readback.
        val cropSize = minOf(128, minOf(width, height))
        val scaleX = cropSize.toFloat() / width
        val scaleY = cropSize.toFloat() / height
        // A 3×3 UV transform. It scales to the crop fraction, flips vertically with -scaleY, and
        // centres the crop. For a 720-wide raster, scaleX is 128/720 ≈ 0.178, with an offset of
        // 0.5 − 0.089 ≈ 0.411.
        val crop = floatArrayOf(scaleX, 0f, 0f, 0f, -scaleY, 0f, 0.5f - scaleX / 2f, scaleY / 2f + 0.5f, 1f)
        val cropPixels = ByteArray(cropSize * cropSize * 4)
        val cropped = pipeline.scaledCopy(pipeline.working.texture, cropSize, cropSize, crop)
        cropped.readRgba().get(cropPixels)

        val waveformWidth = 160
        // The waveform is 160 wide, and its height follows the aspect within 16 to 240. For
        // example, 720×1280 gives 284, which is clamped to 240.
        val waveformHeight = minOf(240, maxOf(16, (height * waveformWidth.toDouble() / width).roundToInt()))
        val waveformBytes = if (s.showWaveform) pipeline.readback(pipeline.working.texture, waveformWidth, waveformHeight) else null
        val plateSample = plate?.lightSample
        // Computed on the GL thread because it reads the current published state and this frame.
        val environmentWarnings = environmentIssues(frame)
        // The flag passed as extendScreenAvailable is true only when the capabilities report both
        // depth and world tracking.
        val extendedRange = capabilities.supportsDepth && capabilities.supportsWorldTracking
        analysisInFlight = true
        analysisExecutor.execute {
            val grid = KeyCheckGrid(analysisWidth, analysisHeight, rgba, alpha, person)
            val candidates = mutableListOf<KeyCheckIssue>()
            if (s.keyCheck && s.matteMode.isChroma) {
                candidates += KeyCheckMath.analyze(grid, KeyCheckDetail(cropSize, cropSize, cropPixels),
                    keyColor = s.keyColor, extendScreenAvailable = extendedRange)
            }
            // The light match runs only when the plate has a light sample and subject pixels
            // produce a sample. Its issues join the candidates.
            val reading = if (s.lightMatchCheck && plateSample != null) {
                val subject = LightSampleMath.sample(AnalysisMath.subjectPixels(grid, s.keyColor, s.matteMode.isChroma))
                subject?.let {
                    val match = LightMatchMath.reading(it, plateSample, frame?.setKelvin)
                    candidates += LightMatchMath.issues(match)
                    match
                }
            } else null
            if (s.keyCheck) candidates += environmentWarnings
            val waveform = waveformBytes?.let {
                WaveformMath.compute(it, waveformWidth, waveformHeight, mode = s.waveformMode,
                    keyBlue = s.keyColor == LiveKeyColor.BLUE)
            }
            // The tracker is shared with update(), so access is synchronized.
            val visible = synchronized(tracker) { tracker.update(candidates) }
            publish {
                it.copy(
                    issues = visible,
                    readiness = ReadinessScore.score(visible),
                    lightMatch = reading,
                    waveform = waveform ?: it.waveform,
                    setKelvin = frame?.setKelvin,
                )
            }
            // Cleared through the GL queue, so the flag is only ever written on the GL thread and
            // the next analysis can be scheduled there.
            onGl { analysisInFlight = false }
        }
    }

    private fun environmentIssues(frame: CameraFrame?): List<KeyCheckIssue> {
        val issues = mutableListOf<KeyCheckIssue>()
        // A reported 50 Hz gets 50 Hz shutter advice. Any other value gets the 60 Hz advice.
        frame?.flickerHz?.let { hz ->
            issues += KeyCheckIssue(
                kind = KeyCheckIssueKind.LIGHT_FLICKER,
                severity = KeyCheckSeverity.WARNING,
                title = "Lights are flickering",
                measurement = "The camera detects $hz Hz mains flicker in the scene.",
                fix = if (hz == 50) "Use a 1/50 or 1/100 shutter (180° at 25 fps), or flicker-free fixtures." else "Use a 1/60 or 1/120 shutter (180° at 30 fps), or flicker-free fixtures.",
            )
        }
        // The warning repeats the drift last published by updateCleanPlate.
        if (_state.value.cleanPlate.state == CleanPlateStatus.State.CameraMoved) {
            issues += KeyCheckIssue(
                kind = KeyCheckIssueKind.CLEAN_PLATE_MOVED,
                severity = KeyCheckSeverity.WARNING,
                title = "Camera moved off the clean plate",
                measurement = "The camera has turned ${SC.fmt(_state.value.cleanPlate.driftDegrees, 1)}° since the plate was captured.",
                fix = "Return the camera to its mark, or capture a new clean plate.",
            )
        }
        return issues
    }

    private fun countFrame(now: Double, frame: CameraFrame?, fov: DeviceFieldOfView, width: Int, height: Int) {
        // The window starts at the first counted frame.
        if (fpsWindowStart == 0.0) fpsWindowStart = now
        fpsCount += 1
        val elapsed = now - fpsWindowStart
        if (!hasDisplayed) {
            hasDisplayed = true
            publish { it.copy(session = if (source is DemoSource) LiveSessionState.Demo else LiveSessionState.Running) }
        }
        // Once a window reaches one second, fps is frames divided by elapsed time. For example, 28
        // frames in 1.02 s gives about 27.5 fps. The window then restarts.
        if (elapsed >= 1.0) {
            val fps = fpsCount / elapsed
            fpsCount = 0
            fpsWindowStart = now
            // Only camera sources drive the adaptive resolution; the demo's speed says nothing
            // about camera load.
            if (source !is DemoSource) adaptive.update(fps, pacer.targetFramesPerSecond)
            publish {
                it.copy(
                    framesPerSecond = fps,
                    fieldOfView = fov,
                    workingWidth = width,
                    workingHeight = height,
                    thermalReduced = thermalReduced,
                    keptObjectActive = segmenters.keptSeed != null,
                    resolutionScale = adaptive.scale,
                    plateDescription = plate?.videoDescription,
                    plateIsPanorama = plate?.isPanorama == true,
                    trackingState = frame?.trackingState ?: "notAvailable",
                )
            }
        }
    }

    private fun checkThermals(now: Double) {
        // The thermal status is polled at most every 2 s. Severe or worse sets the reduced flag,
        // which both the pacer and the plan consume.
        if (now - lastThermalCheck < 2.0) return
        lastThermalCheck = now
        val manager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        thermalReduced = manager.currentThermalStatus >= PowerManager.THERMAL_STATUS_SEVERE
    }

    // ------------------------------------------------------------------ on-demand requests

    private fun <T> request(callback: (Result<T>) -> Unit, block: FrameContext.() -> T) {
        // The block runs on the GL thread during process, with any exception captured in the
        // Result. The Result is then posted to the main looper.
        frameRequests.add { context ->
            val result = runCatching { context.block() }
            main.post { callback(result) }
        }
        view?.requestRender()
    }

    /** Averages a small patch around [point] on the working raster to sample a key colour. */
    fun sampleKeyColor(point: Vec2, callback: (Result<SampledKeyColor>) -> Unit) = request(callback) {
        // The point is in normalised coordinates. Clamping to 1 through size−2 keeps the 3×3
        // neighbourhood inside the 160-wide readback. For example, (0.5, 0.5) on 160×284 averages
        // around pixel (80, 142) over 9 samples.
        val width = 160
        val height = maxOf(16, (workingHeight * width.toDouble() / workingWidth).roundToInt())
        val rgba = pipeline.readback(pipeline.working.texture, width, height)
        val px = (point.x * width).toInt().coerceIn(1, width - 2)
        val py = (point.y * height).toInt().coerceIn(1, height - 2)
        var rs = 0.0; var gs = 0.0; var bs = 0.0; var count = 0
        for (dy in -1..1) for (dx in -1..1) {
            val offset = ((py + dy) * width + (px + dx)) * 4
            rs += (rgba[offset].toInt() and 0xFF) / 255.0
            gs += (rgba[offset + 1].toInt() and 0xFF) / 255.0
            bs += (rgba[offset + 2].toInt() and 0xFF) / 255.0
            count += 1
        }
        SampledKeyColor(rs / count, gs / count, bs / count)
    }

    fun autoKey(callback: (Result<AutoKeySuggestion>) -> Unit) = request(callback) {
        val width = 96
        // A 96-wide readback keeps the auto-key search cheap. A null suggestion becomes a failed
        // Result carrying the message below.
        val height = maxOf(8, (workingHeight * width.toDouble() / workingWidth).roundToInt())
        val rgba = pipeline.readback(pipeline.working.texture, width, height)
        AutoKeyMath.suggestion(rgba, width, height)
            ?: throw IllegalStateException("No consistent green or blue screen area was found. Fill more of the frame with bare screen and try again.")
    }

    fun measureScreen(callback: (Result<ScreenEvennessMeasurement>) -> Unit) = request(callback) {
        val width = 16
        // Evenness is measured on a coarse grid 16 wide, with at least 4 rows.
        val height = maxOf(4, (workingHeight * width.toDouble() / workingWidth).roundToInt())
        val rgba = pipeline.readback(pipeline.working.texture, width, height)
        ScreenMeasurementMath.analyze(rgba, width, height, settings.keyColor)
            ?: throw IllegalStateException("No consistent screen was found. Fill the frame with bare screen and try again.")
    }

    /**
     * tiltDegrees is null and planeLocked is false when only the median distance was measured.
     */
    data class Calibration(val distance: Double, val tiltDegrees: Double?, val planeLocked: Boolean)

    fun calibrateScreenDepth(callback: (Result<Calibration>) -> Unit) = request(callback) {
        /**
         * Runs on the GL thread through request, and uses the depth kept from the last frame that
         * had it.
         */
        if (!capabilities.supportsDepth) throw IllegalStateException("Depth calibration needs ARCore depth on this device.")
        val depth = latestDepth ?: throw IllegalStateException("Turn on depth assist and wait a moment for depth to settle, then try again.")
        // Sample a centre patch, gate by confidence, take the median.
        val patch = mutableListOf<Float>()
        val centerX = depth.width / 2
        val centerY = depth.height / 2
        /**
         * The window radius is a tenth of the shorter depth side, with a minimum of 2. For a
         * 160×90 map that is 9, giving a 19×19 window. Samples outside the map are skipped.
         */
        val radius = maxOf(2, minOf(depth.width, depth.height) / 10)
        for (y in (centerY - radius)..(centerY + radius)) for (x in (centerX - radius)..(centerX + radius)) {
            if (x !in 0 until depth.width || y !in 0 until depth.height) continue
            // A missing confidence map counts as full confidence. Samples below 128 are excluded
            // from the median.
            val confidence = depth.confidence?.let { it.get(y * depth.width + x).toInt() and 0xFF } ?: 255
            if (confidence >= 128) patch += depth.metres[y * depth.width + x]
        }
        val median = DepthCalibrationMath.medianDistance(patch)
            ?: throw IllegalStateException("No reliable screen depth was found. Aim at uncovered screen fabric within about 5 m, hold still, and try again. A TV is one flat reflective surface and cannot separate its displayed subject by depth.")

        // Fit a tilted world plane from the confident depth field. Without a fit or a pose, fall
        // back to the median distance and leave the plane unlocked.
        val metresCopy = FloatArray(depth.width * depth.height).also { depth.metres.position(0); depth.metres.get(it); depth.metres.position(0) }
        val confidenceCopy = depth.confidence?.let { confidence ->
            ByteArray(depth.width * depth.height).also { copy -> confidence.position(0); confidence.get(copy); confidence.position(0) }
        }
        val points = DepthPointCloud.points(metresCopy, confidenceCopy, depth.width, depth.height,
            depth.fx, depth.fy, depth.cx, depth.cy, depth.imageWidth.toDouble(), depth.imageHeight.toDouble())
        val pose = latestPose
        /**
         * The transposed rotation carries world up into camera space. Without a pose, camera up is
         * assumed.
         */
        val expectedUp = pose?.let { it.rotation().transpose() * Vec3(0.0, 1.0, 0.0) } ?: Vec3(0.0, 1.0, 0.0)
        val fit = ScreenPlaneFitting.fit(points, expectedUp)
        if (fit != null && pose != null) {
            worldScreenPlane = fit.plane.worldPlane(pose)
            // The distance is the plane's depth along the forward −Z ray; when that is null, the
            // median is used.
            val cameraDistance = fit.plane.depth(Vec3(0.0, 0.0, -1.0))
            val distance = cameraDistance ?: median
            publish { it.copy(measuredScreenDistance = distance, screenPlaneTilt = fit.plane.tiltDegrees, screenPlaneLocked = true) }
            Calibration(distance, fit.plane.tiltDegrees, true)
        } else {
            publish { it.copy(measuredScreenDistance = median, screenPlaneTilt = null, screenPlaneLocked = false) }
            Calibration(median, null, false)
        }
    }

    fun unlockScreenPlane() = onGl {
        worldScreenPlane = null
        publish { it.copy(screenPlaneTilt = null, screenPlaneLocked = false) }
    }

    /**
     * Exposure is locked at once on the caller's thread. A callback still pending from an earlier
     * capture is replaced without being called.
     */
    fun captureCleanPlate(callback: (Result<Unit>) -> Unit) {
        // Lock exposure for the capture window.
        val locked = source.setExposureLocked(true)
        publish { it.copy(exposureLocked = locked) }
        onGl {
            cleanPlateCallback = callback
            pipeline?.clearCleanPlate()
            // The countdown starts on the next processed frame. Clearing the reference stops drift
            // checks until this capture finishes.
            cleanPlateFramesLeft = 17
            cleanPlateReference = null
        }
    }

    fun clearCleanPlate() {
        source.setExposureLocked(false)
        onGl {
            // Stops any capture in progress and resets the published status to its default.
            pipeline?.clearCleanPlate()
            cleanPlateFramesLeft = 0
            cleanPlateReference = null
            publish { it.copy(cleanPlate = CleanPlateStatus(), exposureLocked = false) }
        }
    }

    /** Toggles auto-exposure hold directly (also applied automatically around plate capture). */
    fun setExposureLocked(locked: Boolean) {
        val applied = source.setExposureLocked(locked)
        // Published as locked only when the source applied the change and the request was to lock.
        publish { it.copy(exposureLocked = applied && locked) }
    }

    fun keepObject(point: Vec2) {
        segmenters.keep(point)
        // Clears the last submit time, so the interval check no longer counts from the previous
        // submit and the kept seed goes out sooner.
        lastSubjectSubmit = 0.0
        publish { it.copy(keptObjectActive = true) }
    }

    fun clearKeptObject() {
        segmenters.clearKept()
        publish { it.copy(keptObjectActive = false) }
    }

    fun recenterBackground() = onGl {
        // Both references are nulled on the GL thread. The next frame re-latches the reference
        // pose and re-anchors the plate.
        anchoredPlate = null
        plateReference = null
    }

    /** Captures a still of the composite; the displayed one when inspecting the composite, else the clean one. */
    fun captureStill(callback: (Result<Bitmap>) -> Unit) = request(callback) {
        // Read at the working size, after this frame's passes, so compositeOnly is current.
        val target = if (settings.inspection == LivePreviewInspection.COMPOSITE) pipeline.composite else pipeline.compositeOnly
        bitmap(pipeline, target.texture, workingWidth, workingHeight)
    }

    /** Captures the working source, the matte and the composite. */
    fun captureKeySnapshot(callback: (Result<KeySnapshot>) -> Unit) = request(callback) {
        // The matte comes from pipeline.matte, which this frame refreshed because a request was
        // pending.
        val composite = if (settings.inspection == LivePreviewInspection.COMPOSITE) pipeline.composite else pipeline.compositeOnly
        KeySnapshot(
            original = bitmap(pipeline, pipeline.working.texture, workingWidth, workingHeight),
            alphaHint = bitmap(pipeline, pipeline.matte.texture, workingWidth, workingHeight),
            preview = bitmap(pipeline, composite.texture, workingWidth, workingHeight),
        )
    }

    /** Captures the working source and the composite at 768 px wide for review. */
    fun captureReviewImages(callback: (Result<Pair<Bitmap, Bitmap>>) -> Unit) = request(callback) {
        val maximumWidth = 768
        // The height follows the working aspect, with at least 64. For example, 720×1280 gives
        // 768×1365.
        val maximumHeight = maxOf(64, (workingHeight * maximumWidth.toDouble() / workingWidth).roundToInt())
        val composite = if (settings.inspection == LivePreviewInspection.COMPOSITE) pipeline.composite else pipeline.compositeOnly
        bitmap(pipeline, pipeline.working.texture, maximumWidth, maximumHeight) to
            bitmap(pipeline, composite.texture, maximumWidth, maximumHeight)
    }

    private fun bitmap(pipeline: RenderPipeline, texture: Int, width: Int, height: Int): Bitmap {
        // The readback bytes are copied straight into an ARGB_8888 bitmap, whose in-memory byte
        // order is RGBA.
        val rgba = pipeline.readback(texture, width, height)
        val image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        image.copyPixelsFromBuffer(ByteBuffer.wrap(rgba))
        return image
    }

    class KeySnapshot(val original: Bitmap, val alphaHint: Bitmap, val preview: Bitmap)
}
