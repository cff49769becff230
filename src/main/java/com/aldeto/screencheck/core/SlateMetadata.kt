/*
 * Serializable scene and take slate; incrementTake returns a copy with take plus one, keeping
 * scene.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.Serializable

/** Shared scene/take metadata. */
@Serializable
data class SlateMetadata(
    val scene: String = "1",
    val take: Int = 1,
) {
    fun incrementTake(): SlateMetadata = copy(take = take + 1)
}
