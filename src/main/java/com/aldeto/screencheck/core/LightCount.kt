/*
 * Lists the allowed light counts of one, two or four, stored as doubles for the shared numeric
 * serializer, with TWO passed to it.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.Serializable

@Serializable(with = LightCount.Serializer::class)
enum class LightCount(override val raw: Double) : NumericRaw {
    ONE(1.0), TWO(2.0), FOUR(4.0);

    /**
     * Truncates the raw double to a whole count.
     */
    val count: Int get() = raw.toInt()
    val title: String get() = "$count"

    object Serializer : NumericRawSerializer<LightCount>("LightCount", entries, TWO)
}
