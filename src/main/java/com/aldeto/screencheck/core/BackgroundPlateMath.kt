/*
 * Maps rotation and translation to a shift and a zoom for a background plate, with pitch and
 * vertical translation inverted.
 */
package com.aldeto.screencheck.core

object BackgroundPlateMath {
    fun motion(
        yaw: Double,
        pitch: Double,
        translationX: Double,
        translationY: Double,
        translationZ: Double,
        width: Double,
        height: Double,
    ) = BackgroundPlateMotion(
        offsetX = yaw * width * 0.42 + translationX * width * 0.16,
        offsetY = -pitch * height * 0.42 - translationY * height * 0.16,
        scale = SC.clamp(1.0 + translationZ * 0.08, 0.9, 1.14),
    ).let {
        // Both offsets then pass through SC.clamp with bounds of ±32% of their dimension. For
        // example, yaw 1 on width 1000 gives 420 against a bound of 320.
        it.copy(
            offsetX = SC.clamp(it.offsetX, -width * 0.32, width * 0.32),
            offsetY = SC.clamp(it.offsetY, -height * 0.32, height * 0.32),
        )
    }
}
