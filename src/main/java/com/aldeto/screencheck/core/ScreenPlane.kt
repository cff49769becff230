/*
 * A plane stored as a normal and an offset. It gives the depth at which a ray meets it and its
 * tilt from the -Z axis, and can be re-expressed under a camera transform or its inverse.
 */
package com.aldeto.screencheck.core

import kotlin.math.PI

data class ScreenPlane(
    val normal: Vec3,
    val distance: Double,
) {
    fun depth(ray: Vec3): Double? {
        val denominator = normal.dot(ray)
        // Rejects rays that are nearly parallel to the plane or face away from the normal; for
        // example, the frontal normal (0,0,-1) with the ray (0,0,1) gives -1, so the result is
        // null.
        if (denominator <= 1e-4) return null

        return (distance / denominator).takeIf { it > 0.0 }
    }

    val tiltDegrees: Double get() {
        // Tilt is measured against -Z, so frontal planes report 0 degrees.
        val cosAngle = normal.normalized.dot(Vec3(0.0, 0.0, -1.0))
        return SC.safeAcos(cosAngle) * 180.0 / PI
    }

    fun worldPlane(cameraTransform: Mat4): ScreenPlane {
        val worldNormal = (cameraTransform.rotation() * normal).normalized
        return ScreenPlane(
            normal = worldNormal,
            distance = distance + worldNormal.dot(cameraTransform.translation),
        )
    }

    fun cameraPlane(cameraTransform: Mat4): ScreenPlane {
        val cameraNormal = (cameraTransform.rotation().transpose() * normal).normalized
        return ScreenPlane(
            normal = cameraNormal,
            distance = distance - normal.dot(cameraTransform.translation),
        )
    }

    companion object {
        fun frontal(distance: Double): ScreenPlane {
            return ScreenPlane(Vec3(0.0, 0.0, -1.0), distance)
        }
    }
}
