/*
 * Maps a wanted mired shift to the nearest gel in the same direction: positive shifts pick CTO
 * entries and negative shifts pick CTB entries.
 */
package com.aldeto.screencheck.core

import kotlin.math.abs

/** Mired-space color-correction filter recipes. */
enum class LightingGel(val miredShift: Double, val title: String) {
    EIGHTH_CTO(20.0, "⅛ CTO"),
    QUARTER_CTO(42.0, "¼ CTO"),
    HALF_CTO(81.0, "½ CTO"),
    FULL_CTO(159.0, "Full CTO"),
    EIGHTH_CTB(-12.0, "⅛ CTB"),
    QUARTER_CTB(-35.0, "¼ CTB"),
    HALF_CTB(-68.0, "½ CTB"),
    FULL_CTB(-131.0, "Full CTB");

    companion object {
        fun closest(miredShift: Double): LightingGel? {
            // Shifts smaller than 10 mired return null. For example, 30 picks EIGHTH_CTO, which is
            // off by 10, against 12 for QUARTER_CTO.
            if (abs(miredShift) < 10.0) return null
            return entries
                .filter { (it.miredShift > 0.0) == (miredShift > 0.0) }
                .minByOrNull { abs(it.miredShift - miredShift) }
        }
    }
}
