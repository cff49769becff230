package com.aldeto.screencheck.core

import kotlinx.serialization.Serializable

/** Static properties of one shot. */
@Serializable
data class CameraTrackMetadata(
    val scene: String,
    val take: Int,
    val framesPerSecond: Double,
    val imageWidth: Int,
    val imageHeight: Int,
    val createdAt: String,
    val device: String,
    val rotationOrder: String = "ZXY",
    val units: String = "meters",
    val upAxis: String = "Y",
    val note: String =
        "Camera-to-world transforms from ARCore world tracking, " +
            "oriented to the recorded image. Treat as a previs-grade " +
            "starting point for a match-move.",
)
