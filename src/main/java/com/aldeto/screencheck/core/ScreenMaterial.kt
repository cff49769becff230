/*
 * Enumerates serializable screen surfaces, each with a display title and an RGB reflectance
 * triple.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Screen surface types with their RGB reflectance. */
@Serializable
enum class ScreenMaterial(val title: String, val reflectance: Vec3) {
    @SerialName("cloth") CLOTH("Cloth", Vec3(0.110, 0.460, 0.140)),
    @SerialName("paint") PAINT("Paint", Vec3(0.090, 0.520, 0.120)),
    @SerialName("blue") BLUE("Blue", Vec3(0.100, 0.160, 0.420)),
    ;

    /**
     * BLUE reads the z (blue) component; every other material reads y (green).
     */
    val screenChannel: Double get() = if (this == BLUE) reflectance.z else reflectance.y
}
