/*
 * reading turns a subject sample and a plate sample into signed differences in colour, mid-tone
 * exposure and black level. issues then tests those differences against the thresholds in
 * LightMatchReading and phrases one issue per failing check. Because the exposure and black-level
 * checks share one issue kind, a call yields at most two issues. Each call works only on its
 * arguments and keeps no state.
 */
package com.aldeto.screencheck.core

import kotlin.math.abs
import kotlin.math.max

/**
 * Compares subject (performer) lighting against a sample of the plate.
 *
 * Pure math: samples are reduced to scalars upstream. The question answered:
 * will the key and the background live in the same shot, color-wise and
 * exposure-wise.
 */
object LightMatchMath {

    fun reading(
        subject: LightSample,
        plate: LightSample,
        setKelvin: Double? = null,
    ): LightMatchReading {
        // A plate at lower Kelvin than the subject has the higher mired value, so the shift comes
        // out positive.
        val miredShift = ColorScience.mired(plate.kelvin) - ColorScience.mired(subject.kelvin)
        // Both luminances are floored at 0.0001, so a zero reading never becomes a zero divisor.
        // The ratio is subject over plate, so a brighter subject gives a positive result.
        val stops = SC.log2(
            max(0.0001, subject.medianLuminance) / max(0.0001, plate.medianLuminance)
        )
        return LightMatchReading(
            subject = subject,
            plate = plate,
            setKelvin = setKelvin,
            miredShift = miredShift,
            suggestedGel = LightingGel.closest(miredShift),
            exposureDifferenceStops = stops,
            blackLevelDifference = subject.blackLevel - plate.blackLevel,
        )
    }

    fun issues(reading: LightMatchReading): List<KeyCheckIssue> {
        val out = mutableListOf<KeyCheckIssue>()

        // Colour fails at 25 mired or more. Past 80 mired it becomes a WARNING, so 50 gives ADVICE
        // and 120 gives WARNING.
        if (!reading.colorMatches) {
            val warmer = reading.miredShift > 0   // performer lit cooler than plate
            val gel = reading.suggestedGel
            // A suggested gel is named when one exists. Otherwise the advice only gives a
            // direction, taken from the sign of the shift.
            val fix = if (gel != null) "Add ${gel.title} to the key and fill"
                else if (warmer) "Warm the key and fill" else "Cool the key and fill"
            out += KeyCheckIssue(
                KeyCheckIssueKind.LIGHT_COLOR_MISMATCH,
                if (abs(reading.miredShift) > 80) KeyCheckSeverity.WARNING else KeyCheckSeverity.ADVICE,
                if (warmer) "Performer is lit cooler than the plate" else "Performer is lit warmer than the plate",
                "Performer ≈ ${SC.roundedToNearest(reading.subject.kelvin, 100.0).toInt()} K · " +
                    "plate ≈ ${SC.roundedToNearest(reading.plate.kelvin, 100.0).toInt()} K " +
                    "(${SC.fmtSigned(reading.miredShift, 0)} mired).",
                if (abs(reading.miredShift) > 180) "$fix, and plan a grade: the gap is bigger than one gel can close."
                else "$fix, or rebalance the plate. Matching colour on set saves a fight in the grade.",
            )
        }

        // Exposure fails at 1.2 stops or more and is a WARNING past 2 stops, so 1.5 stops gives
        // ADVICE and 2.5 gives WARNING.
        if (!reading.exposureMatches) {
            val brighter = reading.exposureDifferenceStops > 0
            out += KeyCheckIssue(
                KeyCheckIssueKind.EXPOSURE_MISMATCH,
                if (abs(reading.exposureDifferenceStops) > 2) KeyCheckSeverity.WARNING else KeyCheckSeverity.ADVICE,
                if (brighter) "Performer is brighter than the plate" else "Performer is darker than the plate",
                "${SC.fmt(abs(reading.exposureDifferenceStops), 1)} stops ${if (brighter) "brighter" else "darker"} than the background's mid-tones.",
                if (brighter) "Bring the key down, or brighten the plate if the world should be bright. Night plates want a dimmer, more contrasty key."
                else "Add key light or lift the plate. Performers darker than their world look cut out.",
            )
        }

        // Blacks fail at a difference of 0.08 or more. The message multiplies the difference by
        // 100, so 0.12 is shown as 12.
        if (!reading.blacksMatch) {
            val liftedSubject = reading.blackLevelDifference > 0
            // This reuses the exposure kind, so the distinctBy at the end drops this issue
            // whenever the exposure check also failed.
            out += KeyCheckIssue(
                KeyCheckIssueKind.EXPOSURE_MISMATCH,
                KeyCheckSeverity.ADVICE,
                if (liftedSubject) "Performer blacks are lifted" else "Performer blacks are deeper than the plate",
                "Shadow level differs by ${SC.fmt(abs(reading.blackLevelDifference) * 100, 0)}% of the signal.",
                if (liftedSubject) "Add negative fill or reduce fill light so the shadows sit with the plate's."
                else "The plate has haze or lifted blacks; add fill or atmosphere on set, or match blacks in the grade.",
            )
        }
        // One issue per kind: the first one wins.
        return out.distinctBy { it.kind }
    }
}
