/*
 * Computes centred crop rectangles in picture coordinates. One trims a camera frame to the camera
 * screen's aspect. The other crops a picture to the opposite orientation when the viewer holds
 * portrait or landscape. Degenerate input falls back to the whole picture.
 */
package com.aldeto.screencheck.core

import kotlin.math.floor

object MonitorPictureMath {
    fun cameraScreenRect(frame: SizeD, screenAspect: Double?): RectD {
        val full = RectD(x = 0.0, y = 0.0, width = frame.width, height = frame.height)
        val nativeAspect = screenAspect ?: return full
        // Frames under one pixel, and aspects that are non-finite, 0.05 or below, or above 1,
        // return the full frame uncropped.
        if (frame.width < 1 || frame.height < 1 || !nativeAspect.isFinite() || nativeAspect <= 0.05 ||
            nativeAspect > 1
        ) {
            return full
        }

        // The screen aspect is at most 1; invert it for landscape frames.
        val aspect = if (frame.height >= frame.width) nativeAspect else 1.0 / nativeAspect

        val frameAspect = frame.width / frame.height
        // Example: a 1920x1080 frame with screen aspect 0.5 uses aspect 2.0. The frame aspect of
        // about 1.78 is narrower, so height becomes 1920/2 = 960, centred at y = floor(120/2) =
        // 60.
        return if (frameAspect > aspect) {
            val width = SC.roundHalfAway(frame.height * aspect)
            RectD(
                x = floor((frame.width - width) / 2.0),
                y = 0.0,
                width = width,
                height = frame.height,
            )
        } else {
            val height = SC.roundHalfAway(frame.width / aspect)
            RectD(
                x = 0.0,
                y = floor((frame.height - height) / 2.0),
                width = frame.width,
                height = height,
            )
        }
    }

    fun heldRect(picture: SizeD, orientation: MonitorPictureOrientation): RectD {
        val full = RectD(x = 0.0, y = 0.0, width = picture.width, height = picture.height)
        if (picture.width < 1 || picture.height < 1) {
            return full
        }

        // A square picture counts as portrait.
        val isPortrait = picture.height >= picture.width
        return when (orientation) {
            MonitorPictureOrientation.FOLLOW_CAMERA -> full
            MonitorPictureOrientation.HOLD_PORTRAIT -> {
                if (isPortrait) {
                    full
                } else {
                    // The crop takes the inverse of the picture's aspect. For 1920x1080, width is
                    // 1080*1080/1920 = 607.5 before SC.roundHalfAway, centred horizontally.
                    val width = SC.roundHalfAway(picture.height * picture.height / picture.width)
                    RectD(
                        x = floor((picture.width - width) / 2.0),
                        y = 0.0,
                        width = width,
                        height = picture.height,
                    )
                }
            }
            MonitorPictureOrientation.HOLD_LANDSCAPE -> {
                if (!isPortrait) {
                    full
                } else {
                    val height = SC.roundHalfAway(picture.width * picture.width / picture.height)
                    RectD(
                        x = 0.0,
                        y = floor((picture.height - height) / 2.0),
                        width = picture.width,
                        height = height,
                    )
                }
            }
        }
    }
}
