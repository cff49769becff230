package com.aldeto.screencheck.engine

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.util.Size
import android.view.Surface
import com.google.ar.core.ArCoreApk
import com.google.ar.core.CameraConfig
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.Config
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.NotYetAvailableException
import com.aldeto.screencheck.core.ColorScience
import com.aldeto.screencheck.core.Mat4
import com.aldeto.screencheck.core.OrientationMath
import com.aldeto.screencheck.core.Vec3
import com.aldeto.screencheck.gl.Gl
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Frame source backed by an ARCore session on the back camera.
 *
 * The camera image arrives as an external GL texture; this class only hands
 * its name, UV transform, intrinsics, pose, optional raw depth and the
 * light-estimate colour temperature on to the renderer.
 */
class ArCoreSource(private val context: Context) : FrameSource {

    override val name = "ARCore"
    override val wantsContinuousRendering = true

    /** Set in onGlReady, used from update(). */
    private var cameraTexture = 0

    var session: Session? = null
        private set
    var depthSupported = false
        private set

    private var depthWanted = false
    private var resumed = false

    /** Camera sensor orientation in degrees, read once in create(). */
    private var sensorOrientation = 90

    // Last values passed to setDisplayGeometry().
    private var lastDisplayRotation = -1
    private var geometry = Size(0, 0)

    fun create() {
        val s = Session(context)

        // Pick the highest-resolution back-facing config.
        val backConfigs = s.getSupportedCameraConfigs(
            CameraConfigFilter(s)
                .setFacingDirection(CameraConfig.FacingDirection.BACK),
        )
        // With no back-facing config the session keeps its default one.
        backConfigs.maxByOrNull { it.textureSize.width * it.textureSize.height }
            ?.let { s.cameraConfig = it }

        depthSupported = s.isDepthModeSupported(Config.DepthMode.RAW_DEPTH_ONLY)
        session = s

        // Falls back to 90 degrees if the characteristic is missing or the lookup throws.
        sensorOrientation = try {
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            manager.getCameraCharacteristics(s.cameraConfig.cameraId)
                .get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        } catch (_: Throwable) { 90 }

        // Applies any depth request made with configure() before the session existed.
        configure(depthWanted)
    }

    /**
     * Stores the depth request and, once a session exists, applies the config.
     * Raw depth is only enabled when the device supports it.
     */
    fun configure(depth: Boolean) {
        depthWanted = depth
        val s = session ?: return
        s.configure(
            Config(s).apply {
                // update() hands back the newest camera image.
                updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
                focusMode = Config.FocusMode.AUTO
                lightEstimationMode = Config.LightEstimationMode.AMBIENT_INTENSITY
                // Raw depth needs both the request and device support; otherwise depth stays off.
                depthMode = if (depth && depthSupported) Config.DepthMode.RAW_DEPTH_ONLY
                else Config.DepthMode.DISABLED
                planeFindingMode = Config.PlaneFindingMode.DISABLED
            },
        )
    }

    override fun onGlReady(requestRender: () -> Unit) {
        // Creates at most one texture per GL context; onGlContextLost resets this guard.
        if (cameraTexture != 0) return
        cameraTexture = Gl.createExternalTexture()
        session?.setCameraTextureName(cameraTexture)
    }

    override fun onGlContextLost() {
        // The session survives, but the texture name does not: the next onGlReady
        // creates and registers a new one.
        cameraTexture = 0
    }

    override fun resume() {
        val s = session ?: return
        // The resumed flag stops resume and pause from being sent to the session twice.
        if (!resumed) { s.resume(); resumed = true }
    }

    override fun pause() {
        if (resumed) { session?.pause(); resumed = false }
    }

    override fun release() {
        // The session is paused before it is closed.
        pause()
        session?.close()
        session = null
    }

    override fun update(displayRotation: Int, viewWidth: Int, viewHeight: Int): CameraFrame? {
        val s = session ?: return null
        // Without a registered camera texture there is nothing to render into.
        if (!resumed || cameraTexture == 0) return null

        // Display geometry is only pushed to the session when rotation or size changes.
        val textureSize = try {
            s.cameraConfig.textureSize
        } catch (_: Throwable) {
            null
        } ?: return null
        val imageRotation = OrientationMath.imageRotationDegrees(sensorOrientation, displayRotation)
        // A 90 or 270 degree image rotation swaps the sides: a 1920x1080 texture gives 1080x1920.
        val w = if (imageRotation % 180 == 90) textureSize.height else textureSize.width
        val h = if (imageRotation % 180 == 90) textureSize.width else textureSize.height
        if (displayRotation != lastDisplayRotation || geometry.width != w || geometry.height != h) {
            s.setDisplayGeometry(surfaceRotation(displayRotation), w, h)
            lastDisplayRotation = displayRotation
            geometry = Size(w, h)
        }

        val frame: Frame = try {
            s.update()
        } catch (_: Throwable) {
            return null
        }
        // Protect the state which isn't initialised.
        if (frame.timestamp == 0L) return null

        val camera = frame.camera
        val uv = FloatArray(8)
        // uv receives the texture coordinates of the four NDC_QUAD corners, in the same order.
        frame.transformCoordinates2d(
            Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
            NDC_QUAD,
            Coordinates2d.TEXTURE_NORMALIZED,
            uv,
        )

        val textureIntrinsics = camera.textureIntrinsics
        val fl = textureIntrinsics.focalLength
        val pp = textureIntrinsics.principalPoint
        val imageDimensions = textureIntrinsics.imageDimensions

        val tracking = camera.trackingState == TrackingState.TRACKING
        // Pose and display pose are null unless tracking is normal.
        val pose = if (tracking) {
            val m = FloatArray(16); camera.pose.toMatrix(m, 0); Mat4(m)
        } else null
        val displayTransform = if (tracking) {
            val m = FloatArray(16)
            camera.displayOrientedPose.toMatrix(m, 0)
            Mat4(m)
        } else null
        val trackingState = when (camera.trackingState) {
            TrackingState.TRACKING -> "normal"
            TrackingState.PAUSED -> "limited"
            else -> "notAvailable"
        }
        val cct = try {
            val cc = FloatArray(4)
            frame.lightEstimate.getColorCorrection(cc, 0)
            // A null chromaticity, or any exception, leaves the colour temperature null.
            ColorScience.chromaticity(Vec3(cc[0].toDouble(), cc[1].toDouble(), cc[2].toDouble()))
                ?.let { ColorScience.correlatedColorTemperature(it) }
        } catch (_: Throwable) { null }

        return CameraFrame(
            timestamp = frame.timestamp / 1e9,
            // The texture matrix is the identity - the orientation is handled by uv.
            oesTexture = cameraTexture,
            uv = uv,
            texMatrix = Gl.IDENTITY_4,
            sensorWidth = imageDimensions[0],
            sensorHeight = imageDimensions[1],
            rotationDegrees = imageRotation,
            fx = fl[0].toDouble(),
            fy = fl[1].toDouble(),
            cx = pp[0].toDouble(),
            cy = pp[1].toDouble(),
            cameraTransform = pose,
            orientedTransform = displayTransform,
            trackingState = trackingState,
            depth = if (depthWanted && depthSupported && tracking) readDepth(frame) else null,
            setKelvin = cct,
            // ARCore reports no mains flicker.
            flickerHz = null,
        )
    }

    /**
     * Reads the raw depth image (converted from millimetres to metres) together
     * with its confidence map, the image-normalised UV transform and the CPU
     * image intrinsics. Returns null when no depth is available for this frame.
     */
    private fun readDepth(frame: Frame): DepthFrame? {
        var image: Image? = null
        var confidenceImage: Image? = null
        return try {
            image = frame.acquireRawDepthImage16Bits()
            confidenceImage = frame.acquireRawDepthConfidenceImage()
            val w = image.width
            val h = image.height
            val plane = image.planes[0]
            // Samples are little-endian 16-bit millimetres; masking with 0xFFFF reads them
            // unsigned, so 65535 becomes 65.535 m.
            val buf = plane.buffer.order(ByteOrder.LITTLE_ENDIAN)

            // One 4-byte float per depth pixel, tightly packed with no row padding.
            val depthBuffer: FloatBuffer = ByteBuffer.allocateDirect(w * h * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer()
            for (y in 0 until h) {
                for (x in 0 until w) {
                    // Absolute reads by row and pixel stride skip any padding and leave the buffer
                    // position unchanged.
                    val mm = buf.getShort(y * plane.rowStride + x * plane.pixelStride)
                        .toInt() and 0xFFFF
                    depthBuffer.put(mm / 1000.0f)
                }
            }
            // Rewound so readers start at the first pixel.
            depthBuffer.position(0)

            val conf = confidenceImage.planes[0]
            // One byte per confidence pixel, read at the depth image's width and height.
            val confidenceBuffer: ByteBuffer = ByteBuffer.allocateDirect(w * h)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    confidenceBuffer.put(
                        conf.buffer.get(y * conf.rowStride + x * conf.pixelStride),
                    )
                }
            }
            confidenceBuffer.position(0)

            val d = FloatArray(8)
            frame.transformCoordinates2d(
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
                NDC_QUAD,
                Coordinates2d.IMAGE_NORMALIZED,
                d,
            )
            // Read as three columns, this maps (s, t) in 0..1 across the view to image-normalised
            // coordinates. The origin is the bottom-left corner, the first column runs to the
            // bottom-right and the second to the top-left.
            val uv = floatArrayOf(
                d[2] - d[0], d[3] - d[1], 0f,
                d[4] - d[0], d[5] - d[1], 0f,
                d[0], d[1], 1f,
            )
            // These are the CPU image intrinsics, not the depth image's size.
            val intr = frame.camera.imageIntrinsics
            val fl = intr.focalLength
            val pp = intr.principalPoint
            val intrDimensions = intr.imageDimensions
            DepthFrame(
                w, h, depthBuffer, confidenceBuffer, uv,
                intrDimensions[0], intrDimensions[1],
                fl[0].toDouble(), fl[1].toDouble(), pp[0].toDouble(), pp[1].toDouble(),
            )
        } catch (_: NotYetAvailableException) {
            // No depth for this frame yet.
            null
        } catch (_: Exception) {
            null
        } finally {
            // Both images are closed on every path, even when the second acquire throws after the
            // first succeeded.
            image?.close()
            confidenceImage?.close()
        }
    }

    companion object {
        /** OPENGL_NORMALIZED_DEVICE_COORDINATES corner quad order. */
        private val NDC_QUAD = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)

        /**
         * Maps a display rotation in degrees (0/90/180/270) to a Surface rotation constant.
         */
        fun surfaceRotation(degrees: Int) = when (degrees) {
            90 -> Surface.ROTATION_90
            180 -> Surface.ROTATION_180
            270 -> Surface.ROTATION_270
            else -> Surface.ROTATION_0
        }

        /**
         * True when ARCore is supported and installed on this device; false on any failure.
         */
        fun isSupported(context: Context): Boolean = try {
            // Supported but not yet installed counts as unsupported.
            ArCoreApk.getInstance().checkAvailability(context) ==
                ArCoreApk.Availability.SUPPORTED_INSTALLED
        } catch (_: Throwable) {
            false
        }
    }
}
