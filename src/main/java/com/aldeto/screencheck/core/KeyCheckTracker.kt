/*
 * Smooths the per-call issue lists into a stable visible list. A new kind is shown only on its
 * second consecutive call, and a shown kind stays through two absent calls before it drops. Four
 * pieces of state work together: run counts, the last issue seen per kind, and the visible list.
 * Calling reset clears them all.
 */
package com.aldeto.screencheck.core

/** Lets issues through only after consistent evidence, so the list does not
 *  flicker, and gives sticky issues a grace period before they drop. */
class KeyCheckTracker {
    private val seen = mutableMapOf<KeyCheckIssueKind, Int>()
    private val missing = mutableMapOf<KeyCheckIssueKind, Int>()
    private val latest = mutableMapOf<KeyCheckIssueKind, KeyCheckIssue>()
    var visible: List<KeyCheckIssue> = emptyList(); private set

    fun update(issues: List<KeyCheckIssue>): List<KeyCheckIssue> {
        val present = issues.map { it.kind }.toSet()
        for (issue in issues) {
            // Counts consecutive calls that report this kind; two issues of the same kind in one
            // call add two.
            seen[issue.kind] = (seen[issue.kind] ?: 0) + 1
            missing[issue.kind] = 0
            latest[issue.kind] = issue
        }
        for (kind in KeyCheckIssueKind.entries) {
            if (kind !in present) {
                // An absent kind breaks its run of sightings and extends its run of absences.
                missing[kind] = (missing[kind] ?: 0) + 1
                seen[kind] = 0
            }
        }
        // Only kinds visible after the previous call get the grace period below.
        val liveKinds = visible.map { it.kind }.toSet()
        val next = KeyCheckIssueKind.entries.mapNotNull { kind ->
            val issue = latest[kind] ?: return@mapNotNull null
            when {
                kind in present -> {
                    // A kind not yet shown is hidden at seen 1 and shown at seen 2.
                    if (kind !in liveKinds && (seen[kind] ?: 0) < 2) null else issue
                }
                kind in liveKinds -> {
                    // At missing counts 1 and 2 the last stored issue stays on screen, and the
                    // third absent call drops it.
                    if ((missing[kind] ?: 0) < 3) issue else null
                }
                else -> null
            }
        }
        visible = KeyCheckMath.sorted(next)
        return visible
    }

    /**
     * Clears the counters as well, so a kind must again be reported twice before it shows.
     */
    fun reset() {
        seen.clear()
        missing.clear()
        latest.clear()
        visible = emptyList()
    }
}
