/*
 * Three device performance tiers. Each has a display title and is serialized under a lowercase
 * name.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DevicePerformanceTier(val title: String) {
    @SerialName("efficient") EFFICIENT("Efficient"),
    @SerialName("standard") STANDARD("Standard"),
    @SerialName("high") HIGH("High")
}
