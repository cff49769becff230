package com.aldeto.screencheck.core

/** The Camera phone's orientation, derived from the frame size. */
enum class MonitorCameraOrientation(val label: String) {
    PORTRAIT("portrait"),
    LANDSCAPE("landscape");

    /** The notice shown when the Camera turns, noting a held picture orientation that differs. */
    fun turnNotice(holding: MonitorPictureOrientation): String {
        var notice = "Camera turned to $label"
        when (holding) {
            // The picture follows the Camera here, so there is never a differing orientation to
            // note.
            MonitorPictureOrientation.FOLLOW_CAMERA -> {}
            MonitorPictureOrientation.HOLD_PORTRAIT ->
                if (this != PORTRAIT) notice += " \u00b7 holding portrait"
            MonitorPictureOrientation.HOLD_LANDSCAPE ->
                if (this != LANDSCAPE) notice += " \u00b7 holding landscape"
        }
        return notice
    }

    companion object {
        /** Portrait when the height is at least the width; null for sizes below one. */
        fun of(width: Double, height: Double): MonitorCameraOrientation? {
            if (width < 1 || height < 1) return null
            // A square frame counts as portrait: 1080×1080 gives PORTRAIT, and 0×720 returns null
            // above.
            return if (height >= width) PORTRAIT else LANDSCAPE
        }
    }
}
