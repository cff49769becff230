package com.aldeto.screencheck.record

import java.util.UUID

/**
 * What one take records, as the record button builds it from the slate, the shot list and the
 * live settings. [TakeRecorder] keeps a copy whose size is the encoded one.
 */
data class TakeConfiguration(
    val scene: String,
    val take: Int,
    val sceneID: UUID?,
    val sceneName: String?,
    val framesPerSecond: Double,
    val width: Int,
    val height: Int,
    val includeMatte: Boolean,
    val includeAudio: Boolean,
    /** The look the take was shot with, written into Take.json. */
    val settings: Map<String, String>,
    /** The recording device's name, written into the camera-track exports. */
    val device: String,
)
