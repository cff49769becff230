/*
 * A fixed palette for the heads-up display: translucent panel fills, text tints at three
 * opacities, one accent per matte mode, and status colours.
 */
package com.aldeto.screencheck.ui

import androidx.compose.ui.graphics.Color
import com.aldeto.screencheck.core.LiveMatteMode

object HudColors {
    /**
     * Literals are ARGB, so the top byte is alpha: 0xCC is about 80% opaque and 0x80 is about 50%.
     */
    val glass       = Color(0xCC0E1116)
    val glassStrong = Color(0xE60B0D11)
    val stroke      = Color(0x33FFFFFF)
    val ink         = Color(0xFFF2F2F7)
    val inkDim      = Color(0xB3F2F2F7)
    val inkFaint    = Color(0x80F2F2F7)

    // Accent colour per matte mode.
    fun accent(mode: LiveMatteMode): Color = when (mode) {
        // This when has no else branch, so a new LiveMatteMode value will not compile until it
        // gets a colour here.
        LiveMatteMode.GREEN_SCREEN      -> Color(0xFF30D158)
        LiveMatteMode.BLUE_SCREEN       -> Color(0xFF0A84FF)
        LiveMatteMode.SMART_BACKGROUND  -> Color(0xFFBF5AF2)
        LiveMatteMode.CLEAN_PLATE       -> Color(0xFFFF9F0A)
    }

    val record   = Color(0xFFFF3B30)
    val ready    = Color(0xFF34C759)
    val warning  = Color(0xFFFFCC00)
    val critical = Color(0xFFFF453A)
}
