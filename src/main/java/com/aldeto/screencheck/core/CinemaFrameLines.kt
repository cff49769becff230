/*
 * Works out where a cinema lens's field of view sits inside the device camera image, as a centered
 * rectangle in 0..1 image coordinates. make builds it from the two pairs of angles, and viewRect
 * then places it on an aspect-filled view.
 */
package com.aldeto.screencheck.core

public data class CinemaFrameLines(val normalizedRect: RectD) {
    /**
     * The 0.001 margin keeps rounding noise from flagging a lens that matches the device view
     * exactly.
     */
    val exceedsDeviceView: Boolean
        get() =
            normalizedRect.minX < -0.001 ||
                normalizedRect.minY < -0.001 ||
                normalizedRect.maxX > 1.001 ||
                normalizedRect.maxY > 1.001

    val widthFraction: Double
        get() = normalizedRect.width

    public companion object {
        fun make(
            lens: CinemaLensSettings,
            deviceHorizontalFOV: Double,
            deviceVerticalFOV: Double,
        ): CinemaFrameLines? {
            // Device angles must lie between 0.01 and π radians so that their half-angle tangents
            // are positive and finite.
            if (
                deviceHorizontalFOV <= 0.01 ||
                deviceVerticalFOV <= 0.01 ||
                deviceHorizontalFOV >= kotlin.math.PI ||
                deviceVerticalFOV >= kotlin.math.PI
            ) {
                return null
            }

            // Image extent on a flat sensor scales with tan(fov/2): equal angles give 1, and a
            // narrower lens gives less than 1.
            val width =
                kotlin.math.tan(lens.horizontalFieldOfView / 2) /
                    kotlin.math.tan(deviceHorizontalFOV / 2)
            val height =
                kotlin.math.tan(lens.verticalFieldOfView / 2) /
                    kotlin.math.tan(deviceVerticalFOV / 2)
            // A lens angle past π gives a negative ratio, and NaN or infinite ratios are also
            // rejected.
            if (
                !kotlin.math.abs(width).isFinite() ||
                !kotlin.math.abs(height).isFinite() ||
                width <= 0 ||
                height <= 0
            ) {
                return null
            }

            // A lens wider than the device gives a rect that extends past 0..1.
            return CinemaFrameLines(
                RectD(0.5 - width / 2, 0.5 - height / 2, width, height),
            )
        }

        /**
         * Scales the camera image uniformly to fill the view, crops the
         * overflow equally on both sides, and then scales the normalized
         * rectangle into view coordinates.
         */
        fun viewRect(normalized: RectD, imageSize: SizeD, viewSize: SizeD): RectD {
            // Zero or negative sizes return an empty rect instead of dividing by zero.
            if (
                imageSize.width <= 0 ||
                imageSize.height <= 0 ||
                viewSize.width <= 0 ||
                viewSize.height <= 0
            ) {
                return RectD.ZERO
            }
            // Example: a 4000×3000 image in a 1000×1000 view gives scale 1/3, a rendered width of
            // about 1333 and cropX of about 167.
            val scale = kotlin.math.max(
                viewSize.width / imageSize.width,
                viewSize.height / imageSize.height,
            )
            val renderedWidth = imageSize.width * scale
            val renderedHeight = imageSize.height * scale
            val cropX = (renderedWidth - viewSize.width) / 2
            val cropY = (renderedHeight - viewSize.height) / 2
            return RectD(
                normalized.minX * renderedWidth - cropX,
                normalized.minY * renderedHeight - cropY,
                normalized.width * renderedWidth,
                normalized.height * renderedHeight,
            )
        }
    }
}
