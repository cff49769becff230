package com.aldeto.screencheck.core

import kotlin.math.sqrt

/** A point, direction or RGB colour in three dimensions. */
data class Vec3(val x: Double, val y: Double, val z: Double) {
    operator fun plus(o: Vec3) = Vec3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vec3) = Vec3(x - o.x, y - o.y, z - o.z)
    operator fun unaryMinus() = Vec3(-x, -y, -z)
    operator fun times(s: Double) = Vec3(x * s, y * s, z * s)
    operator fun div(s: Double) = Vec3(x / s, y / s, z / s)

    fun dot(o: Vec3): Double = x * o.x + y * o.y + z * o.z
    fun cross(o: Vec3) = Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)

    val length: Double get() = sqrt(dot(this))

    /** Unit length in the same direction; a zero vector stays zero rather than turning into NaN. */
    val normalized: Vec3 get() = length.let { if (it > 0.0) this / it else ZERO }

    fun maxComponent(): Double = maxOf(x, y, z)
    fun minComponent(): Double = minOf(x, y, z)

    companion object {
        val ZERO = Vec3(0.0, 0.0, 0.0)
    }
}
