package com.aldeto.screencheck.core

/** Picture Size — how the video is scaled to the screen. */
enum class MonitorPictureSize(val title: String) {
    /**
     * FIT is the default size used by MonitorPictureSettings.
     */
    FIT("Fit"),
    FILL("Fill Screen"),
}
