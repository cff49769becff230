/*
 * Stores a 3×3 double matrix as nine values in column-major order and provides products, transpose
 * and row- or column-based builders that the 4×4 code uses for rotations.
 */
package com.aldeto.screencheck.core

// ── Mat3 — 3×3 linear map, column-major storage (indexed as `m[col * 3 + row]`) ──

class Mat3(val m: DoubleArray = DoubleArray(9)) {

    operator fun get(column: Int, row: Int): Double = m[column * 3 + row]
    operator fun set(column: Int, row: Int, value: Double) { m[column * 3 + row] = value }

    /**
     * This is the standard product this·o: entry (c, row) sums this's row against column c of o,
     * so applying the result to a vector applies o first.
     */
    operator fun times(o: Mat3): Mat3 {
        val r = Mat3()
        for (c in 0..2) for (row in 0..2) {
            var s = 0.0
            for (k in 0..2) s += this[k, row] * o[c, k]
            r[c, row] = s
        }
        return r
    }

    operator fun times(v: Vec3): Vec3 = Vec3(
        this[0, 0] * v.x + this[1, 0] * v.y + this[2, 0] * v.z,
        this[0, 1] * v.x + this[1, 1] * v.y + this[2, 1] * v.z,
        this[0, 2] * v.x + this[1, 2] * v.y + this[2, 2] * v.z,
    )

    fun transpose(): Mat3 = Mat3().also { r -> for (c in 0..2) for (row in 0..2) r[c, row] = this[row, c] }

    fun column(c: Int): Vec3 = Vec3(this[c, 0], this[c, 1], this[c, 2])

    companion object {
        fun identity(): Mat3 = Mat3(doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0))

        // Each argument becomes one row, so fromRows(a, b, c) equals fromColumns(a, b,
        // c).transpose().
        fun fromRows(r0: Vec3, r1: Vec3, r2: Vec3): Mat3 {
            val r = Mat3()
            listOf(r0, r1, r2).forEachIndexed { row, v -> r[0, row] = v.x; r[1, row] = v.y; r[2, row] = v.z }
            return r
        }

        // The column vectors are laid out back to back, which matches the storage order directly.
        fun fromColumns(c0: Vec3, c1: Vec3, c2: Vec3): Mat3 =
            Mat3(
                doubleArrayOf(
                    c0.x, c0.y, c0.z,
                    c1.x, c1.y, c1.z,
                    c2.x, c2.y, c2.z,
                )
            )
    }
}
