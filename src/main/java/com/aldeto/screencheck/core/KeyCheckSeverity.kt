/*
 * Ranks key-check issues at three levels, each with a display title.
 */
package com.aldeto.screencheck.core

enum class KeyCheckSeverity(val title: String) {
    ADVICE("Advice"),
    WARNING("Warning"),
    CRITICAL("Will not key cleanly")
}
