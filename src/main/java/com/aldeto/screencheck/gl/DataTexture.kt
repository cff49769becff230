package com.aldeto.screencheck.gl

import android.opengl.GLES30
import java.nio.Buffer
import java.nio.ByteBuffer

/** A texture filled from CPU data: masks (R8), depth (R32F) and constant colours (RGBA8). */
class DataTexture private constructor(
    private val internalFormat: Int,
    private val format: Int,
    private val type: Int,
    private val channels: Int,
    filter: Int,
) {
    /** The texture name, created with the object on the GL thread. */
    var texture = Gl.generate()
        private set

    init {
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture)
        Gl.parameters(GLES30.GL_TEXTURE_2D, filter)
    }

    /**
     * Uploads [width]×[height] tightly packed texels from [buffer] (a ByteBuffer, or a
     * FloatBuffer for R32F), read from its start whatever its position.
     */
    fun upload(width: Int, height: Int, buffer: Buffer) {
        // Callers often hand over a buffer just written with put(), whose position is at its end.
        buffer.position(0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture)
        // Single-channel rows of odd width are not 4-byte aligned.
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1)
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, buffer)
    }

    /** Fills the texture with one texel of the given 0–255 channel values; a missing alpha is 255. */
    fun uploadConstant(vararg values: Int) {
        val texel = ByteBuffer.allocateDirect(channels)
        for (channel in 0 until channels) texel.put((values.getOrElse(channel) { 255 }).toByte())
        upload(1, 1, texel)
    }

    /** Deletes the texture; [texture] reads 0 afterwards. */
    fun release() {
        Gl.deleteTexture(texture)
        texture = 0
    }

    companion object {
        /** One unsigned byte per texel, sampled as 0–1 in the red channel. */
        fun r8() = DataTexture(GLES30.GL_R8, GLES30.GL_RED, GLES30.GL_UNSIGNED_BYTE, 1, GLES30.GL_LINEAR)

        // GLES 3 cannot filter 32-bit float textures linearly, so depth is sampled nearest.
        /** One float per texel (depth in metres), in the red channel. */
        fun r32f() = DataTexture(GLES30.GL_R32F, GLES30.GL_RED, GLES30.GL_FLOAT, 4, GLES30.GL_NEAREST)

        /** Four unsigned bytes per texel. */
        fun rgba8() = DataTexture(GLES30.GL_RGBA8, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, 4, GLES30.GL_LINEAR)
    }
}
