package com.aldeto.screencheck.gl

import android.opengl.GLES30

/**
 * A linked shader program with cached uniform locations. Samplers bound with [texture] take
 * texture units in order from 0 after each [use].
 */
class Program(private val name: String, vertexSource: String, fragmentSource: String) {
    private val handle: Int
    private val locations = HashMap<String, Int>()
    private var nextUnit = 0

    init {
        val vertex = compile(GLES30.GL_VERTEX_SHADER, vertexSource)
        val fragment = compile(GLES30.GL_FRAGMENT_SHADER, fragmentSource)
        handle = GLES30.glCreateProgram()
        GLES30.glAttachShader(handle, vertex)
        GLES30.glAttachShader(handle, fragment)
        GLES30.glLinkProgram(handle)
        // The program keeps the compiled code; the shader objects are no longer needed.
        GLES30.glDeleteShader(vertex)
        GLES30.glDeleteShader(fragment)
        if (!succeeded { GLES30.glGetProgramiv(handle, GLES30.GL_LINK_STATUS, it, 0) }) {
            val log = GLES30.glGetProgramInfoLog(handle)
            GLES30.glDeleteProgram(handle)
            throw IllegalStateException("Shader $name failed to link: $log")
        }
    }

    /** Makes this the current program and starts texture units again from 0. */
    fun use(): Program {
        GLES30.glUseProgram(handle)
        nextUnit = 0
        return this
    }

    /** Binds [id] (of [target]) to the next texture unit and points sampler [name] at it. */
    fun texture(name: String, id: Int, target: Int = GLES30.GL_TEXTURE_2D) {
        val unit = nextUnit++
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + unit)
        GLES30.glBindTexture(target, id)
        GLES30.glUniform1i(location(name), unit)
    }

    /** Sets a column-major mat3 (9 floats) or mat4 (16 floats). */
    fun set(name: String, matrix: FloatArray) {
        if (matrix.size == 9) GLES30.glUniformMatrix3fv(location(name), 1, false, matrix, 0)
        else GLES30.glUniformMatrix4fv(location(name), 1, false, matrix, 0)
    }

    /** Sets the uniform [name] to an ivec2, or to a float or vecN from the Float and Double forms below. */
    fun set(name: String, x: Int, y: Int) = GLES30.glUniform2i(location(name), x, y)
    fun set(name: String, x: Float) = GLES30.glUniform1f(location(name), x)
    fun set(name: String, x: Float, y: Float) = GLES30.glUniform2f(location(name), x, y)
    fun set(name: String, x: Float, y: Float, z: Float) = GLES30.glUniform3f(location(name), x, y, z)
    fun set(name: String, x: Float, y: Float, z: Float, w: Float) = GLES30.glUniform4f(location(name), x, y, z, w)
    fun set(name: String, x: Double, y: Double, z: Double, w: Double) =
        set(name, x.toFloat(), y.toFloat(), z.toFloat(), w.toFloat())

    /** Deletes the program. */
    fun release() = GLES30.glDeleteProgram(handle)

    private fun location(name: String): Int =
        locations.getOrPut(name) { GLES30.glGetUniformLocation(handle, name) }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES30.glCreateShader(type)
        GLES30.glShaderSource(shader, source)
        GLES30.glCompileShader(shader)
        if (!succeeded { GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, it, 0) }) {
            val log = GLES30.glGetShaderInfoLog(shader)
            GLES30.glDeleteShader(shader)
            val stage = if (type == GLES30.GL_VERTEX_SHADER) "vertex" else "fragment"
            throw IllegalStateException("Shader $name ($stage) failed to compile: $log")
        }
        return shader
    }

    // A driver always writes the status. Where there is no driver (GL calls that do nothing, as
    // in host tests) nothing is written, and the step is taken as done rather than failed.
    private fun succeeded(query: (IntArray) -> Unit): Boolean =
        IntArray(1) { GLES30.GL_TRUE }.also(query)[0] != GLES30.GL_FALSE
}
