/*
 * Computes the factor that shrinks a frame so its longest edge fits a maximum.
 */
package com.aldeto.screencheck.core

import kotlin.math.max

object LivePreviewPerformance {
    fun scale(width: Double, height: Double, maximumDimension: Double): Double {
        val longestEdge = max(width, height)
        // A zero-size or already small frame keeps 1.0; 1920x1080 with maximum 960 gives 0.5.
        if (longestEdge <= 0.0 || longestEdge <= maximumDimension) return 1.0
        return maximumDimension / longestEdge
    }
}
