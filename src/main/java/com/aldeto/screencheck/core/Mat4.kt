/*
 * Holds a 4×4 float transform in column-major order, with rotation in the upper-left 3×3 block and
 * translation in column 3 (elements 12–14). Rotation and translation are read out as a double Mat3
 * and Vec3, combined with Mat3 math, and written back through fromRotationTranslation, which
 * rounds to float.
 */
package com.aldeto.screencheck.core

import kotlin.math.cos
import kotlin.math.sin

// ── Mat4 — 4×4 matrix, column-major FloatArray[16] ──

class Mat4(val m: FloatArray = FloatArray(16)) {

    operator fun get(column: Int, row: Int): Float = m[column * 4 + row]
    operator fun set(column: Int, row: Int, value: Float) { m[column * 4 + row] = value }

    val translation: Vec3 get() = Vec3(m[12].toDouble(), m[13].toDouble(), m[14].toDouble())

    fun rotation(): Mat3 = Mat3.fromColumns(
        Vec3(m[0].toDouble(), m[1].toDouble(), m[2].toDouble()),
        Vec3(m[4].toDouble(), m[5].toDouble(), m[6].toDouble()),
        Vec3(m[8].toDouble(), m[9].toDouble(), m[10].toDouble()),
    )

    /**
     * Treats p as a point with w = 1: it applies the upper 3×3 block and adds column 3, with no
     * perspective divide.
     */
    fun transformPoint(p: Vec3): Vec3 = Vec3(
        this[0, 0] * p.x + this[1, 0] * p.y + this[2, 0] * p.z + this[3, 0],
        this[0, 1] * p.x + this[1, 1] * p.y + this[2, 1] * p.z + this[3, 1],
        this[0, 2] * p.x + this[1, 2] * p.y + this[2, 2] * p.z + this[3, 2],
    )

    /**
     * Valid only when the rotation block is orthonormal: its inverse is then the transpose Rᵀ, and
     * the new translation is −Rᵀt.
     */
    fun rigidInverse(): Mat4 {
        val r = rotation().transpose()
        val t = r * translation
        return fromRotationTranslation(r, -t)
    }

    fun copy(): Mat4 = Mat4(m.copyOf())

    companion object {
        fun identity(): Mat4 = Mat4(
            floatArrayOf(
                1f, 0f, 0f, 0f,   // col 0
                0f, 1f, 0f, 0f,   // col 1
                0f, 0f, 1f, 0f,   // col 2
                0f, 0f, 0f, 1f,   // col 3
            )
        )

        fun fromRotationTranslation(r: Mat3, t: Vec3): Mat4 {
            val out = identity()
            for (c in 0..2) for (row in 0..2) out[c, row] = r[c, row].toFloat()
            out[3, 0] = t.x.toFloat(); out[3, 1] = t.y.toFloat(); out[3, 2] = t.z.toFloat()
            return out
        }

        // Builds an axis–angle rotation (Rodrigues form) about the normalized axis; for example,
        // angle π/2 about z maps x to y.
        fun rotation(angle: Double, axis: Vec3): Mat4 {
            val a = axis.normalized
            val c = cos(angle); val s = sin(angle); val t = 1 - c
            val r = Mat3.fromRows(
                Vec3(a.x * t * a.x + c, a.x * t * a.y - a.z * s, a.x * t * a.z + a.y * s),
                Vec3(a.x * t * a.y + a.z * s, a.y * t * a.y + c, a.y * t * a.z - a.x * s),
                Vec3(a.x * t * a.z - a.y * s, a.y * t * a.z + a.x * s, a.z * t * a.z + c),
            )
            return fromRotationTranslation(r, Vec3.ZERO)
        }
    }
}
