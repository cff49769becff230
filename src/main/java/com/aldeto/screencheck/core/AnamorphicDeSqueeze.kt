/*
 * Enumerates the supported anamorphic squeeze factors with display titles, serialized by raw
 * factor through NumericRawSerializer, which is given the entries and OFF.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.Serializable

@Serializable(with = AnamorphicDeSqueeze.Serializer::class)
enum class AnamorphicDeSqueeze(override val raw: Double, val title: String) : NumericRaw {
    OFF(1.0, "1.0x (Spherical)"),
    SQUEEZE_133(1.33, "1.33x"),
    SQUEEZE_150(1.5, "1.5x"),
    SQUEEZE_180(1.8, "1.8x"),
    SQUEEZE_200(2.0, "2.0x");

    object Serializer : NumericRawSerializer<AnamorphicDeSqueeze>("AnamorphicDeSqueeze", entries, OFF)
}
