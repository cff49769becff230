/*
 * Holds one recorded take as a serializable record: scene identity, video format, frame counts,
 * optional audio details, file list and settings.
 */
package com.aldeto.screencheck.core

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input and then become null; sceneID goes
 * through UuidSerializer.
 */
@Serializable
data class TakeSummary(
    val scene: String,
    val take: Int,
    @Serializable(with = UuidSerializer::class) val sceneID: UUID? = null,
    val sceneName: String? = null,
    val recordedAt: String,
    val framesPerSecond: Double,
    val width: Int,
    val height: Int,
    val frames: Int,
    val droppedFrames: Int,
    val audio: Audio? = null,
    val files: List<String>,
    val settings: Map<String, String>
) {
    /**
     * Audio stays null when the input has no audio entry.
     */
    @Serializable
    data class Audio(
        val codec: String,
        val sampleRate: Int,
        val channels: Int,
        val seconds: Double,
        val droppedSeconds: Double,
    )
}
