package com.aldeto.screencheck.core

/** Where a kept object sits, so the next segmentation pass can pick the same object again. */
object KeptObjectMath {
    /**
     * The normalised (0..1) position of the mask pixel nearest the centroid of the pixels at 128
     * or more, so the anchor lies on the object even when it is hollow or curved; null when no
     * pixel is that confident.
     */
    fun anchor(mask: ByteArray, width: Int, height: Int): Vec2? {
        var sumX = 0.0
        var sumY = 0.0
        var count = 0
        for (y in 0 until height) for (x in 0 until width) {
            if (u8(mask, y * width + x) < 128) continue
            sumX += x; sumY += y; count++
        }
        if (count == 0) return null
        val cx = sumX / count
        val cy = sumY / count
        var best = -1
        var bestDistance = Double.MAX_VALUE
        for (y in 0 until height) for (x in 0 until width) {
            if (u8(mask, y * width + x) < 128) continue
            val d = (x - cx) * (x - cx) + (y - cy) * (y - cy)
            if (d < bestDistance) { bestDistance = d; best = y * width + x }
        }
        // The +0.5 names the pixel's centre, so mapping back with (x * width).toInt() lands on it.
        return Vec2((best % width + 0.5) / width, (best / width + 0.5) / height)
    }
}
