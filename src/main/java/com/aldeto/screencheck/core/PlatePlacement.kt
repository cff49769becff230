/*
 * Computes the homography from normalized working-image coordinates to flipped UV coordinates in a
 * background plate. It also projects camera rays and world points to pixels. The plate is
 * cover-fitted into an area enlarged by EXPANSION on every side and optionally warped onto tracked
 * corners. It is then offset, rotated and scaled by the settings and motion, and uvTransform
 * returns the inverse of that chain.
 */
package com.aldeto.screencheck.core

import kotlin.math.abs
import kotlin.math.max

object PlatePlacement {
    const val EXPANSION = 0.55
    /**
     * With EXPANSION 0.55, a 1000-wide image gives a rect starting at -550 and spanning 2100.
     */
    fun expandedRect(width: Double, height: Double) =
        RectD(-width * EXPANSION, -height * EXPANSION, width * (1 + 2 * EXPANSION), height * (1 + 2 * EXPANSION))

    fun uvTransform(
        workingWidth: Double,
        workingHeight: Double,
        plateWidth: Double,
        plateHeight: Double,
        settings: LivePrevisSettings,
        trackedCorners: List<Vec2>? = null,
        motion: BackgroundPlateMotion? = null,
    ): Homography {
        val expanded = expandedRect(workingWidth, workingHeight)
        // Settings offsets are fractions of the working size: 1.0 on a 1000 px width shifts 350
        // px, and the motion offset is added directly.
        val offsetX = settings.backgroundOffsetX * workingWidth * 0.35 + (motion?.offsetX ?: 0.0)
        val offsetY = settings.backgroundOffsetY * workingHeight * 0.35 + (motion?.offsetY ?: 0.0)
        val scale = maxOf(0.01, settings.backgroundScale * (motion?.scale ?: 1.0))
        // Matrices apply right to left: centre the image at the origin, scale, rotate, then move
        // the centre back shifted by the offset.
        val user = Homography.translation(workingWidth / 2 + offsetX, workingHeight / 2 + offsetY)
            .times(Homography.rotation(Math.toRadians(settings.backgroundRotation)))
            .times(Homography.scale(scale, scale))
            .times(Homography.translation(-workingWidth / 2, -workingHeight / 2))
        val perspective = trackedCorners?.let {
            // Maps the expanded rect's corners, in this order, onto the tracked corners, which
            // must follow the same order.
            Homography.fromCorrespondences(
                listOf(Vec2(expanded.minX, expanded.minY), Vec2(expanded.maxX, expanded.minY), Vec2(expanded.maxX, expanded.maxY), Vec2(expanded.minX, expanded.maxY)),
                it,
            )
        } ?: Homography.identity()
        // Takes the larger ratio so the plate covers the expanded rect, overflowing on one axis.
        val fill = maxOf(expanded.width / maxOf(1.0, plateWidth), expanded.height / maxOf(1.0, plateHeight))
        val plateToExpanded = Homography.translation(expanded.midX, expanded.midY)
            .times(Homography.scale(fill, fill))
            .times(Homography.translation(-plateWidth / 2, -plateHeight / 2))
        val plateToImage = user.times(perspective).times(plateToExpanded)
        // If the chain cannot be inverted, identity is returned.
        val inverse = plateToImage.inverse() ?: return Homography.identity()
        val normalizedToImage = Homography.scale(workingWidth, workingHeight)
        // Maps plate pixels to UV space with the vertical axis flipped
        val plateToUv = Homography(doubleArrayOf(1 / maxOf(1.0, plateWidth), 0.0, 0.0, 0.0, -1 / maxOf(1.0, plateHeight), 1.0, 0.0, 0.0, 1.0))
        // Scales normalized input to working pixels, maps those back into plate pixels, then into
        // UV.
        return plateToUv.times(inverse).times(normalizedToImage)
    }

    fun cornersAreUsable(corners: List<Vec2>, width: Double, height: Double): Boolean {
        // Bounds are 30 times the larger dimension, so a 1920×1080 image accepts coordinates below
        // 57600.
        val limit = max(width, height) * 30
        return corners.size == 4 && corners.all { it.x.isFinite() && it.y.isFinite() && abs(it.x) < limit && abs(it.y) < limit }
    }
}

fun CameraRayMapping.pixel(rayX: Double, rayY: Double): Vec2? {
    // Inverts the 2×2 linear part of the ray mapping after removing the z offsets; a near-zero
    // determinant has no inverse, so null is returned.
    val det = rowX.x * rowY.y - rowX.y * rowY.x
    if (abs(det) < 1e-12) return null
    val x = rayX - rowX.z
    val y = rayY - rowY.z
    return Vec2((rowY.y * x - rowX.y * y) / det, (-rowY.x * x + rowX.x * y) / det)
}

fun CameraRayMapping.project(world: Vec3, cameraTransform: Mat4): Vec2? {
    val point = cameraTransform.rigidInverse().transformPoint(world)
    // Only points with camera-space z below -0.0001 lie in front; others return null before the
    // perspective divide.
    if (point.z >= -0.0001) return null
    return pixel(point.x / -point.z, point.y / -point.z)
}
