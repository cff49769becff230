package com.aldeto.screencheck.gl

import android.opengl.GLES11Ext
import android.opengl.GLES30

/** Shared GL constants and texture helpers. Matrices are column-major, as GL reads them. */
object Gl {
    /** The 3×3 identity, used as a UV transform that leaves coordinates unchanged. */
    val IDENTITY_3 = floatArrayOf(
        1f, 0f, 0f,
        0f, 1f, 0f,
        0f, 0f, 1f,
    )

    /** A UV transform that flips the image vertically: (u, v) becomes (u, 1 − v). */
    val FLIP_Y_3 = floatArrayOf(
        1f, 0f, 0f,
        0f, -1f, 0f,
        0f, 1f, 1f,
    )

    /** The 4×4 identity, used as a texture matrix that leaves coordinates unchanged. */
    val IDENTITY_4 = floatArrayOf(
        1f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 0f, 0f, 1f,
    )

    /** Creates an external (OES) texture for a camera or video stream to write into. */
    fun createExternalTexture(): Int {
        val id = generate()
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, id)
        parameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_LINEAR)
        return id
    }

    /** Creates an RGBA8 texture of [width]×[height] with undefined contents. */
    fun createTexture2D(width: Int, height: Int): Int {
        val id = generate()
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, id)
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, width, height, 0,
            GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null)
        parameters(GLES30.GL_TEXTURE_2D, GLES30.GL_LINEAR)
        return id
    }

    /** Deletes a texture; 0 (no texture yet) is ignored. */
    fun deleteTexture(id: Int) {
        if (id != 0) GLES30.glDeleteTextures(1, intArrayOf(id), 0)
    }

    internal fun generate(): Int {
        val ids = IntArray(1)
        GLES30.glGenTextures(1, ids, 0)
        return ids[0]
    }

    // Edges clamp so that blurs and offset plates never wrap around to the opposite side.
    internal fun parameters(target: Int, filter: Int) {
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MIN_FILTER, filter)
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MAG_FILTER, filter)
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
    }
}
