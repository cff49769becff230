package com.aldeto.screencheck.core

import kotlinx.serialization.Serializable

/**
 * A key color sampled from a plate image, as red, green and blue components.
 */
@Serializable
data class SampledKeyColor(
    val red: Double,
    val green: Double,
    val blue: Double,
)
