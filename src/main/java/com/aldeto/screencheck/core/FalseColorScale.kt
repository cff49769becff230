/*
 * Maps a level on a 0–100 scale to one of ten touching false-colour bands. The bands are listed in
 * ascending order.
 */
package com.aldeto.screencheck.core

object FalseColorScale {
    val bands = listOf(
        FalseColorBand(0.0, 2.5, 0.55, 0.0, 0.75, "Crushed"),
        FalseColorBand(2.5, 10.0, 0.0, 0.15, 0.70, "Deep shadow"),
        FalseColorBand(10.0, 22.0, 0.0, 0.40, 0.85, "Shadow"),
        FalseColorBand(22.0, 38.0, 0.0, 0.65, 0.85, "Low mid"),
        FalseColorBand(38.0, 48.0, 0.0, 0.88, 0.35, "Screen target"),
        FalseColorBand(48.0, 58.0, 0.55, 0.55, 0.55, "Mid grey"),
        FalseColorBand(58.0, 70.0, 1.00, 0.55, 0.70, "Skin reference"),
        FalseColorBand(70.0, 90.0, 0.85, 0.85, 0.85, "Bright"),
        FalseColorBand(90.0, 98.0, 1.00, 0.88, 0.00, "Near clip"),
        FalseColorBand(98.0, 100.0, 1.00, 0.00, 0.00, "Clipped")
    )

    fun band(ire: Double): FalseColorBand {
        val value = SC.clamp(ire, 0.0, 100.0)
        // The value is clamped, then the last band whose lower edge is at or below it is picked.
        // This relies on the bands staying sorted. A shared edge belongs to the upper band: 38.0
        // gives "Screen target" and 100 gives "Clipped".
        return bands.lastOrNull { value >= it.lower } ?: bands.first()
    }
}
