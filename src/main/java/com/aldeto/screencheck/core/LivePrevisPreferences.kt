/*
 * Holds the live previs settings and background preset that are stored as JSON under STORAGE_KEY.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.Serializable

@Serializable
data class LivePrevisPreferences(
    val settings: LivePrevisSettings = LivePrevisSettings(),
    val backgroundPreset: PrevisBackgroundPreset = PrevisBackgroundPreset.SOUNDSTAGE
) {
    companion object {
        const val STORAGE_KEY = "screen-check.live-previs.preferences.v1"

        /**
         * A null, malformed or otherwise undecodable string yields default preferences instead of
         * throwing, because runCatching catches the decode failure.
         */
        fun decode(json: String?): LivePrevisPreferences {
            if (json == null) return LivePrevisPreferences()
            return runCatching { SCJson.decodeFromString(serializer(), json) }
                .getOrDefault(LivePrevisPreferences())
        }
    }
}
