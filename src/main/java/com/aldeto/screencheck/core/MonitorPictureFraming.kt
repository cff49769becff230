/*
 * Two choices for how much of the camera frame the monitor shows.
 */
package com.aldeto.screencheck.core

enum class MonitorPictureFraming(val title: String) {
    CAMERA_SCREEN("Match Camera Screen"),
    FULL_FRAME("Full Camera Frame"),
}
