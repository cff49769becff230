/*
 * Pairs a fitted plane with the share and count of its inlier points.
 */
package com.aldeto.screencheck.core

data class ScreenPlaneFit(
    val plane: ScreenPlane,
    val inlierRatio: Double,
    val inlierCount: Int,
)
