/*
 * Holds one serializable review entry, with defaults for department and priority.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.Serializable

@Serializable
data class SetReviewItem(
    val department: String = "VFX",
    val priority: String = "Before the take",
    val problem: String = "",
    val fix: String = ""
)
