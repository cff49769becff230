/*
 * Works out the horizontal and vertical field of view, in radians, from pinhole focal lengths and
 * image size. It swaps the axes for portrait display and can widen the horizontal angle for
 * anamorphic squeeze.
 */
package com.aldeto.screencheck.core

import kotlin.math.atan
import kotlin.math.max
import kotlin.math.tan

data class DeviceFieldOfView(
    val horizontal: Double,
    val vertical: Double
) {
    /** Full-frame equivalent focal length for the wider of the two angles. */
    val equivalentFocalLength: Double
        get() {
            val longest = max(horizontal, vertical)
            // The wider angle is spread over a 36 mm width. For example, a 90° angle gives
            // tan(45°) = 1, so the result is 18 mm.
            return if (longest > 0.0) 36.0 / (2.0 * tan(longest / 2.0)) else 0.0
        }

    companion object {
        /**
         * Converts physical sensor FoV into displayed-orientation FoV, widening
         * the horizontal angle by an anamorphic squeeze multiplier.
         */
        fun make(
            fx: Double,
            fy: Double,
            imageWidth: Double,
            imageHeight: Double,
            isPortrait: Boolean,
            horizontalSqueeze: Double = 1.0
        ): DeviceFieldOfView? {
            if (fx <= 0.0 || fy <= 0.0 || imageWidth <= 0.0 || imageHeight <= 0.0) return null

            val sensorHorizontal = 2.0 * atan(imageWidth / (2.0 * fx))
            val sensorVertical = 2.0 * atan(imageHeight / (2.0 * fy))
            val displayedHorizontal = if (isPortrait) sensorVertical else sensorHorizontal
            val displayedVertical = if (isPortrait) sensorHorizontal else sensorVertical
            // A squeeze below 1 is raised to 1, so the horizontal angle is never narrowed.
            val squeeze = max(1.0, horizontalSqueeze)
            // The squeeze scales the half-angle tangent, not the angle itself. For example, 60°
            // with a squeeze of 2 becomes 2·atan(2·tan 30°) ≈ 98.2°.
            val visibleHorizontal = 2.0 * atan(tan(displayedHorizontal / 2.0) * squeeze)
            return DeviceFieldOfView(visibleHorizontal, displayedVertical)
        }
    }
}
