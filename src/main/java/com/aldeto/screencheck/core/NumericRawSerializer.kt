/*
 * Serializes NumericRaw values as their raw number and maps a decoded number back to the first
 * listed value whose raw matches, or to fallback.
 */
package com.aldeto.screencheck.core

import kotlin.math.floor
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

abstract class NumericRawSerializer<T : NumericRaw>(
    name: String,
    private val values: List<T>,
    private val fallback: T,
) : KSerializer<T> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(name, PrimitiveKind.DOUBLE)

    override fun serialize(encoder: Encoder, value: T) {
        val raw = value.raw
        // Whole numbers under one billion in magnitude are written as integers, so 3.0 is emitted
        // as 3 while 2.5 stays a double.
        if (raw == floor(raw) && kotlin.math.abs(raw) < 1_000_000_000.0) encoder.encodeInt(raw.toInt())
        else encoder.encodeDouble(raw)
    }

    override fun deserialize(decoder: Decoder): T {
        // In JSON, a non-primitive or non-numeric element yields null, which matches nothing and
        // so returns fallback instead of throwing.
        val raw = if (decoder is JsonDecoder) {
            (decoder.decodeJsonElement() as? JsonPrimitive)?.let { primitive ->
                primitive.doubleOrNull ?: primitive.intOrNull?.toDouble()
            }
        } else {
            decoder.decodeDouble()
        }
        // The 1e-9 tolerance lets an integer-encoded 3 match raw 3.0, and with duplicate raws the
        // earlier list entry wins.
        return values.firstOrNull { raw != null && kotlin.math.abs(it.raw - raw) < 0.000000001 } ?: fallback
    }
}
