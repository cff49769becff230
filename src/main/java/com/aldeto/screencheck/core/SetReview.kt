/*
 * Serializable set review whose defaults let decoding tolerate absent fields.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.Serializable

@Serializable
data class SetReview(
    val verdict: String = "",
    val readiness: Int = 0,
    val priorities: List<SetReviewItem> = emptyList(),
    val lightingNotes: String = "",
)
