package com.aldeto.screencheck.engine

/**
 * Map a view-space unit UV to the sensor UV for a display rotation of [rotation]
 * (0, 90, 180 or 270 degrees; any other value is treated as 0).
 */
fun sensorUv(rotation: Int, x: Float, y: Float): Pair<Float, Float> =
    when (((rotation % 360) + 360) % 360) { // normalize so a negative rotation maps right
        90 -> 1f - y to x
        180 -> 1f - x to 1f - y
        270 -> y to 1f - x
        else -> x to y
    }

/** Sensor UVs of the four view corners (TL, TR, BL, BR) for [rotation]. */
fun rotatedCornerUv(rotation: Int): FloatArray =
    buildList {
        // Corner order TL, TR, BL, BR fixes the layout: eight floats as x,y pairs, e.g. at 90
        // degrees 1,0, 1,1, 0,0, 0,1.
        for ((x, y) in listOf(0f to 0f, 1f to 0f, 0f to 1f, 1f to 1f)) {
            val (sx, sy) = sensorUv(rotation, x, y)
            add(sx); add(sy)
        }
    }.toFloatArray()
