/*
 * Normalizes camera and display rotations into degree values from 0 to 359.
 */
package com.aldeto.screencheck.core

object OrientationMath {
    fun imageRotationDegrees(
        sensorOrientationDegrees: Int,
        displayRotationDegrees: Int,
        frontFacing: Boolean = false,
    ): Int {
        val sign = if (frontFacing) 1 else -1
        // Adding 360 before the second modulo keeps results non-negative: sensor 90, display 270
        // and a back camera give -180, then 180.
        return (((sign * displayRotationDegrees + sensorOrientationDegrees) % 360) + 360) % 360
    }

    fun reorientation(fromDegrees: Int, toDegrees: Int): Int? {
        val delta = (((toDegrees - fromDegrees) % 360) + 360) % 360
        // Null means either no turn is needed or the difference is not a quarter-turn; going from
        // 270 to 0 yields 90.
        return delta.takeIf { it != 0 && it % 90 == 0 }
    }

    fun isPortrait(imageRotationDegrees: Int): Boolean = imageRotationDegrees % 180 == 90
}
