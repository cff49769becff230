/*
 * Lists background preset choices with display titles, serialized under lowercase names.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PrevisBackgroundPreset(val title: String) { @SerialName("soundstage") SOUNDSTAGE("Soundstage"), @SerialName("dusk") DUSK("Dusk"), @SerialName("night") NIGHT("Night") }
