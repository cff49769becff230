/*
 * Names the unit systems, serialized as "metric" and "imperial", and formats distances in them.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MeasurementSystem(val title: String) {
    @SerialName("metric") METRIC("Metric"),
    @SerialName("imperial") IMPERIAL("Feet / inches");

    /**
     * Non-finite input gives a dash. Metric shows 2 decimals when measured and 1 otherwise.
     * Imperial rounds to the nearest inch when measured and otherwise to 6 inches: 1.0 m estimated
     * gives 39.37/6 → 7 × 6 = 42 in, shown as "3 ft 6 in".
     */
    fun distance(meters: Double, measured: Boolean = false): String {
        if (!meters.isFinite()) return "—"
        return when (this) {
            METRIC -> "${SC.fmt(meters, if (measured) 2 else 1)} m"
            IMPERIAL -> {
                val inchDivisor = if (measured) 1.0 else 6.0
                val inches = SC.roundHalfAway(meters * 39.37007874 / inchDivisor) * inchDivisor
                val feet = inches.toInt() / 12
                val remainder = inches.toInt() % 12
                if (remainder == 0) "$feet ft" else "$feet ft $remainder in"
            }
        }
    }
}
