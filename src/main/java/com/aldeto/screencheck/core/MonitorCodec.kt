/*
 * Maps integer codec identifiers to the two frame image codecs, each with a display title.
 */
package com.aldeto.screencheck.core

/** The two camera-frame image codecs. */
enum class MonitorCodec(val raw: Int, val title: String) {
    HEVC(1, "HEVC"),
    JPEG(2, "JPEG");

    companion object {
        /**
         * Returns null when no entry carries the given raw value.
         */
        fun from(raw: Int): MonitorCodec? = entries.firstOrNull { it.raw == raw }
    }
}
