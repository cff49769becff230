package com.aldeto.screencheck.core

import kotlinx.serialization.Serializable

/**
 * Camera gate sizes in millimetres; CUSTOM has none, so the user's gate is used. Screens show the
 * title up to its first space as a short label.
 */
@Serializable
enum class SensorFormat(val title: String, val width: Double?, val height: Double?) {
    SUPER_35("S35 (24.89 × 18.66 mm)", 24.89, 18.66),
    FULL_FRAME("FF (36 × 24 mm)", 36.0, 24.0),
    /** Phone lenses are quoted as full-frame equivalents, so the gate is full frame. */
    PHONE_EQUIVALENT("Phone (35 mm equivalent)", 36.0, 24.0),
    CUSTOM("Custom", null, null),
}
