/*
 * Holds a serializable lens setup and derives sensor size, horizontal and vertical field of view
 * and a short summary from it; preset sensor formats supply their own dimensions, and custom ones
 * fall back to the clamped custom fields.
 */
package com.aldeto.screencheck.core

import kotlin.math.atan
import kotlinx.serialization.Serializable

@Serializable
data class CinemaLensSettings(
    val sensor: SensorFormat = SensorFormat.SUPER_35,
    val customSensorWidth: Double = 24.89,
    val customSensorHeight: Double = 18.66,
    val focalLength: Double = 32.0,
    val tStop: Double = 2.8,
    val focusDistance: Double = 3.0,
    val showFrameLines: Boolean = false,
    val matchDepthOfField: Boolean = false,
) {
    /**
     * The custom value is used only when the format has no width, floored at 1.0 so the division
     * below stays positive.
     */
    val sensorWidth: Double get() = sensor.width ?: maxOf(1.0, customSensorWidth)
    val sensorHeight: Double get() = sensor.height ?: maxOf(1.0, customSensorHeight)
    /**
     * In radians; width 24.89 at 32 mm gives 2·atan(0.389) ≈ 0.74.
     */
    val horizontalFieldOfView: Double get() = 2.0 * atan(sensorWidth / (2.0 * maxOf(1.0, focalLength)))
    val verticalFieldOfView: Double get() = 2.0 * atan(sensorHeight / (2.0 * maxOf(1.0, focalLength)))
    val summary: String
        get() {
            val sensorName = if (sensor == SensorFormat.CUSTOM) "Custom" else sensor.title
            return "$sensorName · ${SC.roundHalfAway(focalLength).toInt()} mm · T${SC.fmt(tStop, 1)}"
        }

    companion object {
        val wholeStops = listOf(1.0, 1.4, 2.0, 2.8, 4.0, 5.6, 8.0, 11.0)
    }
}
