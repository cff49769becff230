package com.aldeto.screencheck.core

/** Snapshot of all picture options together. */
data class MonitorPictureSettings(
    val framing: MonitorPictureFraming = MonitorPictureFraming.CAMERA_SCREEN,
    val size: MonitorPictureSize = MonitorPictureSize.FIT,
    val rotation: MonitorPictureRotation = MonitorPictureRotation.AUTO,
    val orientation: MonitorPictureOrientation = MonitorPictureOrientation.FOLLOW_CAMERA,
)
