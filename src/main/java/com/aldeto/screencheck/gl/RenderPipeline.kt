package com.aldeto.screencheck.gl

import android.opengl.GLES11Ext
import android.opengl.GLES30
import com.aldeto.screencheck.core.CameraRayMapping
import com.aldeto.screencheck.core.CompositeParameters
import com.aldeto.screencheck.core.ScreenPlane
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.roundToInt

/**
 * Allocates and owns every GL resource the frame graph needs, and runs each pass.
 * The mask, screen map and clean plate histories persist across frames.
 */
class RenderPipeline(private val shaders: ShaderLibrary) {

    private val quad = Quad()

    // Intermediate render targets, allocated lazily on first use.
    val working = RenderTarget()

    // Mask history at the low mask resolution, a scratch target for the temporal
    // blend, and the working-size guided upsample.
    private val maskRaw = PingPong()
    private val maskUpsampled = RenderTarget()
    private val maskScratch = RenderTarget()

    // Screen brightness map: built at low resolution, blurred at a fine and a coarse
    // radius, normalised, and blended over time.
    private val screenWeight = RenderTarget()
    private val blurScratch = RenderTarget()
    private val screenFine = RenderTarget()
    private val screenCoarse = RenderTarget()
    private val coarseSmall = RenderTarget()
    private val screenMapHistory = PingPong()

    val background = RenderTarget()
    val wrap = RenderTarget()
    val composite = RenderTarget()
    val matte = RenderTarget()
    val compositeOnly = RenderTarget()
    val display = RenderTarget()
    val cleanPlate = PingPong()
    private val readbackTarget = RenderTarget()
    private val scaled = RenderTarget()

    // External input textures.
    val personTexture = DataTexture.r8()
    val extraTexture = DataTexture.r8()
    private val depthTexture = DataTexture.r32f()
    private val confidenceTexture = DataTexture.r8()

    // Fallbacks so every pass runs with its inputs valid even when a channel is absent.
    private val black = DataTexture.rgba8().also { it.uploadConstant(0, 0, 0) }
    private val blackR8 = DataTexture.r8().also { it.uploadConstant(0) }
    private val fullR8 = DataTexture.r8().also { it.uploadConstant(255) }
    private val zeroDepth = DataTexture.r32f().also {
        it.upload(1, 1, ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).putFloat(0f))
    }

    /** Constant red mask used as the fail-safe. */
    private val failSafeMask = DataTexture.rgba8().also { it.uploadConstant(255, 0, 0) }

    /**
     * Requests every program once, so the passes later only fetch programs already prepared.
     */
    fun prepareAll() {
        ShaderLibrary.ALL.forEach { shaders.program(it) }
    }

    /**
     * Draws the camera OES texture into the working buffer, sampled through
     * [texMatrix]; [uv] is the quad's texture rectangle.
     */
    fun renderCamera(oesTexture: Int, uv: FloatArray, texMatrix: FloatArray, width: Int, height: Int) {
        working.ensure(width, height).bind()
        val p = shaders.program("camera_oes").use()
        p.set("uTexMatrix", texMatrix)
        p.texture("uCamera", oesTexture, GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
        quad.draw(p, uv)
    }

    /**
     * Copies an arbitrary texture (photo/video) into the working buffer, flipped
     * vertically by default.
     */
    fun renderSourceTexture(
        texture: Int,
        width: Int,
        height: Int,
        uvTransform: FloatArray = Gl.FLIP_Y_3,
    ) {
        working.ensure(width, height).bind()
        val p = shaders.program("copy").use()
        p.texture("uSource", texture)
        p.set("uUVTransform", uvTransform)
        quad.draw(p)
    }

    // ---- Mask graph ----

    /** Depth inputs for the build pass. */
    class DepthInput(
        val metres: FloatBuffer,
        val confidence: ByteBuffer?,    // null = no confidence map
        val width: Int,
        val height: Int,
        val uv: FloatArray,
    )

    /**
     * The UV transforms default to a vertical flip. A null depth means the build runs without
     * depth.
     */
    class MaskInputs(
        val hasPerson: Boolean,
        val hasExtra: Boolean,
        val personUV: FloatArray = Gl.FLIP_Y_3,
        val extraUV: FloatArray = Gl.FLIP_Y_3,
        val depth: DepthInput?,            // null = no depth input
        val mapping: CameraRayMapping,
        val plane: ScreenPlane,
        val margin: Double,
        val feather: Double,
        val confidenceGate: Boolean,
        val temporalWeight: Double,
        val guidedUpsample: Boolean,
    )

    /**
     * Runs the mask graph and returns the mask texture.
     *
     * The mask is built on a small grid, blended over time against the previous
     * frame's mask, then optionally upsampled to the working size with edges guided
     * by the camera image.
     */
    fun buildMasks(inputs: MaskInputs): Int {
        // Aspect-preserved mask grid with its longest side at 256 texels.
        val scale = 256.0 / working.width.coerceAtLeast(working.height)
        val mw = (working.width * scale).roundToInt().coerceAtLeast(8)
        val mh = (working.height * scale).roundToInt().coerceAtLeast(8)
        inputs.depth?.let { d ->
            depthTexture.upload(d.width, d.height, d.metres)
            d.confidence?.let { confidenceTexture.upload(d.width, d.height, it) }
        }
        val target = maskRaw.current.ensure(mw, mh)
        target.bind()
        // Scale the mapping rows so the shader's rays advance per mask texel rather
        // than per working pixel.
        val m = inputs.mapping.scaled(
            working.width.toDouble() / mw, working.height.toDouble() / mh,
        )
        val p = shaders.program("mask_build").use()
        p.texture("uPerson", (if (inputs.hasPerson) personTexture else blackR8).texture)
        p.texture("uExtra", (if (inputs.hasExtra) extraTexture else blackR8).texture)
        p.texture("uDepth", (if (inputs.depth != null) depthTexture else zeroDepth).texture)
        /**
         * Every sampler gets a texture. A missing person or extra channel binds black, a missing
         * depth binds a 1×1 map of 0 metres, and a missing confidence map binds constant 255.
         */
        p.texture("uConfidence", (if (inputs.depth?.confidence != null) confidenceTexture else fullR8).texture)
        p.set("uPersonUV", inputs.personUV)
        p.set("uExtraUV", inputs.extraUV)
        p.set("uDepthUV", inputs.depth?.uv ?: Gl.IDENTITY_3)
        p.set("uMaskSize", mw, mh)
        p.set("uRayX", m.rowX.x.toFloat(), m.rowX.y.toFloat(), m.rowX.z.toFloat())
        p.set("uRayY", m.rowY.x.toFloat(), m.rowY.y.toFloat(), m.rowY.z.toFloat())
        p.set("uPlane", inputs.plane.normal.x, inputs.plane.normal.y, inputs.plane.normal.z, inputs.plane.distance)
        /**
         * z is 1 only when depth is supplied, and w carries the confidence gate switch.
         */
        p.set("uParams", inputs.margin, inputs.feather,
            if (inputs.depth == null) 0.0 else 1.0,
            if (inputs.confidenceGate) 1.0 else 0.0)
        quad.draw(p)

        // Temporal blend against last frame's mask (seed the first frame).
        if (maskRaw.hasPrevious && maskRaw.previous.width == mw && maskRaw.previous.height == mh) {
            val scratch = maskScratch.ensure(mw, mh)
            scratch.bind()
            val t = shaders.program("temporal").use()
            t.texture("uCurrent", target.texture)
            t.texture("uPrevious", maskRaw.previous.texture)
            t.set("uParams", inputs.temporalWeight, 0.1, 0.35, 0.0)
            quad.draw(t)
            // The blend is drawn into scratch and copied back, because target cannot be sampled
            // while it is the bound draw target.
            copy(scratch.texture, target)
        }
        /**
         * After the swap, this frame's mask sits in previous, so it is returned from there. It is
         * also what the next frame blends against.
         */
        maskRaw.swap()
        val maskTexture = maskRaw.previous.texture

        if (!inputs.guidedUpsample) return maskTexture

        // Colour-guided upsample: edges follow the camera picture at full res, while
        // the flat interior stays as smooth as the low-resolution mask.
        val up = maskUpsampled.ensure(working.width, working.height)
        up.bind()
        val g = shaders.program("guided_upsample").use()
        g.texture("uMask", maskTexture)
        g.texture("uGuide", working.texture)
        g.set("uTexel", 1f / working.width, 1f / working.height) // guide texel
        /**
         * Example: a 1920-wide working buffer over a 256-wide mask gives a step of 7.5.
         */
        g.set("uStep", working.width.toFloat() / mw)             // mask texel, in guide texels
        g.set("uSigma", 0.08f)
        quad.draw(g)
        return up.texture
    }

    /** Drops the temporal mask and screen map history. */
    fun resetMaskHistory() {
        maskRaw.reset()
        screenMapHistory.reset()
    }

    val failSafeMaskTexture: Int get() = failSafeMask.texture

    val emptyMaskTexture: Int get() = black.texture

    /**
     * Normalised screen brightness map: a per-pixel screen weight, blurred at a fine
     * and a coarse radius, normalised with [fallback] as the fallback colour, and
     * blended with the previous frame's map.
     */
    fun adaptiveScreenMap(masks: Int, blueKey: Boolean, fallback: FloatArray): Int {
        // Example: 1920×1080 gives a 96×54 map, and the coarse copy below is 24×13.
        val s = 96.0 / working.width.coerceAtLeast(working.height)
        val w = (working.width * s).roundToInt().coerceAtLeast(8)
        val h = (working.height * s).roundToInt().coerceAtLeast(8)

        screenWeight.ensure(w, h).bind()
        val p = shaders.program("screen_weight").use()
        p.texture("uCamera", working.texture)
        p.texture("uMasks", masks)
        p.set("uParams", if (blueKey) 1f else 0f, 0.05f, 0.25f, 0f)
        quad.draw(p)

        blur(screenWeight.texture, w, h, 3.0, screenFine)

        // Coarse radius: a quarter-size copy blurred with sigma 4.5.
        copy(screenWeight.texture, coarseSmall.ensure((w / 4).coerceAtLeast(2), (h / 4).coerceAtLeast(2)))
        blur(coarseSmall.texture, coarseSmall.width, coarseSmall.height, 4.5, screenCoarse)

        val out = screenMapHistory.current.ensure(w, h)
        out.bind()
        val n = shaders.program("screen_normalize").use()
        n.texture("uFine", screenFine.texture)
        n.texture("uCoarse", screenCoarse.texture)
        n.set("uFallback", fallback[0], fallback[1], fallback[2], 1f)
        quad.draw(n)

        // Temporal blend with the previous frame's map when the sizes match.
        if (screenMapHistory.hasPrevious
            && screenMapHistory.previous.width == w && screenMapHistory.previous.height == h) {
            // blurScratch can be borrowed here because both blur calls above have already finished
            // with it.
            blurScratch.ensure(w, h).bind()
            val t = shaders.program("temporal").use()
            t.texture("uCurrent", out.texture)
            t.texture("uPrevious", screenMapHistory.previous.texture)
            t.set("uParams", 0.6f, 0.1f, 0.35f, 0f)
            quad.draw(t)
            copy(blurScratch.texture, out)
        }
        // Same swap convention as the mask: the result returned is the one the next frame blends
        // against.
        screenMapHistory.swap()
        return screenMapHistory.previous.texture
    }

    // ---- Background ----

    /** Renders both the full-frame plate and the wrap plate. */
    fun renderPlate(plateTexture: Int, wrapTexture: Int, uvTransform: FloatArray, brightness: Double, saturation: Double) {
        background.ensure(working.width, working.height).bind()
        var p = shaders.program("plate").use()
        p.texture("uPlate", plateTexture)
        p.set("uPlateUV", uvTransform)
        p.set("uLook", brightness, saturation, 0.0, 0.0)
        quad.draw(p)

        // The wrap plate is rendered at quarter resolution.
        val smallW = (working.width / 4).coerceAtLeast(2)
        val smallH = (working.height / 4).coerceAtLeast(2)
        wrap.ensure(smallW, smallH).bind()
        p = shaders.program("plate").use()
        p.texture("uPlate", wrapTexture)
        p.set("uPlateUV", uvTransform)
        p.set("uLook", brightness, saturation, 0.0, 0.0)
        quad.draw(p)
    }

    fun renderPanorama(
        panoTexture: Int,
        mapping: CameraRayMapping,
        rotation: FloatArray,
        yaw: Double, pitch: Double, zoom: Double,
        brightness: Double, saturation: Double, average: FloatArray,
    ) {
        background.ensure(working.width, working.height).bind()
        val p = shaders.program("panorama").use()
        p.texture("uPano", panoTexture)
        p.set("uRayX", mapping.rowX.x.toFloat(), mapping.rowX.y.toFloat(), mapping.rowX.z.toFloat())
        p.set("uRayY", mapping.rowY.x.toFloat(), mapping.rowY.y.toFloat(), mapping.rowY.z.toFloat())
        p.set("uRot", rotation)
        p.set("uParams", yaw, pitch, zoom, 0.0)
        p.set("uLook", brightness, saturation, 0.0, 0.0)
        quad.draw(p)

        // The wrap is a 1×1 target cleared to the average colour.
        wrap.ensure(1, 1).bind()
        GLES30.glClearColor(average[0], average[1], average[2], 1f)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
    }

    // ---- Composite + assists ----

    fun composite(
        params: CompositeParameters,
        masks: Int,
        screenMap: Int?,
        plate: Int?,
        average: FloatArray,
        inspection: Int,
        into: RenderTarget,
    ): RenderTarget {
        into.ensure(working.width, working.height).bind()
        val p = shaders.program("composite").use()
        p.texture("uCamera", working.texture)
        p.texture("uBackground", background.texture)
        p.texture("uWrap", wrap.texture)
        p.texture("uMasks", masks)
        p.texture("uScreenMap", screenMap ?: black.texture)
        p.texture("uPlate", plate ?: black.texture)
        val sampled = params.sampledColor
        p.set("uKey", params.strength, params.softness, params.despill, if (params.blueKey) 1.0 else 0.0)
        // w is 1 only when a colour was sampled. Otherwise the rgb values are zeros.
        p.set("uSample", sampled?.red ?: 0.0, sampled?.green ?: 0.0, sampled?.blue ?: 0.0, if (sampled != null) 1.0 else 0.0)
        p.set("uRouting",
            if (params.smartMode) 1.0 else 0.0,
            if (params.protectPeople) 1.0 else 0.0,
            if (params.depthProtect) 1.0 else 0.0,
            if (params.screenExtension) 1.0 else 0.0)
        p.set("uLook", inspection.toDouble(), params.lightWrap, params.colorMatch,
            if (params.smartProps) 1.0 else 0.0)
        p.set("uAverage", average[0], average[1], average[2], 1f)
        // The adaptive flag is 0 whenever screenMap is null, so the black fallback is bound only
        // while the flag is off.
        p.set("uAdaptive",
            if (params.adaptiveScreen && screenMap != null) 1.0 else 0.0,
            params.adaptiveGain, params.adaptiveBlackClip, 0.0)
        // The difference flag is likewise 0 without a plate, whatever params.differenceKey says.
        p.set("uDifference",
            if (params.differenceKey && plate != null) 1.0 else 0.0,
            params.differenceTolerance, params.differenceFeather, params.shadowRemoval)
        p.set("uGrain", params.grainAmount, params.grainSeed, 0.0, 0.0)
        quad.draw(p)
        return into
    }

    /** Zebra/peaking overlays on a separate display target. */
    fun assists(source: RenderTarget, zebraLevel: Double, peakingGain: Double): RenderTarget {
        // With both overlays off, no pass runs and the caller receives source itself rather than
        // display.
        if (zebraLevel <= 0 && peakingGain <= 0) return source
        display.ensure(source.width, source.height).bind()
        val p = shaders.program("assist").use()
        p.texture("uDisplay", source.texture)
        p.texture("uCamera", working.texture)
        p.set("uTexel", 1f / working.width, 1f / working.height)
        // Example: a 1920-wide frame gives 16-pixel stripes. Anything under 720 wide clamps to 6.
        val stripeWidth = (source.width / 120f).coerceAtLeast(6f)
        p.set("uParams", zebraLevel.toFloat(), peakingGain.toFloat(), 0.22f, stripeWidth)
        quad.draw(p)
        return display
    }

    // ---- Clean plate ----

    fun accumulateCleanPlate(t: Double) {
        val out = cleanPlate.current.ensure(working.width, working.height)
        // Copies the frame outright when there is no history, when t is 1 or more, or when the
        // stored plate has another size. Otherwise it mixes the previous plate toward the current
        // frame by t. Drawing into current while sampling previous avoids reading and writing the
        // same texture.
        if (!cleanPlate.hasPrevious || t >= 1.0
            || cleanPlate.previous.width != working.width || cleanPlate.previous.height != working.height) {
            copy(working.texture, out)
        } else {
            out.bind()
            val p = shaders.program("mix").use()
            p.texture("uA", cleanPlate.previous.texture)
            p.texture("uB", working.texture)
            p.set("uT", t.toFloat())
            quad.draw(p)
        }
        cleanPlate.swap()
    }

    /**
     * Null until the first accumulation, and again after clearCleanPlate.
     */
    val cleanPlateTexture: Int? get() = if (cleanPlate.hasPrevious) cleanPlate.previous.texture else null

    val cleanPlateMatchesWorking: Boolean
        get() = cleanPlate.hasPrevious
            && cleanPlate.previous.width == working.width && cleanPlate.previous.height == working.height

    fun clearCleanPlate() = cleanPlate.reset()

    // ---- Output ----

    /**
     * Presents a texture to the default framebuffer (the preview surface).
     *
     * `fill` selects aspect-fill, which crops the source to the view; otherwise the
     * whole frame is letterboxed within the view. A non-null [uvTransform] is used
     * instead of the computed fill/fit transform.
     */
    fun present(
        texture: Int,
        sourceWidth: Int,
        sourceHeight: Int,
        viewWidth: Int,
        viewHeight: Int,
        fill: Boolean = true,
        uvTransform: FloatArray? = null,
    ) {
        // Framebuffer 0 is the preview surface. Earlier passes drew into targets of other sizes,
        // so the viewport is set to the view here.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        GLES30.glViewport(0, 0, viewWidth, viewHeight)
        GLES30.glClearColor(0f, 0f, 0f, 1f)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        val p = shaders.program("copy").use()
        p.texture("uSource", texture)
        p.set("uUVTransform", uvTransform ?: fitTransform(sourceWidth, sourceHeight, viewWidth, viewHeight, fill))
        quad.draw(p)
    }

    private lateinit var readbackBuffer: ByteBuffer

    /** Synchronous RGBA readback. */
    fun readback(texture: Int, width: Int, height: Int): ByteArray {
        val target = readbackTarget.ensure(width, height)
        target.bind()
        val p = shaders.program("copy").use()
        p.texture("uSource", texture)
        // Drawn through FLIP_Y_3, so the rows read back are in the opposite vertical order to the
        // source texture.
        p.set("uUVTransform", Gl.FLIP_Y_3)
        quad.draw(p)
        // The read buffer is reused across calls.
        val buffer = target.readRgba(if (::readbackBuffer.isInitialized) readbackBuffer else null)
        readbackBuffer = buffer
        // RGBA8 is 4 bytes per pixel. The bytes are copied out, so later readbacks do not change
        // the returned array.
        val bytes = ByteArray(width * height * 4)
        buffer.get(bytes)
        return bytes
    }

    /** Renders `texture` into a reused target of the given size. Callers must not keep this across frames. */
    fun scaledCopy(
        texture: Int,
        width: Int,
        height: Int,
        uvTransform: FloatArray = Gl.IDENTITY_3,
    ): RenderTarget {
        val target = scaled.ensure(width, height)
        target.bind()
        val p = shaders.program("copy").use()
        p.texture("uSource", texture)
        p.set("uUVTransform", uvTransform)
        quad.draw(p)
        return target
    }

    /**
     * Does not size into, so callers ensure it first. texture must not be into's own texture.
     */
    fun copy(texture: Int, into: RenderTarget) {
        into.bind()
        val p = shaders.program("copy").use()
        p.texture("uSource", texture)
        p.set("uUVTransform", Gl.IDENTITY_3)
        quad.draw(p)
    }

    /**
     * Separable blur: the horizontal pass goes into blurScratch and the vertical pass into `into`,
     * both at w×h. Any earlier contents of blurScratch are overwritten.
     */
    fun blur(texture: Int, w: Int, h: Int, sigma: Double, into: RenderTarget) {
        blurScratch.ensure(w, h).bind()
        var p = shaders.program("blur").use()
        p.texture("uSource", texture)
        p.set("uDirection", 1f / w, 0f)
        p.set("uSigma", sigma.toFloat())
        quad.draw(p)

        into.ensure(w, h).bind()
        p = shaders.program("blur").use()
        p.texture("uSource", blurScratch.texture)
        p.set("uDirection", 0f, 1f / h)
        p.set("uSigma", sigma.toFloat())
        quad.draw(p)
    }

    fun release() {
        listOf(working, maskUpsampled, maskScratch, screenWeight, blurScratch,
            screenFine, screenCoarse, coarseSmall, background, wrap, composite, matte,
            compositeOnly, display, readbackTarget, scaled,
        ).forEach { it.release() }
        maskRaw.release()
        screenMapHistory.release()
        cleanPlate.release()
        // averageColor is declared below, but property initialisers all run at construction, so it
        // exists by the time this runs.
        listOf(personTexture, extraTexture, depthTexture, confidenceTexture, black, blackR8, fullR8, zeroDepth,
            failSafeMask,
            averageColor).forEach { it.release() }
    }

    val averageColor = DataTexture.rgba8().also { it.uploadConstant(0, 0, 0) }

    companion object {
        /**
         * UV transform that fills (crops) or fits (letterboxes) the source into the
         * view, keeping the source centred.
         */
        fun fitTransform(
            sourceWidth: Int,
            sourceHeight: Int,
            viewWidth: Int,
            viewHeight: Int,
            fill: Boolean,
        ): FloatArray {
            // Worked example for fill with a 1920×1080 source in a 1080×1920 view: scaleX =
            // 0.5625 and scaleY ≈ 1.778, so fill picks 1.778. Then shownX = 1080 / (1920 × 1.778)
            // ≈ 0.316 and shownY = 1.0, which gives offsetX ≈ 0.342 and offsetY = 0. Only the
            // centre 31.6% of the source width is shown. With fit the scale is 0.5625, so shownX =
            // 1 and shownY ≈ 3.16, and the offset goes negative.
            val scaleX = viewWidth.toFloat() / sourceWidth
            val scaleY = viewHeight.toFloat() / sourceHeight
            val scale = if (fill) maxOf(scaleX, scaleY) else minOf(scaleX, scaleY)
            val shownX = viewWidth / (sourceWidth * scale)
            val shownY = viewHeight / (sourceHeight * scale)
            val offsetX = (1f - shownX) / 2f
            val offsetY = (1f - shownY) / 2f
            // Laid out column by column, so the last column holds the translation: uv' = shown ×
            // uv + offset.
            return floatArrayOf(
                shownX, 0f, 0f,
                0f, shownY, 0f,
                offsetX, offsetY, 1f,
            )
        }
    }
}
