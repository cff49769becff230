/*
 * Describes a portable key package: the frame size, keying settings and relative paths of the
 * input frame, alpha hint and preview images. json() turns a manifest into text, and the companion
 * holds the package extension and a plain-text instructions note.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.Serializable

/**
 * createdAt, the frame size and every keying value must be given, while inputSource and
 * screenPlaneTiltDegrees may stay null.
 */
@Serializable
data class HighQualityKeyManifest(
    val formatVersion: Int = 3,
    val createdAt: String,
    val inputFile: String = "Input/frame_000001.png",
    val alphaHintFile: String = "AlphaHint/frame_000001.png",
    val previewFile: String = "Preview/live-preview.png",
    val inputColorSpace: String = "sRGB",
    val width: Int,
    val height: Int,
    val matteMode: String,
    val keyColor: String,
    val keyStrength: Double,
    val edgeSoftness: Double,
    val despill: Double,
    val processingMode: String,
    val personProtection: Boolean,
    val depthAssist: Boolean,
    val screenDistanceMeters: Double,
    val inputSource: String? = null,
    val screenPlaneTiltDegrees: Double? = null
) {
    /**
     * Encodes through SCJsonSorted with this class's generated serializer.
     */
    fun json(): String = SCJsonSorted.encode(serializer(), this)

    companion object {
        const val EXTENSION = "screencheckkey"
        // The paths here repeat the inputFile, alphaHintFile and previewFile defaults, so changing
        // one means editing both. trimIndent strips the shared indentation, then one newline is
        // appended.
        val instructions = """
            SCREEN CHECK · HIGH QUALITY KEY PACKAGE

            This is a portable, tool-neutral handoff from the Screen Check Android app.

            On your computer:
            1. Open this package in a compatible desktop keying or compositing workflow.
            2. The original frame is in Input/frame_000001.png.
            3. Screen Check's segmentation, chroma and optional depth result is in AlphaHint/frame_000001.png.
            4. Use Preview/live-preview.png as a visual reference.
            5. Process the shot as sRGB with the appropriate green- or blue-screen settings.
            6. Export the finished foreground composite as an RGBA PNG.
            7. Return to Screen Check and choose Import Result in the High Quality Key workflow.

            No third-party keying application, model or runtime is included in this package.
        """.trimIndent() + "\n"
    }
}
