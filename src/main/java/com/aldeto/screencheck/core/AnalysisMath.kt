/*
 * Turns raw RGBA buffers and masks into color samples, averages and resized masks for analysis.
 */
package com.aldeto.screencheck.core

import kotlin.math.max
import kotlin.math.min

object AnalysisMath {
    fun subjectPixels(grid: KeyCheckGrid, keyColor: LiveKeyColor, chroma: Boolean): List<Vec3> {
        if (!grid.isValid) return emptyList()
        val person = grid.person
        // When a person mask is present it decides which pixels are subject, at threshold 160;
        // otherwise grid.alpha is used at the stricter 220.
        val subjectThreshold = if (person != null) 160 else 220
        return buildList(grid.width * grid.height) {
            for (index in 0 until grid.width * grid.height) {
                val offset = index * 4
                val rgb = Vec3(u8(grid.rgba, offset) / 255.0, u8(grid.rgba, offset + 1) / 255.0, u8(grid.rgba, offset + 2) / 255.0)
                val isSubject = if (person != null) u8(person, index) > subjectThreshold else u8(grid.alpha, index) > subjectThreshold
                if (!isSubject) continue
                if (chroma) {
                    val keyLead = if (keyColor == LiveKeyColor.BLUE) rgb.z else rgb.y
                    val otherLead = if (keyColor == LiveKeyColor.BLUE) max(rgb.x, rgb.y) else max(rgb.x, rgb.z)
                    val remainingDespillRisk = keyLead - otherLead
                    // In chroma mode, pixels whose key channel still beats the stronger other
                    // channel by more than 0.08 are dropped, so colors still tinted by the key are
                    // left out.
                    if (remainingDespillRisk > 0.08) continue
                }
                add(rgb)
            }
        }
    }

    fun plateSample(rgba: ByteArray, width: Int, height: Int): Pair<LightSample, Vec3>? {
        val count = width * height
        val colors = (0 until count).map { Vec3(u8(rgba, it * 4) / 255.0, u8(rgba, it * 4 + 1) / 255.0, u8(rgba, it * 4 + 2) / 255.0) }
        // The mean divides by at least 1, but the pair is returned only when
        // LightSampleMath.sample gives a non-null result.
        val mean = colors.fold(Vec3.ZERO) { sum, color -> sum.plus(color) }.div(max(1, count).toDouble())
        return LightSampleMath.sample(colors)?.let { it to mean }
    }

    fun alphaAverage(rgba: ByteArray): Double {
        if (rgba.isEmpty()) return 0.0
        var sum = 0L
        // Reads the first byte of every 4-byte pixel; two pixels reading 255 and 0 average to 0.5.
        for (index in rgba.indices step 4) sum += u8(rgba, index)
        return sum / (rgba.size / 4 * 255.0)
    }

    fun firstChannel(rgba: ByteArray): ByteArray = ByteArray(rgba.size / 4) { rgba[it * 4] }

    fun resample(mask: ByteArray, w: Int, h: Int, outW: Int, outH: Int): ByteArray {
        val result = ByteArray(outW * outH)
        for (y in 0 until outH) {
            // Nearest-neighbour lookup at pixel centres: going from h=4 to outH=2 maps output rows
            // 0 and 1 to source rows 1 and 3, and min keeps every index inside the source.
            val sourceY = min(h - 1, ((y + 0.5) * h / outH).toInt())
            for (x in 0 until outW) {
                val sourceX = min(w - 1, ((x + 0.5) * w / outW).toInt())
                result[y * outW + x] = mask[sourceY * w + sourceX]
            }
        }
        return result
    }
}
