/*
 * Holds a named, serializable screen-check state with a UUID and a creation time counted in
 * seconds from the reference point set by REFERENCE_DATE_OFFSET.
 */
package com.aldeto.screencheck.core

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class NamedScreenCheckSetup(
    @Serializable(with = UuidSerializer::class)
    val id: UUID,
    val name: String,
    val state: ScreenCheckState,
    val createdAt: Double,
) {
    companion object {
        const val STORAGE_KEY = "screen-check.named-setups.v1"

        // Seconds between the Unix epoch and 2001-01-01T00:00:00Z.
        const val REFERENCE_DATE_OFFSET = 978_307_200.0

        /**
         * For example, epochMillis 978_307_200_000 gives 0.0, and earlier instants give negative
         * seconds.
         */
        fun referenceSeconds(epochMillis: Long): Double = epochMillis / 1000.0 - REFERENCE_DATE_OFFSET
    }
}
