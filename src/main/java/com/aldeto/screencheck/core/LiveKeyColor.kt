/*
 * Green or blue key colour, serialized under lowercase names and shown with a capitalized title.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LiveKeyColor(val title: String) {
    @SerialName("green") GREEN("Green"),
    @SerialName("blue") BLUE("Blue"),
}
