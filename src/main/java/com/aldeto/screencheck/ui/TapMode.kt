package com.aldeto.screencheck.ui

/**
 * Selects what the next preview tap does; SAMPLE and KEEP return to NONE afterwards.
 */
enum class TapMode {
    /** No tap action; a tap closes the inspector sheet. */
    NONE,

    /** Picking a key colour. */
    SAMPLE,

    /** Keeping the tapped object. */
    KEEP
}
