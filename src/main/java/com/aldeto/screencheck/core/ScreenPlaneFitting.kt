package com.aldeto.screencheck.core

import kotlin.math.abs

/** Finds the screen as the dominant upright plane in a camera-space depth point cloud. */
object ScreenPlaneFitting {
    /**
     * A RANSAC fit: planes through random point triples are scored by how many points lie near
     * them, and the best one's distance is then averaged over its inliers. Planes more than 45°
     * from upright (floors, ceilings, tables) relative to [expectedUp] are skipped. Null when there
     * are too few points or under half of them agree on one plane.
     */
    fun fit(points: List<Vec3>, expectedUp: Vec3): ScreenPlaneFit? {
        if (points.size < 24) return null
        val up = expectedUp.normalized
        // A fixed seed gives the same answer for the same cloud, so calibration is repeatable.
        val random = SeededGenerator(points.size.toLong())
        // Depth noise grows with distance, so the band does too: 2 cm plus 2% of the depth.
        fun isInlier(plane: ScreenPlane, p: Vec3) = abs(plane.normal.dot(p) - plane.distance) < 0.02 + 0.02 * abs(p.z)

        var best: ScreenPlane? = null
        var bestCount = 0
        repeat(160) {
            val a = points[random.nextIndex(points.size)]
            val b = points[random.nextIndex(points.size)]
            val c = points[random.nextIndex(points.size)]
            val cross = (b - a).cross(c - a)
            if (cross.length < 1e-9) return@repeat
            // Oriented away from the camera, so points in front have a positive distance.
            val normal = cross.normalized.let { if (it.dot(a) < 0) -it else it }
            if (abs(normal.dot(up)) > 0.7071) return@repeat
            val plane = ScreenPlane(normal, normal.dot(a))
            val count = points.count { isInlier(plane, it) }
            if (count > bestCount) { best = plane; bestCount = count }
        }
        val found = best ?: return null
        if (bestCount * 2 < points.size) return null
        val inliers = points.filter { isInlier(found, it) }
        val refined = ScreenPlane(found.normal, inliers.sumOf { found.normal.dot(it) } / inliers.size)
        return ScreenPlaneFit(refined, inliers.size.toDouble() / points.size, inliers.size)
    }
}
