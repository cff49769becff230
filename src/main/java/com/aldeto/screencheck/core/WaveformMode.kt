package com.aldeto.screencheck.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Waveform measurement: luma, or the key screen's channel. */
@Serializable
enum class WaveformMode(val title: String) {
    /**
     * Serial names are the stored form, so renaming the constants keeps existing data readable.
     */
    @SerialName("luma")
    LUMA("Luma"),

    @SerialName("keyChannel")
    KEY_CHANNEL("Screen channel"),
}
