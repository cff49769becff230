/*
 * Lists the preview views a user can inspect; each pairs a display title with a kernelIndex,
 * numbered 0 to 4 in declaration order.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LivePreviewInspection(val title: String, val kernelIndex: Int) {
    @SerialName("composite")
    COMPOSITE("Composite", 0),

    @SerialName("matte")
    MATTE("Matte", 1),

    @SerialName("original")
    ORIGINAL("Camera", 2),

    @SerialName("depth")
    DEPTH("Depth", 3),

    @SerialName("falseColor")
    FALSE_COLOR("False Color", 4)
}
