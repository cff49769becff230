/*
 * Models a screen lying in the z = 0 plane (x from minus to plus half its width, y from 0 to its
 * height), with the camera, performer and lights at negative z. Lens field of view sets the
 * subject distance; spill at a performer point is the screen's form factor scaled by reflectance
 * and exposure. minSeparation bisects on that spill, and evenness sums inverse-square cosine terms
 * from the light positions over a grid of screen cells. Every value is a getter or call on state,
 * so changes to state show up on the next read.
 */
package com.aldeto.screencheck.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tan

/** Evaluates camera framing, screen spill and lighting evenness for a [ScreenCheckState]. */
class ScreenCheckCalculator(val state: ScreenCheckState) {
    /**
     * A fixed format dimension wins; otherwise the custom value is floored at 1.0 so the field of
     * view never divides by zero.
     */
    private val sensorWidth: Double get() = state.sensorFormat.width ?: max(1.0, state.customSensorWidth)
    private val sensorHeight: Double get() = state.sensorFormat.height ?: max(1.0, state.customSensorHeight)
    /**
     * Pinhole field of view in radians, for example a width of 36 at focal length 50 gives
     * 2·atan(0.36) ≈ 0.69 rad; focal length is floored at 1.0.
     */
    val horizontalFOV: Double get() = 2.0 * atan(sensorWidth / (2.0 * max(1.0, state.focalLength)))
    val verticalFOV: Double get() = 2.0 * atan(sensorHeight / (2.0 * max(1.0, state.focalLength)))

    val cameraToSubject: Double
        get() = if (state.usesManualCameraDistance) {
            max(0.2, state.cameraToSubjectDistance)
        } else {
            // Inverts framedHeight so the frame height equals performerHeight / framing.raw:
            // height 1.8, raw 1 and tan(vFOV/2) = 0.25 give 1.8 / 0.5 = 3.6.
            state.performerHeight / state.framing.raw / (2.0 * tan(verticalFOV / 2.0))
        }

    val cameraToScreen: Double get() = state.separation + cameraToSubject
    fun framedWidth(distance: Double) = 2.0 * distance * tan(horizontalFOV / 2.0)
    fun framedHeight(distance: Double) = 2.0 * distance * tan(verticalFOV / 2.0)

    val screenPolygon: List<Vec3> get() = listOf(
        Vec3(-state.screenWidth / 2.0, 0.0, 0.0),
        Vec3(state.screenWidth / 2.0, 0.0, 0.0),
        Vec3(state.screenWidth / 2.0, state.screenHeight, 0.0),
        Vec3(-state.screenWidth / 2.0, state.screenHeight, 0.0),
    )

    /**
     * bounce carries x, y and z channels; the key channel is z for BLUE and y otherwise, and the
     * third value is key minus the mean of the other two channels. Each exposure stop doubles the
     * bounce.
     */
    fun spill(point: Vec3, normal: Vec3): SpillEstimate {
        val factor = formFactor(point, normal, screenPolygon)
        val rho = state.material.reflectance
        val bounce = rho * (factor * 2.0.pow(state.screenExposureStops))
        val key = if (state.material == ScreenMaterial.BLUE) bounce.z else bounce.y
        val other = if (state.material == ScreenMaterial.BLUE) (bounce.x + bounce.y) / 2.0 else (bounce.x + bounce.z) / 2.0
        return SpillEstimate(factor, key, key - other)
    }

    /** Worst spill ratio over three positions across the performer's movement width at the given distance. */
    private fun worstSpillRatio(distance: Double): Double {
        val positions = listOf(-max(0.0, state.movementWidth) / 2.0, 0.0, max(0.0, state.movementWidth) / 2.0)
        // Samples at 0.65 of performer height, facing +z toward the screen.
        return positions.maxOf { x -> spill(Vec3(x, state.performerHeight * 0.65, -distance), Vec3(0.0, 0.0, 1.0)).ratio }
    }

    /** Smallest separation whose spill ratio stays within the tolerance, found by bisection. */
    fun minSeparation(tolerance: Double): Double {
        // If even the farthest bracket end fails, no separation in range passes.
        if (worstSpillRatio(40.0) > tolerance) return Double.POSITIVE_INFINITY
        var low = 0.02
        var high = 40.0
        // Keeps low on the failing side and high on the passing side; 44 halvings shrink the 39.98
        // bracket to about 2e-12, and returning high stays on the passing side.
        repeat(44) {
            val candidate = (low + high) / 2.0
            if (worstSpillRatio(candidate) > tolerance) low = candidate else high = candidate
        }
        return high
    }

    fun lightPositions(): List<Vec3> {
        // Lights sit left and right at 0.42 of screen width, at least 1.0 out.
        val spread = max(1.0, state.screenWidth * 0.42)
        val distance = state.lightDistance
        return when (state.lightCount) {
            LightCount.ONE -> listOf(Vec3(-spread, state.screenHeight * 0.7, -distance))
            LightCount.TWO -> listOf(Vec3(-spread, state.screenHeight * 0.6, -distance), Vec3(spread, state.screenHeight * 0.6, -distance))
            LightCount.FOUR -> listOf(
                Vec3(-spread, state.screenHeight * 0.25, -distance), Vec3(spread, state.screenHeight * 0.25, -distance),
                Vec3(-spread, state.screenHeight * 0.9, -distance), Vec3(spread, state.screenHeight * 0.9, -distance),
            )
        }
    }

    fun evenness(resolution: Int): EvennessResult {
        val lights = lightPositions()
        val normal = Vec3(0.0, 0.0, -1.0)
        val grid = List(resolution) { DoubleArray(resolution) }
        var minimum = Double.POSITIVE_INFINITY
        var maximum = Double.NEGATIVE_INFINITY
        for (row in 0 until resolution) {
            // The +0.5 offset samples cell centres, not edges.
            val y = (row + 0.5) / resolution * state.screenHeight
            for (column in 0 until resolution) {
                val x = -state.screenWidth / 2.0 + (column + 0.5) / resolution * state.screenWidth
                val point = Vec3(x, y, 0.0)
                val value = lights.sumOf { light ->
                    val vector = light - point; val distance = vector.length
                    if (distance < 1e-6) {
                        0.0
                    } else {
                        // The normal faces the camera side, so only lights at negative z add
                        // light; the term is incidence cosine over squared distance.
                        val incidence = normal.dot(vector / distance)
                        if (incidence > 0.0) 1000.0 * incidence / (distance * distance) else 0.0
                    }
                }
                grid[row][column] = value
                minimum = min(minimum, value)
                maximum = max(maximum, value)
            }
        }
        return EvennessResult(grid, minimum, maximum)
    }

    /**
     * Half the screen height, never below 0.5.
     */
    val recommendedLightDistance: Double get() = max(0.5, state.screenHeight * 0.5)

    companion object {
        /**
         * Form factor from a point with the given normal to a planar polygon, after clipping the
         * polygon to the half-space in front of the point.
         * Output in [0, 1]; 0 if the polygon lies behind the receiver plane, 1 if the point sits on a vertex.
         */
        fun formFactor(point: Vec3, normal: Vec3, polygon: List<Vec3>): Double {
            val n = normal.normalized; if (n.length <= 1e-12) return 0.0
            val clipped = clipToTangentPlane(point, n, polygon)
            if (clipped.size < 3) return 0.0
            // Form factor is summed over the clipped contour: each edge adds its subtended angle
            // times the normal's share of the edge's cross direction, and the total is divided by
            // 2π.
            val rays = clipped.map { it - point }
            val lengths = rays.map { it.length }
            // A point on a vertex gives zero-length rays, so it returns full coverage instead.
            if (lengths.any { it < 1e-12 }) return 1.0
            var angle = 0.0
            for (index in clipped.indices) {
                val next = (index + 1) % clipped.size
                val gamma = acos(SC.clamp(rays[index].dot(rays[next]) / (lengths[index] * lengths[next]), -1.0, 1.0))
                if (gamma < 1e-12) continue
                val side = rays[index].cross(rays[next])
                if (side.length < 1e-12) continue
                angle += n.dot(side / side.length) * gamma
            }
            return SC.clamp(abs(angle) / (2.0 * PI), 0.0, 1.0)
        }

        /** Sutherland-Hodgman clipping by the front half-space plane through the shaded point. */
        private fun clipToTangentPlane(point: Vec3, normal: Vec3, polygon: List<Vec3>): List<Vec3> {
            val values = polygon.map { (it - point).dot(normal) }
            // Returns early when every vertex is in front (unchanged) or none is (empty).
            if (values.all { it > 0.0 }) return polygon
            if (values.all { it <= 0.0 }) return emptyList()
            val output = mutableListOf<Vec3>()
            for (index in polygon.indices) {
                val nextIndex = (index + 1) % polygon.size
                val a = values[index]; val b = values[nextIndex]
                if (a > 0.0) output += polygon[index]
                // Inserts the crossing point where the sign flips, at fraction a/(a−b): a = 0.3
                // and b = −0.1 give 0.75 along the edge.
                if ((a > 0.0) != (b > 0.0)) output += polygon[index] + (polygon[nextIndex] - polygon[index]) * (a / (a - b))
            }
            return output
        }
    }
}
