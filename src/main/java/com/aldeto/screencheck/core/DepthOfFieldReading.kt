/*
 * Holds depth-of-field limits; the background counts as sharp when its blur fraction is at most
 * the confusion fraction.
 */
package com.aldeto.screencheck.core

data class DepthOfFieldReading(
    val nearLimit: Double,
    val farLimit: Double,
    val hyperfocal: Double,
    val backgroundBlurFraction: Double,
    val circleOfConfusionFraction: Double
) {
    val backgroundIsSharp: Boolean get() = backgroundBlurFraction <= circleOfConfusionFraction
}
