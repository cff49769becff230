package com.aldeto.screencheck.core

/** Which stream frames the monitor window decodes. */
object MonitorFrameSelection {
    /**
     * The tail of [frames] that needs decoding: from the newest keyframe when one is present
     * (dependent frames need the keyframe to decode), otherwise the whole list.
     */
    fun framesToDecode(frames: List<MonitorVideoFrame>): List<MonitorVideoFrame> {
        val newestKeyframe = frames.indexOfLast { it.isKeyframe }
        // Keyframes at indices 0 and 3 of five frames give indices 3 and 4; subList is a view
        // backed by frames.
        return if (newestKeyframe >= 0) frames.subList(newestKeyframe, frames.size) else frames
    }
}
