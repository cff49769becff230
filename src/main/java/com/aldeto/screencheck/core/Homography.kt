package com.aldeto.screencheck.core

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * A 2D projective map, stored row-major in [m] (`m[row * 3 + col]`): a point (x, y) maps to
 * ((m0 x + m1 y + m2) / w, (m3 x + m4 y + m5) / w) with w = m6 x + m7 y + m8.
 */
class Homography(val m: DoubleArray) {

    /** The composition that applies [other] first, then this. */
    operator fun times(other: Homography): Homography {
        val r = DoubleArray(9)
        for (row in 0..2) for (col in 0..2) {
            var s = 0.0
            for (k in 0..2) s += m[row * 3 + k] * other.m[k * 3 + col]
            r[row * 3 + col] = s
        }
        return Homography(r)
    }

    /** The inverse map (adjugate over determinant), or null when the map is singular. */
    fun inverse(): Homography? {
        val (a, b, c, d, e) = m
        val f = m[5]; val g = m[6]; val h = m[7]; val i = m[8]
        val det = a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g)
        if (abs(det) < 1e-12 || !det.isFinite()) return null
        return Homography(
            doubleArrayOf(
                (e * i - f * h) / det, (c * h - b * i) / det, (b * f - c * e) / det,
                (f * g - d * i) / det, (a * i - c * g) / det, (c * d - a * f) / det,
                (d * h - e * g) / det, (b * g - a * h) / det, (a * e - b * d) / det,
            )
        )
    }

    /** The same matrix column-major, as a GLSL `mat3` uniform takes it. */
    fun toGlColumnMajor(): FloatArray = FloatArray(9) { k -> m[(k % 3) * 3 + k / 3].toFloat() }

    companion object {
        fun identity() = Homography(doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0))

        fun translation(x: Double, y: Double) = Homography(doubleArrayOf(1.0, 0.0, x, 0.0, 1.0, y, 0.0, 0.0, 1.0))

        fun scale(x: Double, y: Double) = Homography(doubleArrayOf(x, 0.0, 0.0, 0.0, y, 0.0, 0.0, 0.0, 1.0))

        /** Rotation by [radians] about the origin. */
        fun rotation(radians: Double): Homography {
            val c = cos(radians)
            val s = sin(radians)
            return Homography(doubleArrayOf(c, -s, 0.0, s, c, 0.0, 0.0, 0.0, 1.0))
        }

        /**
         * The map taking the four points [from] onto the four points [to], in order; null when
         * either list is not four points or three of them are collinear (no unique solution).
         */
        fun fromCorrespondences(from: List<Vec2>, to: List<Vec2>): Homography? {
            if (from.size != 4 || to.size != 4) return null
            // With m8 fixed at 1 each pair gives two linear equations in the other eight entries.
            val rows = Array(8) { DoubleArray(9) }
            for (k in 0..3) {
                val (x, y) = from[k]
                val (u, v) = to[k]
                rows[2 * k] = doubleArrayOf(x, y, 1.0, 0.0, 0.0, 0.0, -u * x, -u * y, u)
                rows[2 * k + 1] = doubleArrayOf(0.0, 0.0, 0.0, x, y, 1.0, -v * x, -v * y, v)
            }
            // Gauss–Jordan elimination with partial pivoting on the augmented 8×9 system.
            for (col in 0..7) {
                val pivot = (col..7).maxBy { abs(rows[it][col]) }
                if (abs(rows[pivot][col]) < 1e-10) return null
                rows[col] = rows[pivot].also { rows[pivot] = rows[col] }
                for (r in 0..7) if (r != col) {
                    val factor = rows[r][col] / rows[col][col]
                    if (factor != 0.0) for (k in col..8) rows[r][k] -= factor * rows[col][k]
                }
            }
            val h = DoubleArray(9) { if (it == 8) 1.0 else rows[it][8] / rows[it][it] }
            return Homography(h).takeIf { h.all(Double::isFinite) && it.inverse() != null }
        }
    }
}
