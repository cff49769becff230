/*
 * Enumerates live keying modes, each with a raw string matching its serialized name, a short title
 * and an accessibility title. Derived flags split the modes into chroma keys and subject modes,
 * and fromRaw maps stored strings back to entries.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LiveMatteMode(
    val raw: String,
    val title: String,
    val accessibilityTitle: String
) {
    @SerialName("green-screen")
    GREEN_SCREEN("green-screen", "Green", "Green screen"),

    @SerialName("blue-screen")
    BLUE_SCREEN("blue-screen", "Blue", "Blue screen"),

    @SerialName("smart-background")
    SMART_BACKGROUND("smart-background", "Smart", "Smart Background"),

    @SerialName("clean-plate")
    CLEAN_PLATE("clean-plate", "Clean", "Clean plate difference");

    /**
     * Every mode except BLUE_SCREEN reports GREEN, including the subject modes, which key on no
     * colour.
     */
    val keyColor: LiveKeyColor
        get() = if (this == BLUE_SCREEN) LiveKeyColor.BLUE else LiveKeyColor.GREEN

    val isChroma: Boolean
        get() = this == GREEN_SCREEN || this == BLUE_SCREEN

    val isSubjectMode: Boolean
        get() = !isChroma

    companion object {
        /**
         * An unknown or differently cased string returns null.
         */
        fun fromRaw(raw: String): LiveMatteMode? = entries.firstOrNull { it.raw == raw }
    }
}
