package com.aldeto.screencheck.gl

import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * A full-viewport quad drawn as a triangle strip, corners in the order top-left, top-right,
 * bottom-left, bottom-right. quad.vert reads the position at location 0 and the UV at location 1.
 */
class Quad {
    private val positions = floats(floatArrayOf(-1f, 1f, 1f, 1f, -1f, -1f, 1f, -1f))

    // GL's texture origin is bottom-left, so the top corners take v = 1.
    private val defaultUv = floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f)
    private val uvs = floats(defaultUv)

    /**
     * Draws the quad with [program]; [uv] gives the texture coordinate of each corner as 8 floats
     * (TL, TR, BL, BR), or null for the whole texture upright.
     */
    fun draw(program: Program, uv: FloatArray? = null) {
        program.use()
        uvs.position(0)
        uvs.put(uv ?: defaultUv).position(0)
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 0, positions)
        GLES30.glEnableVertexAttribArray(1)
        GLES30.glVertexAttribPointer(1, 2, GLES30.GL_FLOAT, false, 0, uvs)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun floats(values: FloatArray): FloatBuffer =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .apply { put(values).position(0) }
}
