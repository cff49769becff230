/*
 * Maps a viewport point to normalized source coordinates when the source is scaled to fill the
 * viewport and cropped evenly on both sides.
 */
package com.aldeto.screencheck.core

import kotlin.math.max

object PreviewSamplingMath {
    fun sourceNormalizedPoint(
        viewportX: Double,
        viewportY: Double,
        viewportSize: SizeD,
        sourceSize: SizeD,
    ): Vec2? {
        if (viewportSize.width <= 0 || viewportSize.height <= 0 || sourceSize.width <= 0 || sourceSize.height <= 0)
            return null

        // With a 1000×1000 viewport over a 1920×1080 source, the scale is max(0.52, 0.926) =
        // 0.926. The rendered width is about 1778, giving a horizontal crop of about 389.
        val scale = max(
            viewportSize.width / sourceSize.width,
            viewportSize.height / sourceSize.height,
        )
        val renderedWidth = sourceSize.width * scale
        val renderedHeight = sourceSize.height * scale
        val horizontalCrop = max(0.0, (renderedWidth - viewportSize.width) / 2.0)
        val verticalCrop = max(0.0, (renderedHeight - viewportSize.height) / 2.0)
        return Vec2(
            SC.clamp01((viewportX + horizontalCrop) / renderedWidth),
            SC.clamp01((viewportY + verticalCrop) / renderedHeight),
        )
    }
}
