/*
 * Enumerates three background modes, each with a display title and a lowercase serialized name.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BackgroundTrackingMode(val title: String) {
    @SerialName("fixed")
    FIXED("Fixed"),

    @SerialName("tracked")
    TRACKED("Tracked 3D"),

    @SerialName("panorama")
    PANORAMA("360°"),
}
