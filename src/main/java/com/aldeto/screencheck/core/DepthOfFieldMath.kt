package com.aldeto.screencheck.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

object DepthOfFieldMath {
    /**
     * Circle of confusion: the sensor diagonal divided by 1500.
     */
    fun circleOfConfusion(sensorWidth: Double, sensorHeight: Double): Double {
        val diagonal = sqrt(
            sensorWidth * sensorWidth +
                sensorHeight * sensorHeight
        )
        // A 36 × 24 sensor gives 43.27 / 1500 ≈ 0.029, in the sensor's units.
        return diagonal / 1500.0
    }

    /** Blur disc diameter on the sensor for an object at objectDistance when focused at focusDistance (meters). */
    fun blurDiameter(
        focalLength: Double,
        stop: Double,
        focusDistance: Double,
        objectDistance: Double
    ): Double {
        val focal = max(1.0, focalLength)
        val f = max(0.7, stop)
        // Distances go from metres to millimetres and stay just beyond the focal length, keeping
        // focus - focal positive.
        val focus = max(focal * 1.01, focusDistance * 1_000.0)
        val objectDepth = max(focal * 1.01, objectDistance * 1_000.0)
        // 50 mm at f/2, focused at 2 m, object at 4 m: 2500·2000 / (2·4000·1950) ≈ 0.32 mm.
        return focal * focal * abs(objectDepth - focus) / (f * objectDepth * (focus - focal))
    }

    /** Standard thin-lens depth-of-field equations for an ideal lens model. */
    fun reading(lens: CinemaLensSettings, backgroundDistance: Double): DepthOfFieldReading {
        val focal = max(1.0, lens.focalLength)
        val f = max(0.7, lens.tStop)
        val coc = circleOfConfusion(lens.sensorWidth, lens.sensorHeight)
        val focus = max(focal * 1.01, lens.focusDistance * 1_000.0)
        val hyperfocal = focal * focal / (f * coc) + focal
        val near = (hyperfocal - focal) * focus / (hyperfocal + focus - 2.0 * focal)
        // At or beyond the hyperfocal distance, everything to infinity is acceptably sharp.
        val far = if (focus < hyperfocal) {
            (hyperfocal - focal) * focus / (hyperfocal - focus)
        } else {
            Double.POSITIVE_INFINITY
        }
        val background = blurDiameter(focal, f, lens.focusDistance, backgroundDistance)
        // Limits go back to metres; blur and circle of confusion become fractions of sensor width
        // so they can be compared directly.
        return DepthOfFieldReading(
            near / 1_000.0,
            if (far.isFinite()) far / 1_000.0 else Double.POSITIVE_INFINITY,
            hyperfocal / 1_000.0,
            background / lens.sensorWidth,
            coc / lens.sensorWidth
        )
    }

    /**
     * Converts a blur diameter, as a fraction of frame width, into a Gaussian
     * sigma in pixels: diameter / (2 * sqrt(2)), never negative.
     */
    fun gaussianSigma(blurFraction: Double, frameWidthPixels: Double): Double =
        max(0.0, blurFraction * frameWidthPixels / (2.0 * sqrt(2.0)))
}
