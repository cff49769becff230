/*
 * Shot framings, each with a numeric raw value and a title. They are serialized through
 * NumericRawSerializer, which is given FULL.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.Serializable

@Serializable(with = Framing.Serializer::class)
enum class Framing(override val raw: Double, val title: String) : NumericRaw {
    FULL(0.85, "Full"), WAIST(1.55, "Waist"), CLOSE(3.1, "Close");
    object Serializer : NumericRawSerializer<Framing>("Framing", Framing.entries, FULL)
}
