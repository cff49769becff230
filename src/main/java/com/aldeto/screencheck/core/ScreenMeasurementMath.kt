/*
 * Scans an RGBA frame once, storing every pixel's key-channel value in a grid. Among pixels where
 * the key channel dominates, it tracks the minimum, the maximum and where the maximum sits. It
 * rejects frames with too few such pixels, then turns the max/min ratio into stops.
 */
package com.aldeto.screencheck.core

/** Measures key-color screen evenness from an RGBA frame. */
object ScreenMeasurementMath {
    /**
     * @param rgba RGBA pixels, four bytes per pixel, row-major.
     * @param keyColor The key color whose channel is measured.
     */
    fun analyze(rgba: ByteArray, width: Int, height: Int, keyColor: LiveKeyColor): ScreenEvennessMeasurement? {
        // Extra trailing bytes beyond width*height*4 are ignored.
        if (width <= 0 || height <= 0 || rgba.size < width * height * 4) {
            return null
        }

        // Grid indexed y*width+x; non-screen pixels keep their key value too.
        val codeValues = MutableList(width * height) { 0 }
        var minimum = Int.MAX_VALUE
        var maximum = Int.MIN_VALUE
        var maximumX = 0
        var maximumY = 0
        var screenSamples = 0

        for (y in 0 until height) {
            for (x in 0 until width) {
                val offset = (y * width + x) * 4
                val red = u8(rgba, offset)
                val green = u8(rgba, offset + 1)
                val blue = u8(rgba, offset + 2)
                val keyValue = if (keyColor == LiveKeyColor.GREEN) green else blue
                // The strongest non-key channel, which the key value must strictly exceed.
                val otherChannels = if (keyColor == LiveKeyColor.GREEN) maxOf(red, blue) else maxOf(red, green)

                codeValues[y * width + x] = keyValue
                // Only pixels dominated by the key channel count as screen samples
                if (keyValue > 8 && keyValue > otherChannels) {
                    screenSamples++
                    if (keyValue < minimum) minimum = keyValue
                    // Strict comparison keeps the first brightest pixel in row-major order as the
                    // hotspot on ties.
                    if (keyValue > maximum) {
                        maximum = keyValue
                        maximumX = x
                        maximumY = y
                    }
                }
            }
        }

        // Needs at least 9 samples and a quarter of the frame; a 100x100 frame needs 2500.
        if (screenSamples < maxOf(9, width * height / 4)) return null
        // Example: maximum 200, minimum 50 gives a ratio of 4.
        val stops = SC.log2(maximum.toDouble() / maxOf(1, minimum))

        // Hotspot uses the pixel centre: x 0 in a width of 4 gives 0.125.
        return ScreenEvennessMeasurement(
            minimumCodeValue = minimum,
            maximumCodeValue = maximum,
            spreadCodeValues = maximum - minimum,
            stops = stops,
            hotspotX = (maximumX + 0.5) / width,
            hotspotY = (maximumY + 0.5) / height,
            codeValues = codeValues,
            gridWidth = width,
            gridHeight = height,
        )
    }

}
