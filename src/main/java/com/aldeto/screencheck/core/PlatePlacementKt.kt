@file:JvmName("PlatePlacementKt")

package com.aldeto.screencheck.core

import kotlin.math.abs

fun CameraRayMapping.pixel(rayX: Double, rayY: Double): Vec2? {
    val det = rowX.x * rowY.y - rowX.y * rowY.x
    // Inverts the 2×2 part of the row mapping. A near-zero determinant has no unique pixel.
    if (abs(det) < 1e-12) return null
    val x = rayX - rowX.z
    val y = rayY - rowY.z
    return Vec2((rowY.y * x - rowX.y * y) / det, (-rowY.x * x + rowX.x * y) / det)
}

fun CameraRayMapping.project(world: Vec3, cameraTransform: Mat4): Vec2? {
    val point = cameraTransform.rigidInverse().transformPoint(world)
    // The camera looks down -z, so points at or behind the camera plane have no projection.
    if (point.z >= -0.0001) return null
    return pixel(point.x / -point.z, point.y / -point.z)
}
