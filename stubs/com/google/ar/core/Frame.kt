// Stand-in for ARCore (not served by any registry here): only the members this app calls.
package com.google.ar.core

import android.media.Image
import com.google.ar.core.exceptions.NotYetAvailableException

/** One camera frame of a [Session]: its time, camera and light estimate. */
class Frame(
    /** Nanoseconds; 0 before the first frame. */
    val timestamp: Long,
    val camera: Camera,
    val lightEstimate: LightEstimate,
) {
    /**
     * Maps the view NDC points in [input] (x,y pairs) into [output] in [outputSpace] (0..1, y
     * down). The stand-in's image fills the view exactly and is not turned.
     */
    fun transformCoordinates2d(inputSpace: Coordinates2d, input: FloatArray, outputSpace: Coordinates2d, output: FloatArray) {
        for (i in 0 until input.size / 2) {
            output[2 * i] = (input[2 * i] + 1f) / 2f
            output[2 * i + 1] = (1f - input[2 * i + 1]) / 2f
        }
    }

    /** The raw depth image (16-bit millimetres); none is captured here. */
    fun acquireRawDepthImage16Bits(): Image = throw NotYetAvailableException()
    /** The raw depth confidence image (8-bit); none is captured here. */
    fun acquireRawDepthConfidenceImage(): Image = throw NotYetAvailableException()
}

/** Coordinate spaces for [Frame.transformCoordinates2d]. */
enum class Coordinates2d { OPENGL_NORMALIZED_DEVICE_COORDINATES, TEXTURE_NORMALIZED, IMAGE_NORMALIZED }

/** Whether the camera is tracked. */
enum class TrackingState { TRACKING, PAUSED, STOPPED }
