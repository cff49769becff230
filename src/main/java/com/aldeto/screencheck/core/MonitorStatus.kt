package com.aldeto.screencheck.core

import kotlinx.serialization.Serializable
import kotlin.math.max

/**
 * The live header status of a monitor UI: readiness score plus take and
 * streaming info.
 */
@Serializable
data class MonitorStatus(
    val cameraName: String = "",
    val scene: String = "1",
    val take: Int = 1,
    val isLive: Boolean = false,
    val isRecording: Boolean = false,
    val recordingSeconds: Double = 0.0,
    val readiness: Int? = null,
    val topIssue: String? = null,
    val issueCount: Int = 0,
    val matteMode: String = LiveMatteMode.GREEN_SCREEN.raw,
    val framesPerSecond: Int = 15,
    val screenAspect: Double? = null,
) {
    /** Verdict text for [readiness], or null when there is no score. */
    val verdict: String? get() = readiness?.let { ReadinessScore.verdict(it) }

    /**
     * Whether this update is different enough to re-render for — by every
     * field *except* the constantly ticking [recordingSeconds].
     */
    fun isMeaningfullyDifferent(other: MonitorStatus): Boolean =
        copy(recordingSeconds = 0.0) != other.copy(recordingSeconds = 0.0)

    /** Elapsed recording time advanced by [afterReceiving] seconds; 0 when not recording. */
    fun recordingSeconds(afterReceiving: Double): Double =
        if (isRecording) recordingSeconds + max(0.0, afterReceiving) else 0.0
}
