/*
 * Framing-guide presets, serialized under their ratio strings. Each aspect ratio is width over
 * height, so 9:16 is below 1, and OFF has a null ratio.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FramingGuidePreset(val title: String, val aspectRatio: Double?) {
    @SerialName("Off") OFF("Off", null),
    @SerialName("2.39:1") SCOPE_239("2.39:1", 2.39),
    @SerialName("1.85:1") FLAT_185("1.85:1", 1.85),
    @SerialName("16:9") WIDESCREEN_169("16:9", 16.0 / 9.0),
    @SerialName("9:16") VERTICAL_916("9:16", 9.0 / 16.0),
    @SerialName("4:3") CLASSIC_43("4:3", 4.0 / 3.0);
}
