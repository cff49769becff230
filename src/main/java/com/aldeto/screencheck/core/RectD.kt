package com.aldeto.screencheck.core

/** An axis-aligned rectangle from its top-left corner ([x], [y]) and size. */
data class RectD(val x: Double, val y: Double, val width: Double, val height: Double) {
    val minX: Double get() = x
    val minY: Double get() = y
    val maxX: Double get() = x + width
    val maxY: Double get() = y + height
    val midX: Double get() = x + width / 2
    val midY: Double get() = y + height / 2

    companion object {
        val ZERO = RectD(0.0, 0.0, 0.0, 0.0)
    }
}
