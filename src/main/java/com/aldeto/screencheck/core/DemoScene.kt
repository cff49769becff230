/*
 * Paints a synthetic key-screen frame pixel by pixel in normalized coordinates. It uses a green or
 * blue backdrop with a vignette and a darker floor. Optionally it adds a swaying figure, whose
 * edges carry key-colored spill, and an orange prop square. Colour layers are blended by coverage,
 * and the figure's coverage also goes into a one-byte-per-pixel person mask. The prop is painted
 * into the colour only, so the mask and the colour image differ there.
 */
package com.aldeto.screencheck.core

import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

object DemoScene {
    /**
     * rgba is row-major with 4 bytes per pixel. person shares the same pixel index and holds
     * coverage from 0 to 255.
     */
    class Frame(val width: Int, val height: Int, val rgba: ByteArray, val person: ByteArray)

    fun render(width: Int, height: Int, timeSeconds: Double, keyColor: LiveKeyColor, includeSubject: Boolean = true): Frame {
        val rgba = ByteArray(width * height * 4)
        val person = ByteArray(width * height)
        // The subject's centre sways horizontally over time.
        val cx = 0.5 + sin(timeSeconds * 0.8) * 0.06
        for (y in 0 until height) {
            val ny = y.toDouble() / height
            for (x in 0 until width) {
                val nx = x.toDouble() / width
                var pr: Double; var pg: Double; var pb: Double

                // Slight brightness falloff across the screen.
                val vignette = 0.86 + 0.14 * exp(-((nx - 0.35) * (nx - 0.35) + (ny - 0.30) * (ny - 0.30)) * 2.5)
                if (keyColor == LiveKeyColor.GREEN) { pr = 0.13; pg = 0.62; pb = 0.22 } else { pr = 0.10; pg = 0.22; pb = 0.66 }
                pr *= vignette; pg *= vignette; pb *= vignette

                // Darker floor below the seam.
                if (ny > 0.82) {
                    val v = 0.72
                    pr *= v; pg *= v; pb *= v
                }

                var a = 0.0
                if (includeSubject) {
                    // Head ellipse and a tapered body, in normalized coordinates.
                    val shaftHalf = 0.09 + (ny - 0.38) * 0.10
                    // Taking the maximum keeps the overlapping coverage of head and body at or
                    // below 1.
                    a = maxOf(
                        ellipse(nx, ny, cx, 0.30, 0.055, 0.075),
                        if (ny in 0.37..0.98) smoothEdge(shaftHalf - kotlin.math.abs(nx - cx), 0.006) else 0.0
                    )
                    if (a > 0) {
                        val skin = ny < 0.37
                        var sr = if (skin) 0.78 else 0.46
                        var sg = if (skin) 0.58 else 0.3
                        var sb = if (skin) 0.47 else 0.36
                        // Key-colored spill grows toward the body's edges.
                        val centerWeight = 1.0 - minOf(1.0, kotlin.math.abs(nx - cx) / maxOf(0.02, shaftHalf))
                        val spill = 0.05 * (1.0 - centerWeight)
                        if (keyColor == LiveKeyColor.GREEN) sg += spill
                        if (keyColor == LiveKeyColor.BLUE) sb += spill
                        pr = pr * (1 - a) + sr * a
                        pg = pg * (1 - a) + sg * a
                        pb = pb * (1 - a) + sb * a
                    }

                    // A prop square, drawn into the colour but not into the person mask.
                    val prop = smoothEdge(0.04 - maxOf(kotlin.math.abs(nx - 0.22) - 0.0, kotlin.math.abs(ny - 0.74) - 0.02), 0.004)
                    if (prop > 0) {
                        pr = pr * (1 - prop) + 0.82 * prop
                        pg = pg * (1 - prop) + 0.44 * prop
                        pb = pb * (1 - prop) + 0.16 * prop
                    }
                }

                val i = y * width + x
                // The byte -1 is 0xFF, so the alpha channel is fully opaque.
                rgba[i * 4] = toByte(pr); rgba[i * 4 + 1] = toByte(pg); rgba[i * 4 + 2] = toByte(pb); rgba[i * 4 + 3] = -1
                person[i] = toByte(a)
            }
        }
        return Frame(width, height, rgba, person)
    }

    private fun ellipse(x: Double, y: Double, cx: Double, cy: Double, rx: Double, ry: Double): Double {
        val d = sqrt(((x - cx) * (x - cx)) / (rx * rx) + ((y - cy) * (y - cy)) / (ry * ry))
        // d is 1 on the ellipse boundary, so coverage there sits midway through the 0.08 soft
        // band.
        return smoothEdge(1.0 - d, 0.08)
    }

    private fun smoothEdge(signedDistance: Double, width: Double): Double =
        SC.smoothstep(-width, width, signedDistance)

    /**
     * Values are rounded into 0 to 255. Values above 127 wrap to negative Byte values but keep the
     * same bit pattern.
     */
    private fun toByte(v: Double): Byte = (SC.clamp01(v) * 255 + 0.5).toInt().toByte()
}
