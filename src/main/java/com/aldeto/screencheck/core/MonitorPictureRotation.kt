/*
 * Manual picture rotations, each with a title and a clockwise angle; LEFT is stored as 270 degrees
 * clockwise.
 */
package com.aldeto.screencheck.core

enum class MonitorPictureRotation(
    val title: String,
    val clockwiseDegrees: Int,
) {
    AUTO("Auto", 0),
    LEFT("90° Left", 270),
    RIGHT("90° Right", 90),
    UPSIDE_DOWN("180°", 180),
}
