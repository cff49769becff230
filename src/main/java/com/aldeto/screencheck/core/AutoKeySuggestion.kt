/*
 * Bundles the matte mode, averaged key color and tuning levels from AutoKeyMath.suggestion.
 */
package com.aldeto.screencheck.core

data class AutoKeySuggestion(
    val matteMode: LiveMatteMode,
    val sampledColor: SampledKeyColor,
    val keyStrength: Double,
    val edgeSoftness: Double,
    val despill: Double,
)
