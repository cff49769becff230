/*
 * Lists four focal lengths, serialized by their numeric millimetre value, with MAIN passed to the
 * shared serializer.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.Serializable

/** Focal length raws are in mm. */
@Serializable(with = LensPreset.Serializer::class)
enum class LensPreset(override val raw: Double) : NumericRaw {
    ULTRA_WIDE(13.0),
    MAIN(26.0),
    TWO_TIMES(48.0),
    TELEPHOTO(77.0);

    /**
     * The value is truncated to an Int, so 13.0 shows as "13mm".
     */
    val title: String get() = "${raw.toInt()}mm"

    object Serializer : NumericRawSerializer<LensPreset>("LensPreset", entries, MAIN)
}
