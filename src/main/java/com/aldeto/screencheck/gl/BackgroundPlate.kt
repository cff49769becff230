package com.aldeto.screencheck.gl

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.view.Surface
import com.aldeto.screencheck.core.LightSample
import com.aldeto.screencheck.core.LightSampleMath
import com.aldeto.screencheck.core.PlateMath
import com.aldeto.screencheck.core.PrevisBackgroundPreset
import com.aldeto.screencheck.core.Vec3
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.roundToInt

/**
 * The background plate on the GL thread: a drawn preset, a photo, or a looping video, with the
 * blurred copies the passes sample and the colour readings the light checks use.
 *
 * Texture rows run top row first (v = 0 at the top), as PlatePlacement's UV transform expects.
 */
class BackgroundPlate(private val pipeline: RenderPipeline, private val shaders: ShaderLibrary) {

    /** What the plate shows. */
    sealed class Source {
        /** A drawn plate of the preset's own look. */
        data class Preset(val preset: PrevisBackgroundPreset) : Source()
        /** A still image from [file]. */
        data class Photo(val file: File, val isPanorama: Boolean) : Source()
        /** A looping video from [file]. */
        data class Video(val file: File, val isPanorama: Boolean) : Source()
    }

    private val quad = Quad()
    private var still = 0
    private val videoFrame = RenderTarget()
    private var videoTexture = 0
    private var surfaceTexture: SurfaceTexture? = null
    private var player: MediaPlayer? = null
    @Volatile private var frameAvailable = false
    private val texMatrix = FloatArray(16)

    // Bumped whenever the plate's pixels change, so cached blurs know they are stale.
    private var version = 0
    private val blurred = BlurCache()
    private val wrap = BlurCache()

    /** Plate size in pixels (Double, as PlatePlacement takes it). */
    var width = 1.0
        private set
    var height = 1.0
        private set

    /** Mean sRGB colour of the plate, 0–1 red, green, blue. */
    var average = floatArrayOf(0f, 0f, 0f)
        private set

    /** The plate's light reading, for matching the subject's light to it. */
    var lightSample: LightSample? = null
        private set

    /** "W×H · duration" for a video plate; null otherwise. */
    var videoDescription: String? = null
        private set

    /** True while the loaded plate wraps all the way round. */
    var isPanorama = false
        private set

    /**
     * Shows [source]. A file that cannot be decoded or played puts the plate on Soundstage, so
     * the preview always has a background.
     */
    fun load(source: Source) {
        stop()
        runCatching {
            when (source) {
                is Source.Preset -> showPixels(drawPreset(source.preset, 512, 256), 512, 256, false)
                is Source.Photo -> showPhoto(source.file, source.isPanorama)
                is Source.Video -> playVideo(source.file, source.isPanorama)
            }
        }.onFailure {
            stop()
            showPixels(drawPreset(PrevisBackgroundPreset.SOUNDSTAGE, 512, 256), 512, 256, false)
        }
    }

    /**
     * Latches the newest video frame, if one arrived, into the plate texture. [now] is the
     * engine's frame clock; the player keeps its own time.
     */
    @Suppress("UNUSED_PARAMETER")
    fun update(now: Double) {
        val st = surfaceTexture ?: return
        if (!frameAvailable) return
        frameAvailable = false
        st.updateTexImage()
        st.getTransformMatrix(texMatrix)
        videoFrame.ensure(width.toInt(), height.toInt()).bind()
        val p = shaders.program("camera_oes").use()
        p.set("uTexMatrix", texMatrix)
        p.texture("uCamera", videoTexture, GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
        // The video's top goes to v = 0, like the photo and preset rows.
        quad.draw(p, floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f))
        version++
    }

    /** Pauses a video plate; other plates ignore it. */
    fun pauseVideo() {
        player?.takeIf { it.isPlaying }?.pause()
    }

    /** Resumes a video plate. */
    fun resumeVideo() {
        player?.start()
    }

    /**
     * The plate texture, blurred by [blur] plate pixels (sigma). The blur runs on a reduced copy
     * (PlateMath.blurPlan) and is kept until the blur or the plate changes.
     */
    fun texture(blur: Double): Int = blurred.texture(base(), blur)

    /** A heavily blurred plate for light wrap, which only needs the plate's broad colours. */
    fun wrapTexture(): Int = wrap.texture(base(), maxOf(width, height) / 24.0)

    /** Stops a video and frees the plate's textures. */
    fun release() {
        stop()
        blurred.release()
        wrap.release()
    }

    private fun base(): Int = if (player != null) videoFrame.texture else still

    private fun showPhoto(file: File, panorama: Boolean) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // GLES 3 guarantees textures of 2048 on a side, so larger photos are decoded smaller.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: error("The photo could not be decoded.")
        showPixels(rgba(bitmap), bitmap.width, bitmap.height, panorama)
        bitmap.recycle()
    }

    private fun showPixels(rgba: ByteArray, w: Int, h: Int, panorama: Boolean) {
        still = Gl.createTexture2D(w, h)
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1)
        GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, w, h, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, ByteBuffer.wrap(rgba))
        width = w.toDouble()
        height = h.toDouble()
        isPanorama = panorama
        measure(rgba, w, h)
    }

    private fun playVideo(file: File, panorama: Boolean) {
        val (w, h) = videoSize(file)
        // The colour readings come from the first frame.
        MediaMetadataRetriever().also { retriever ->
            try {
                retriever.setDataSource(file.absolutePath)
                retriever.frameAtTime?.let { measure(rgba(it), it.width, it.height) }
            } finally {
                retriever.release()
            }
        }
        videoTexture = Gl.createExternalTexture()
        val st = SurfaceTexture(videoTexture).also { it.setOnFrameAvailableListener { frameAvailable = true } }
        surfaceTexture = st
        val mp = MediaPlayer()
        player = mp
        val surface = Surface(st)
        mp.setDataSource(file.absolutePath)
        mp.setSurface(surface)
        surface.release()
        mp.isLooping = true
        mp.setVolume(0f, 0f)
        mp.prepare()
        mp.start()
        width = w.toDouble()
        height = h.toDouble()
        isPanorama = panorama
        videoDescription = "$w×$h · ${PlateMath.durationText(mp.duration / 1000.0)}"
        // Until the first frame arrives the plate shows black rather than an unwritten texture.
        videoFrame.ensure(w, h).bind()
        GLES30.glClearColor(0f, 0f, 0f, 1f)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        version++
    }

    // Average and light sample from a grid of at most 48×48 pixels, enough for both readings.
    private fun measure(rgba: ByteArray, w: Int, h: Int) {
        val step = maxOf(1, maxOf(w, h) / 48)
        val pixels = ArrayList<Vec3>()
        var y = step / 2
        while (y < h) {
            var x = step / 2
            while (x < w) {
                val o = (y * w + x) * 4
                pixels += Vec3((rgba[o].toInt() and 0xFF) / 255.0, (rgba[o + 1].toInt() and 0xFF) / 255.0,
                    (rgba[o + 2].toInt() and 0xFF) / 255.0)
                x += step
            }
            y += step
        }
        average = floatArrayOf(
            pixels.sumOf { it.x }.div(pixels.size).toFloat(),
            pixels.sumOf { it.y }.div(pixels.size).toFloat(),
            pixels.sumOf { it.z }.div(pixels.size).toFloat(),
        )
        lightSample = LightSampleMath.sample(pixels)
    }

    private fun stop() {
        player?.release()
        player = null
        surfaceTexture?.release()
        surfaceTexture = null
        frameAvailable = false
        Gl.deleteTexture(videoTexture)
        videoTexture = 0
        videoFrame.release()
        Gl.deleteTexture(still)
        still = 0
        videoDescription = null
        isPanorama = false
        version++
    }

    /** A blurred copy of the plate, redrawn only when the plate or the blur changes. */
    private inner class BlurCache {
        private val small = RenderTarget()
        private val out = RenderTarget()
        private var key: Pair<Int, Double>? = null

        fun texture(source: Int, blur: Double): Int {
            val plan = PlateMath.blurPlan(blur) ?: return source
            if (key == version to blur && out.isAllocated) return out.texture
            val w = (width * plan.scale).roundToInt().coerceAtLeast(2)
            val h = (height * plan.scale).roundToInt().coerceAtLeast(2)
            pipeline.copy(source, small.ensure(w, h))
            pipeline.blur(small.texture, w, h, plan.sigma, out)
            key = version to blur
            return out.texture
        }

        fun release() {
            small.release()
            out.release()
            key = null
        }
    }

    companion object {
        private const val MAX_SIDE = 2048

        /**
         * A video's upright size and whether it is a panorama (PlateMath), read from its
         * metadata; a 90° or 270° rotation swaps the sides.
         */
        fun videoSize(file: File): Triple<Int, Int, Boolean> {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(file.absolutePath)
                fun number(key: Int) = retriever.extractMetadata(key)?.toIntOrNull() ?: 0
                val w = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                val h = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                val turned = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) % 180 == 90
                val (uw, uh) = if (turned) h to w else w to h
                return Triple(uw, uh, PlateMath.isPanorama(uw.toDouble(), uh.toDouble()))
            } finally {
                retriever.release()
            }
        }

        private fun rgba(bitmap: Bitmap): ByteArray {
            val colors = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(colors, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val bytes = ByteArray(colors.size * 4)
            colors.forEachIndexed { i, c ->
                bytes[i * 4] = (c shr 16).toByte()
                bytes[i * 4 + 1] = (c shr 8).toByte()
                bytes[i * 4 + 2] = c.toByte()
                bytes[i * 4 + 3] = (c ushr 24).toByte()
            }
            return bytes
        }

        /**
         * Presets are drawn as their titles: a grey studio cyclorama, a dusk sky over dark land,
         * a night sky; each is a vertical gradient through a horizon colour.
         */
        private fun drawPreset(preset: PrevisBackgroundPreset, w: Int, h: Int): ByteArray {
            val (top, horizon, ground) = when (preset) {
                PrevisBackgroundPreset.SOUNDSTAGE -> Triple(floatArrayOf(0.22f, 0.22f, 0.23f), floatArrayOf(0.55f, 0.54f, 0.52f), floatArrayOf(0.36f, 0.35f, 0.34f))
                PrevisBackgroundPreset.DUSK -> Triple(floatArrayOf(0.16f, 0.18f, 0.42f), floatArrayOf(0.98f, 0.58f, 0.32f), floatArrayOf(0.14f, 0.10f, 0.12f))
                PrevisBackgroundPreset.NIGHT -> Triple(floatArrayOf(0.01f, 0.02f, 0.06f), floatArrayOf(0.08f, 0.11f, 0.22f), floatArrayOf(0.03f, 0.03f, 0.04f))
            }
            val bytes = ByteArray(w * h * 4)
            val horizonRow = h * 0.62f
            for (y in 0 until h) {
                val (from, to, t) = if (y < horizonRow) Triple(top, horizon, y / horizonRow)
                    else Triple(horizon, ground, minOf(1f, (y - horizonRow) / (h - horizonRow) * 4f))
                for (x in 0 until w) {
                    val o = (y * w + x) * 4
                    for (c in 0..2) bytes[o + c] = ((from[c] + (to[c] - from[c]) * t) * 255f).roundToInt().toByte()
                    bytes[o + 3] = -1
                }
            }
            return bytes
        }
    }
}
