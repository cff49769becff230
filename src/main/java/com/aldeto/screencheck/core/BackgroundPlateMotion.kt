/*
 * Carries the shift and scale computed by BackgroundPlateMath.motion.
 */
package com.aldeto.screencheck.core

data class BackgroundPlateMotion(
    val offsetX: Double,
    val offsetY: Double,
    val scale: Double,
)
