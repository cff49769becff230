/*
 * Builds and applies a linear mapping from 2D viewport points to camera-space ray directions at
 * depth −1. make inverts the frame spanned by where three reference directions land on screen.
 * fromIntrinsics finds those three points by projecting through pinhole intrinsics, sensor
 * rotation, scaling and squeeze, while synthetic derives them from the viewport size alone. ray
 * then applies the resulting rows, and scaled rebases them onto a resized coordinate space.
 */
package com.aldeto.screencheck.core

data class CameraRayMapping(
    val rowX: Vec3,
    val rowY: Vec3,
) {
    /**
     * y is measured up from the bottom edge, because make folds viewportHeight − y into the rows;
     * make's center, unitX and unitY come back as (0,0,−1), (1,0,−1) and (0,1,−1).
     */
    fun ray(x: Double, y: Double): Vec3 {
        val h = Vec3(x, y, 1.0)
        return Vec3(rowX.dot(h), rowY.dot(h), -1.0)
    }

    /**
     * Only the x and y coefficients take the factors, so scaled.ray(x, y) equals ray(x·scaleX,
     * y·scaleY).
     */
    fun scaled(scaleX: Double, scaleY: Double): CameraRayMapping = CameraRayMapping(
        Vec3(rowX.x * scaleX, rowX.y * scaleY, rowX.z),
        Vec3(rowY.x * scaleX, rowY.y * scaleY, rowY.z),
    )

    companion object {
        // Both rows are zero, so ray returns (0, 0, −1) for every point.
        val IDENTITY: CameraRayMapping = CameraRayMapping(Vec3.ZERO, Vec3.ZERO)

        fun make(center: Vec2, unitX: Vec2, unitY: Vec2, viewportHeight: Double): CameraRayMapping? {
            val a = unitX.x - center.x
            val b = unitY.x - center.x
            val d = unitX.y - center.y
            val e = unitY.y - center.y
            val det = a * e - b * d
            // A near-zero det means the reference points are collinear, for example with a squeeze
            // of 0; synthetic(1000, 500) gives a = 900, e = −900, det = −810000.
            if (kotlin.math.abs(det) <= 0.000000001 || viewportHeight <= 0.0) return null
            return CameraRayMapping(
                Vec3(e / det, b / det, (-e * center.x - b * viewportHeight + b * center.y) / det),
                Vec3(-d / det, -a / det, (d * center.x + a * viewportHeight - a * center.y) / det),
            )
        }

        /**
         * Synthetic pinhole approximation with a focal length of 0.9 times the larger side;
         * falls back to [IDENTITY] when no mapping can be built.
         */
        fun synthetic(width: Double, height: Double): CameraRayMapping {
            val focal = maxOf(width, height) * 0.90
            return make(
                Vec2(width / 2, height / 2),
                Vec2(width / 2 + focal, height / 2),
                Vec2(width / 2, height / 2 - focal),
                height,
            ) ?: IDENTITY
        }

        private data class Rotated(val x: Double, val y: Double, val width: Double, val height: Double)

        // Degrees are normalized into 0..359, so −90 acts as 270; angles other than right angles
        // leave the point and frame unrotated.
        private fun rotate(u: Double, v: Double, w: Double, h: Double, degrees: Int): Rotated =
            when (((degrees % 360) + 360) % 360) {
                90 -> Rotated(h - v, u, h, w)
                180 -> Rotated(w - u, h - v, w, h)
                270 -> Rotated(v, w - u, h, w)
                else -> Rotated(u, v, w, h)
            }

        private fun project(
            cx: Double, fx: Double, cy: Double, fy: Double,
            sensorWidth: Double, sensorHeight: Double, rotation: Int,
            workingWidth: Double, workingHeight: Double, horizontalSqueeze: Double,
            direction: Vec3,
        ): Vec2 {
            // direction.z is never read, so callers pass z = −1; v subtracts because image rows
            // grow downward.
            val u = cx + direction.x * fx
            val v = cy - direction.y * fy
            val rotated = rotate(u, v, sensorWidth, sensorHeight, rotation)
            val sx = workingWidth / rotated.width
            val sy = workingHeight / rotated.height
            val x = rotated.x * sx
            val y = rotated.y * sy
            // Squeeze horizontally around the center of the working frame.
            val squeezedX = workingWidth / 2 + (x - workingWidth / 2) * horizontalSqueeze
            return Vec2(squeezedX, y)
        }

        fun fromIntrinsics(
            fx: Double, fy: Double, cx: Double, cy: Double,
            sensorWidth: Double, sensorHeight: Double, rotationDegrees: Int,
            workingWidth: Double, workingHeight: Double,
            horizontalSqueeze: Double = 1.0,
        ): CameraRayMapping? {
            val center = project(cx, fx, cy, fy, sensorWidth, sensorHeight, rotationDegrees, workingWidth, workingHeight, horizontalSqueeze, Vec3(0.0, 0.0, -1.0))
            val unitX = project(cx, fx, cy, fy, sensorWidth, sensorHeight, rotationDegrees, workingWidth, workingHeight, horizontalSqueeze, Vec3(1.0, 0.0, -1.0))
            val unitY = project(cx, fx, cy, fy, sensorWidth, sensorHeight, rotationDegrees, workingWidth, workingHeight, horizontalSqueeze, Vec3(0.0, 1.0, -1.0))
            return make(center, unitX, unitY, workingHeight)
        }
    }
}
