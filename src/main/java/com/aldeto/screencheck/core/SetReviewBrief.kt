/*
 * Collects a take's set readings and automatic check results and renders them as newline-separated
 * plain text through the facts property. Four info lines always come first, followed by an
 * optional depth-of-field line, the light-match lines, and finally either the flagged issues or a
 * single nothing-flagged line.
 */
package com.aldeto.screencheck.core

import kotlin.math.abs

data class SetReviewBrief(
    val matteMode: String,
    val processing: String,
    val issues: List<KeyCheckIssue>,
    val lightMatch: LightMatchReading?,
    val lens: CinemaLensSettings,
    val depthOfField: DepthOfFieldReading?,
    val plateDistance: Double,
    val coverage: Double,
    val cleanPlate: String,
    val exposureLocked: Boolean
) {
    val facts: String
        get() {
            val lines = mutableListOf(
                "Info: matte mode $matteMode; device processing $processing.",
                "Info: exposure and white balance ${if (exposureLocked) "locked" else "automatic"}; clean plate $cleanPlate.",
                "Info: screen or subject coverage ${SC.fmt(coverage * 100.0, 0)}% of frame.",
                "Info: cinema camera ${lens.summary}, focused at ${SC.fmt(lens.focusDistance, 1)} m; background plate at ${SC.fmt(plateDistance, 0)} m."
            )

            depthOfField?.let { depthOfField ->
                lines.add(
                    if (depthOfField.backgroundIsSharp)
                        "Info: at this distance the background stays inside the lens's depth of field."
                    else
                        "Info: this lens throws the background out of focus by about ${SC.fmt(depthOfField.backgroundBlurFraction * 100.0, 1)}% of frame width; the preview already blurs the plate to match."
                )
            }

            lightMatch?.let { lightMatch ->
                lines.add("Light match: performer about ${SC.fmt(lightMatch.subject.kelvin, 0)} K, plate about ${SC.fmt(lightMatch.plate.kelvin, 0)} K (${SC.fmtSigned(lightMatch.miredShift, 0)} mired); performer ${SC.fmt(abs(lightMatch.exposureDifferenceStops), 1)} stops ${if (lightMatch.exposureDifferenceStops >= 0.0) "brighter" else "darker"} than the plate.")
                val gel = lightMatch.suggestedGel
                // A gel line appears only when a gel is suggested and the colours do not already
                // match.
                if (gel != null && !lightMatch.colorMatches) {
                    lines.add("The app suggests ${gel.title} on the performer's key and fill to match the plate's colour.")
                }
                lightMatch.setKelvin?.let { setKelvin ->
                    lines.add("The tracker estimates the set's light at about ${SC.fmt(setKelvin, 0)} K.")
                }
            }

            // An empty issue list still adds a line, so the brief always ends with a checks
            // statement.
            if (issues.isEmpty()) {
                lines.add("Automatic checks: nothing flagged.")
            } else {
                lines.add("Automatic checks flagged:")
                for (issue in issues) {
                    lines.add("- [${issue.severity.title}] ${issue.title}: ${issue.measurement} Suggested fix: ${issue.fix}")
                }
            }

            return lines.joinToString("\n")
        }
}
