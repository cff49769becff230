/*
 * Describes one false-colour band: its level range, its RGB fill and its label. It also gives
 * range text and the text contrast to use on it.
 */
package com.aldeto.screencheck.core

data class FalseColorBand(
    val lower: Double,
    val upper: Double,
    val red: Double,
    val green: Double,
    val blue: Double,
    val label: String
) {
    /**
     * The lower == 0.0 test comes first. So the bottom band reads "<2.5", and the top band, with
     * an upper of 100, reads ">98".
     */
    val range: String
        get() = when {
            lower == 0.0 -> "<${format(upper)}"
            upper == 100.0 -> ">${format(lower)}"
            else -> "${format(lower)}–${format(upper)}"
        }

    /**
     * This matches on the label text, so renaming a light-coloured band's label turns its dark
     * text off.
     */
    val usesDarkText: Boolean
        get() = label in setOf("Screen target", "Skin reference", "Bright", "Near clip")

    /**
     * Whole values print without decimals, so 10.0 becomes "10" and 2.5 goes to SC.fmt.
     */
    private fun format(value: Double): String =
        if (value == kotlin.math.round(value)) value.toInt().toString() else SC.fmt(value, 1)
}
