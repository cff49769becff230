/*
 * Subtracts 34, 14 or 5 from 100 for each critical, warning or advice issue, flooring at 0; three
 * criticals give -2, which becomes 0 and "Not ready".
 */
package com.aldeto.screencheck.core

import kotlin.math.max

object ReadinessScore {
    fun score(issues: List<KeyCheckIssue>): Int =
        max(0, 100 - issues.sumOf { when (it.severity) { KeyCheckSeverity.CRITICAL -> 34; KeyCheckSeverity.WARNING -> 14; KeyCheckSeverity.ADVICE -> 5 } })
    fun verdict(score: Int): String = when { score >= 90 -> "Ready to shoot"; score >= 70 -> "Good, with notes"; score >= 40 -> "Fix before the take"; else -> "Not ready" }
}
