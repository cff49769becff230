/*
 * Turns a depth map into 3D points in camera space. It rescales the colour-image intrinsics to the
 * depth grid, samples every stride-th pixel in both directions, and skips samples that fail the
 * confidence or distance checks.
 */
package com.aldeto.screencheck.core

object DepthPointCloud {
    fun points(
        depth: FloatArray,
        confidence: ByteArray?,
        width: Int,
        height: Int,
        fx: Double,
        fy: Double,
        cx: Double,
        cy: Double,
        imageWidth: Double,
        imageHeight: Double,
        stride: Int = 4,
        maximumDepth: Double = 6.5,
        minimumConfidence: Int = 1
    ): List<Vec3> {
        if (width <= 0 || height <= 0 || imageWidth <= 0 || imageHeight <= 0) return emptyList()

        // The intrinsics are given for the colour image, so they are scaled to the depth grid. For
        // example, width 256 against imageWidth 1920 gives a scale of 0.1333, so an fx of 1500
        // becomes 200.
        val depthScaleX = width / imageWidth
        val depthScaleY = height / imageHeight
        val focalX = fx * depthScaleX
        val focalY = fy * depthScaleY
        val centerX = cx * depthScaleX
        val centerY = cy * depthScaleY
        if (focalX <= 0 || focalY <= 0) return emptyList()

        val result = ArrayList<Vec3>((width / stride + 1) * (height / stride + 1))
        for (v in 0 until height step stride) {
            for (u in 0 until width step stride) {
                val index = v * width + u
                val confidenceAccept = confidence?.let { it.u8(index) >= minimumConfidence } ?: true
                val z = depth[index].toDouble()
                // Only depths strictly between 0.3 and maximumDepth are kept. A null confidence
                // array accepts every sample.
                if (!confidenceAccept || !z.isFinite() || z <= 0.3 || z >= maximumDepth) continue
                val x = ((u + 0.5) - centerX) / focalX * z
                // Adding 0.5 to u and v projects from the pixel centre. y and z are negated so
                // that +y points up and the camera looks down -z.
                val y = -((v + 0.5) - centerY) / focalY * z
                result += Vec3(x, y, -z)
            }
        }
        return result
    }
}
