/*
 * Describes the live processing paths offered to the user; unlike the sibling enums it has no
 * Serializable or SerialName annotations.
 */
package com.aldeto.screencheck.core

/** Live processing paths, each with a display title and detail text. */
enum class LiveProcessingMode(val title: String, val detail: String) {
    DEPTH_FUSION(
        "Depth Fusion",
        "ARCore depth locks the real screen plane in 3D, protects foreground edges and can extend a small screen by removing everything behind it."
    ),
    NEURAL_MATTE(
        "Neural Matte",
        "On-device person segmentation protects performers every frame; the subject model adds props in Smart mode."
    ),
    /**
     * The title reads Chroma Only rather than the constant name, and the detail ties this path to
     * the Green and Blue keys alone.
     */
    CAMERA_ONLY(
        "Chroma Only",
        "No segmentation model is available, so Green and Blue keys run without person protection."
    ),
    UNAVAILABLE(
        "Interactive Demo",
        "A built-in demo frame keeps the keyer and controls usable without a camera."
    )
}
