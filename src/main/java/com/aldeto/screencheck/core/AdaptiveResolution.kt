/*
 * Tracks a render scale that steps down quickly when the measured frame rate falls short of the
 * target and climbs back slowly once the rate holds.
 */
package com.aldeto.screencheck.core

import kotlin.math.max
import kotlin.math.min

class AdaptiveResolution {
    var scale = 1.0
        private set
    private var healthySeconds = 0

    /**
     * Below 88% of target the scale drops by 0.1 but never under 0.6; a target of 30 with 25
     * measured takes it from 1.0 to 0.9. Three consecutive calls at 97% or more add 0.05, up to
     * 1.0, and any rate in between restarts that count.
     */
    fun update(measuredFramesPerSecond: Double, targetFramesPerSecond: Double) {
        if (targetFramesPerSecond <= 0.0 || measuredFramesPerSecond <= 0.0) return
        val ratio = measuredFramesPerSecond / targetFramesPerSecond
        if (ratio < 0.88) {
            scale = max(MINIMUM_SCALE, SC.roundHalfAway((scale - 0.1) * 100.0) / 100.0)
            healthySeconds = 0
        } else if (ratio >= 0.97) {
            healthySeconds += 1
            if (healthySeconds >= 3 && scale < 1.0) {
                scale = min(1.0, scale + 0.05)
                healthySeconds = 0
            }
        } else {
            healthySeconds = 0
        }
    }

    fun reset() {
        scale = 1.0
        healthySeconds = 0
    }

    companion object {
        const val MINIMUM_SCALE = 0.6
    }
}
