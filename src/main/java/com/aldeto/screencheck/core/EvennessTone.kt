/*
 * Sorts a spread in stops into four tones, each with a one-line summary.
 */
package com.aldeto.screencheck.core

enum class EvennessTone(val summary: String) {
    EXCELLENT("one narrow key will hold this"),
    GOOD("standard practice"),
    USABLE("widen the key, expect soft edges"),
    POOR("the keyer sees several screen values");

    companion object {
        /**
         * The tests run in order and include their upper edge, so 0.5 is GOOD and 0.51 is USABLE.
         * NaN fails every test and falls to POOR.
         */
        fun forStops(stops: Double): EvennessTone = when {
            stops <= 0.33 -> EXCELLENT
            stops <= 0.5 -> GOOD
            stops <= 1.0 -> USABLE
            else -> POOR
        }
    }
}
