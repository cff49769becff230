/*
 * Turns one sampled frame of a keyed shot into a list of setup findings for a blue or green
 * screen. analyze makes a single pass over the coarse grid, sorting pixels into screen, performer
 * and semi-transparent edge. It keeps counts, raw key values and half-frame sums, then derives
 * each finding from those tallies. edgesWhereScreenRunsOut and averageEdgeWidth read the same
 * grid, while screenNoise reads a separate finer frame. The object holds no state, and sorted
 * orders the results.
 */
package com.aldeto.screencheck.core

import kotlin.math.abs
import kotlin.math.max

object KeyCheckMath {
    /**
     * fraction is the share, from 0 to 1, of one edge's samples that are opaque background not
     * marked as person.
     */
    data class EdgeFinding(val name: String, val fraction: Double)

    /**
     * Runs every check against a sampled frame. The grain check is skipped when [detail] is null.
     */
    fun analyze(
        grid: KeyCheckGrid,
        detail: KeyCheckDetail?,
        keyColor: LiveKeyColor,
        extendScreenAvailable: Boolean,
    ): List<KeyCheckIssue> {
        /**
         * An invalid grid yields no findings at all rather than partial ones.
         */
        if (!grid.isValid) return emptyList()
        val pixelCount = grid.width * grid.height
        val isBlue = keyColor == LiveKeyColor.BLUE
        val otherScreenColor = if (isBlue) "green" else "blue"
        val screenColor = if (isBlue) "blue" else "green"

        val screenKeys = ArrayList<Int>(pixelCount)
        var personPixels = 0
        var screenWardrobe = 0
        var screenSpill = 0
        var semiTransparent = 0
        var leftSum = 0.0
        var leftCount = 0.0
        var rightSum = 0.0
        var rightCount = 0.0
        var topSum = 0.0
        var topCount = 0.0
        var bottomSum = 0.0
        var bottomCount = 0.0

        for (y in 0 until grid.height) {
            for (x in 0 until grid.width) {
                val i = y * grid.width + x
                // rgba holds four bytes per pixel, while alpha and person hold one byte per pixel,
                // so they are indexed by o and i respectively.
                val o = i * 4
                val r = u8(grid.rgba, o) / 255.0
                val g = u8(grid.rgba, o + 1) / 255.0
                val b = u8(grid.rgba, o + 2) / 255.0
                val keyChannel = if (isBlue) b else g
                val otherChannel = if (isBlue) maxOf(r, g) else maxOf(r, b)
                // The 0.02 floor keeps dominance finite on black pixels; for a green pixel r=0.2,
                // g=0.6, b=0.3, dominance is (0.6-0.3)/0.6 = 0.5.
                val maxChannel = maxOf(0.02, maxOf(r, g, b))
                val dominance = (keyChannel - otherChannel) / maxChannel
                val alpha = u8(grid.alpha, i) / 255.0
                val person = grid.person?.let { u8(it, i) / 255.0 }

                // This count is passed to averageEdgeWidth later to estimate how wide matte
                // transitions are.
                if (alpha > 0.1 && alpha < 0.9) semiTransparent++

                if (alpha < 0.15 && dominance > 0.12) {
                    // A pixel counts as screen only when the matte has removed it (alpha under
                    // 0.15) and the key channel clearly leads. Its raw 0-255 key value is stored
                    // for the percentile and clipping checks and added to one left/right sum and
                    // one top/bottom sum.
                    screenKeys += u8(grid.rgba, o + (if (isBlue) 2 else 1))
                    if (x < grid.width / 2) { leftSum += screenKeys.last(); leftCount++ }
                    else { rightSum += screenKeys.last(); rightCount++ }
                    if (y < grid.height / 2) { topSum += screenKeys.last(); topCount++ }
                    else { bottomSum += screenKeys.last(); bottomCount++ }
                }

                // When a person estimate exists it decides alone; without one, alpha above 0.85
                // marks the performer.
                val isPerson = person?.let { it > 0.5 } ?: (alpha > 0.85)
                if (isPerson) {
                    // Strong key dominance on the performer counts as wardrobe; a weaker lead
                    // (dominance over 0.04 and key channel ahead by more than 0.03) counts as
                    // spill, so a pixel never counts as both.
                    personPixels++
                    if (dominance > 0.30) screenWardrobe++
                    else if (dominance > 0.04 && keyChannel > otherChannel + 0.03) screenSpill++
                }
            }
        }

        val issues = ArrayList<KeyCheckIssue>()
        val screenCoverage = screenKeys.size.toDouble() / pixelCount

        run {
            // Under 2% performer pixels skips both performer checks, which also keeps personPixels
            // away from zero; return@run leaves only this block, so the screen checks still run.
            if (personPixels.toDouble() / pixelCount < 0.02) return@run
            val wardrobeFraction = screenWardrobe.toDouble() / personPixels
            // For example, 20 wardrobe pixels out of 500 performer pixels gives 0.04, a warning;
            // above 0.10 it is critical.
            if (wardrobeFraction > 0.03) {
                issues += KeyCheckIssue(
                    KeyCheckIssueKind.SCREEN_WARDROBE,
                    if (wardrobeFraction > 0.10) KeyCheckSeverity.CRITICAL else KeyCheckSeverity.WARNING,
                    "${screenColor.replaceFirstChar { it.uppercase() }} on the performer",
                    "${percent(wardrobeFraction)} of the subject is the same colour as the screen.",
                    "Anything this colour keys out in post. Change the costume or prop, or switch to a $otherScreenColor screen.",
                )
            }
            val spillFraction = screenSpill.toDouble() / personPixels
            if (spillFraction > 0.12) {
                issues += KeyCheckIssue(
                    KeyCheckIssueKind.SPILL_ON_TALENT,
                    if (spillFraction > 0.30) KeyCheckSeverity.CRITICAL else KeyCheckSeverity.WARNING,
                    "${screenColor.replaceFirstChar { it.uppercase() }} spill on the performer",
                    "${percent(spillFraction)} of the subject has a $screenColor cast.",
                    "Move the performer further from the screen, flag the screen light off them, or add a back or rim light. Despill only hides a little of this.",
                )
            }
        }

        /**
         * With at least 10% screen coverage, screenKeys holds at least one value, so the
         * percentile indexing below cannot hit an empty list.
         */
        if (screenCoverage < 0.10) return sorted(issues)

        val edges = edgesWhereScreenRunsOut(grid)
        if (edges.isNotEmpty()) {
            val names = edges.joinToString(", ") { it.name }
            val worst = edges.maxOf { it.fraction }
            // Two or more failing edges, or one edge more than 60% off-screen, makes this
            // critical.
            issues += KeyCheckIssue(
                KeyCheckIssueKind.SCREEN_RUNS_OUT,
                if (edges.size >= 2 || worst > 0.6) KeyCheckSeverity.CRITICAL else KeyCheckSeverity.WARNING,
                "Screen runs out of frame",
                "Non-screen background along the $names edge${if (edges.size > 1) "s" else ""}.",
                if (extendScreenAvailable) "Tighten the framing, move the camera closer or the screen further back, or turn on Extend screen (depth) to preview a garbage matte."
                else "Tighten the framing, move the camera closer or the screen further back, or plan a garbage matte in post.",
            )
        }

        val sortedKeys = screenKeys.sorted()
        /**
         * Percentiles are taken by index into the sorted list; with 101 values, p5, p50 and p95
         * are indices 5, 50 and 95.
         */
        val p5 = sortedKeys[((sortedKeys.size - 1) * 0.05).toInt()]
        val p50 = sortedKeys[sortedKeys.size / 2]
        val p95 = sortedKeys[((sortedKeys.size - 1) * 0.95).toInt()]
        /**
         * Both percentiles are floored at 1 so a zero key value never divides or zeroes the ratio.
         */
        val range = SC.log2(max(p95, 1).toDouble() / max(p5, 1))

        if (range > 0.5) {
            // Each half's mean divides by at least 1, so a half with no screen pixels contributes
            // 0 rather than NaN.
            val darkSide = darkerSide(leftSum / max(1.0, leftCount), rightSum / max(1.0, rightCount), topSum / max(1.0, topCount), bottomSum / max(1.0, bottomCount))
            issues += KeyCheckIssue(
                KeyCheckIssueKind.UNEVEN_SCREEN,
                if (range > 1.0) KeyCheckSeverity.CRITICAL else KeyCheckSeverity.WARNING,
                "Uneven screen lighting",
                "${SC.fmt(range, 1)} stop variation across the screen, darker $darkSide.",
                "Even out the screen lights: move them further back, feather them across the cloth, or add light on the darker side. Aim for under half a stop.",
            )
        }

        /**
         * Key values of 250 or more count as clipped; clipping above 2% is reported instead of
         * darkness, never alongside it.
         */
        val clippedFraction = sortedKeys.count { it >= 250 }.toDouble() / sortedKeys.size
        if (clippedFraction > 0.02) {
            issues += KeyCheckIssue(
                KeyCheckIssueKind.SCREEN_CLIPPING,
                if (clippedFraction > 0.10) KeyCheckSeverity.CRITICAL else KeyCheckSeverity.WARNING,
                "Screen is clipping",
                "${percent(clippedFraction)} of the screen is at full brightness.",
                "Lower the screen lights or the exposure. A clipped screen loses its colour and keys with holes.",
            )
        } else if (p50 < 70) {
            // Only reached when clipping is at most 2%; a median under 70 warns and under 45 is
            // critical.
            issues += KeyCheckIssue(
                KeyCheckIssueKind.SCREEN_TOO_DARK,
                if (p50 < 45) KeyCheckSeverity.CRITICAL else KeyCheckSeverity.WARNING,
                "Screen is underexposed",
                "Median screen level is $p50 of 255.",
                "Add light to the screen or open up. Dark screens key with noisy, chattering edges.",
            )
        }

        /**
         * Grain is checked only when a detail frame is given and screenNoise finds enough screen
         * pairs.
         */
        detail?.let { screenNoise(it, keyColor) }?.let { noise ->
            if (noise > 5.0) {
                issues += KeyCheckIssue(
                    KeyCheckIssueKind.NOISY_SCREEN,
                    if (noise > 9.0) KeyCheckSeverity.CRITICAL else KeyCheckSeverity.WARNING,
                    "Grainy screen",
                    "Screen grain of about ${SC.roundHalfAway(noise).toInt()} code values between neighbouring pixels.",
                    "Grain makes keyed edges fizz. Add light, lower ISO or gain, or use in-camera noise reduction.",
                )
            }
        }

        /**
         * The edge width is in grid pixels and is compared as a share of grid width; with width
         * 200, an average of 8 gives 0.04 and triggers this advice.
         */
        averageEdgeWidth(grid, semiTransparent)?.let { edge ->
            if (edge / grid.width > 0.03) {
                issues += KeyCheckIssue(
                    KeyCheckIssueKind.SOFT_EDGES,
                    KeyCheckSeverity.ADVICE,
                    "Soft or blurred edges",
                    "Edge transitions average ${percent(edge / grid.width)} of the frame width.",
                    "Check focus on the performer, use a faster shutter for fast movement, or lower the Edge slider. Soft edges are the hardest part to key.",
                )
            }
        }

        return sorted(issues)
    }

    /**
     * Median key-channel difference between horizontally neighbouring screen pixels, scaled by 1.2;
     * null when the frame is too small or too few screen pairs are found.
     */
    fun screenNoise(detail: KeyCheckDetail, keyColor: LiveKeyColor): Double? {
        // At least three columns and a full four-byte-per-pixel buffer are required before any
        // indexing.
        if (detail.width <= 2 || detail.height <= 0 || detail.rgba.size < detail.width * detail.height * 4) return null
        val isBlue = keyColor == LiveKeyColor.BLUE
        val diffs = ArrayList<Int>(detail.width * detail.height)
        val offset = if (isBlue) 2 else 1

        fun isScreen(i: Int): Boolean {
            val r = u8(detail.rgba, i)
            val g = u8(detail.rgba, i + 1)
            val b = u8(detail.rgba, i + 2)
            val k = if (isBlue) b else g
            val o = if (isBlue) maxOf(r, g) else maxOf(r, b)
            // Integer test: the key value must exceed 30 and lead the larger other channel by more
            // than a sixth of itself, so g=120 needs r and b below 100.
            return k > 30 && k - o > k / 6
        }

        for (y in 0 until detail.height) {
            for (x in 0 until detail.width - 1) {
                val i = (y * detail.width + x) * 4
                val j = i + 4
                // Both neighbours must be screen, so a difference never spans the boundary between
                // screen and subject.
                if (!isScreen(i) || !isScreen(j)) continue
                diffs += abs(u8(detail.rgba, i + offset) - u8(detail.rgba, j + offset))
            }
        }
        // Fewer than 200 valid pairs is treated as too little screen to judge.
        if (diffs.size < 200) return null
        diffs.sort()
        // The median is the middle element after sorting, so a few large jumps at stray pixels
        // barely move it.
        return diffs[diffs.size / 2] * 1.2
    }

    fun edgesWhereScreenRunsOut(grid: KeyCheckGrid): List<EdgeFinding> {
        fun fraction(samples: List<Pair<Int, Int>>): Double {
            if (samples.isEmpty()) return 0.0
            var offScreen = 0
            for ((x, y) in samples) {
                val i = y * grid.width + x
                // Opaque means alpha above 204 of 255, and person means a person value above 76;
                // without a person estimate, every opaque sample counts as background.
                val opaque = u8(grid.alpha, i) > 204
                val person = grid.person?.let { u8(it, i) > 76 } ?: false
                if (opaque && !person) offScreen++
            }
            return offScreen.toDouble() / samples.size
        }

        val w = grid.width
        val h = grid.height
        // Every pixel along each border row or column is sampled, so each corner pixel is counted
        // on two edges.
        val topF = fraction((0 until w).map { it to 0 })
        val bottomF = fraction((0 until w).map { it to h - 1 })
        val leftF = fraction((0 until h).map { 0 to it })
        val rightF = fraction((0 until h).map { w - 1 to it })
        // Edges more than 25% off-screen are reported in the order top, left, right, bottom.
        return buildList {
            if (topF > 0.25) add(EdgeFinding("top", topF))
            if (leftF > 0.25) add(EdgeFinding("left", leftF))
            if (rightF > 0.25) add(EdgeFinding("right", rightF))
            // The bottom edge counts only when a person estimate exists.
            if (grid.person != null && bottomF > 0.25) add(EdgeFinding("bottom", bottomF))
        }
    }

    fun averageEdgeWidth(grid: KeyCheckGrid, semiCount: Int): Double? {
        var boundary = 0
        for (y in 0 until grid.height) for (x in 0 until grid.width) {
            val i = y * grid.width + x
            val a = u8(grid.alpha, i) >= 128
            // Counts neighbouring pairs, right and below, whose alpha falls on opposite sides of
            // 128, so each crossing is counted once.
            if (x + 1 < grid.width && a != (u8(grid.alpha, i + 1) >= 128)) boundary++
            if (y + 1 < grid.height && a != (u8(grid.alpha, i + grid.width) >= 128)) boundary++
        }
        if (boundary < 20) return null
        // Semi-transparent pixels per crossing approximates transition width, for example 120 over
        // 40 crossings gives 3; under 20 crossings there is too little edge and null is returned.
        return semiCount.toDouble() / boundary
    }

    fun darkerSide(left: Double, right: Double, top: Double, bottom: Double): String {
        // Each spread is relative to the brighter side; the horizontal direction wins ties.
        val hSpread = abs(left - right) / max(1.0, max(left, right))
        val vSpread = abs(top - bottom) / max(1.0, max(top, bottom))
        return if (hSpread >= vSpread) { if (left < right) "on the left" else "on the right" } else { if (top < bottom) "at the top" else "at the bottom" }
    }

    fun percent(value: Double): String = "${SC.roundHalfAway(100.0 * value).toInt()}%"

    /**
     * Larger severity ordinals come first, and within one severity the lower kind ordinal comes
     * first.
     */
    fun sorted(issues: List<KeyCheckIssue>): List<KeyCheckIssue> = issues.sortedWith(
        compareByDescending<KeyCheckIssue> { it.severity.ordinal }.thenBy { it.kind.ordinal }
    )
}
