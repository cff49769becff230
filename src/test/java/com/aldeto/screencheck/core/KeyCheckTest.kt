package com.aldeto.screencheck.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KeyCheckTest {
    /**
     * 40×30 frame: keyed-out green screen, bright (220) on the left and dim (90) on the right,
     * with an opaque grey performer in the middle whose top rows are screen green.
     */
    private fun frame(): KeyCheckGrid {
        val w = 40
        val h = 30
        val rgba = ByteArray(w * h * 4)
        val alpha = ByteArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x
            val performer = x in 14 until 26 && y in 5 until 30
            val rgb = when {
                performer && y < 9 -> intArrayOf(20, 200, 20)
                performer -> intArrayOf(120, 110, 100)
                x < w / 2 -> intArrayOf(40, 220, 50)
                else -> intArrayOf(15, 90, 20)
            }
            rgb.forEachIndexed { c, v -> rgba[i * 4 + c] = v.toByte() }
            rgba[i * 4 + 3] = -1
            alpha[i] = if (performer) -1 else 0
        }
        return KeyCheckGrid(w, h, rgba, alpha, null)
    }

    @Test
    fun syntheticFrameFindsWardrobeAndUnevenScreen() {
        val issues = KeyCheckMath.analyze(frame(), null, LiveKeyColor.GREEN, extendScreenAvailable = false)
        // Both are critical, so kind order decides: wardrobe before uneven screen.
        assertEquals(listOf(KeyCheckIssueKind.SCREEN_WARDROBE, KeyCheckIssueKind.UNEVEN_SCREEN), issues.map { it.kind })
        assertTrue(issues.all { it.severity == KeyCheckSeverity.CRITICAL })
        assertEquals("16% of the subject is the same colour as the screen.", issues[0].measurement)
        assertEquals("1.3 stop variation across the screen, darker on the right.", issues[1].measurement)
        // The light-match subject sample drops the opaque screen-green pixels as leftover spill.
        assertEquals(12 * 21, AnalysisMath.subjectPixels(frame(), LiveKeyColor.GREEN, chroma = true).size)
    }

    @Test
    fun trackerShowsAfterTwoReportsAndDropsOnTheThirdMiss() {
        val tracker = KeyCheckTracker()
        val spill = KeyCheckIssue(KeyCheckIssueKind.SPILL_ON_TALENT, KeyCheckSeverity.WARNING, "Spill", "m", "f")
        val dark = KeyCheckIssue(KeyCheckIssueKind.SCREEN_TOO_DARK, KeyCheckSeverity.CRITICAL, "Dark", "m", "f")
        // A one-frame blip never shows.
        assertEquals(emptyList<KeyCheckIssue>(), tracker.update(listOf(dark)))
        assertEquals(emptyList<KeyCheckIssue>(), tracker.update(listOf(spill)))
        assertEquals(listOf(spill), tracker.update(listOf(spill)))
        // Shown issues ride out two missed updates.
        assertEquals(listOf(spill), tracker.update(emptyList()))
        assertEquals(listOf(spill), tracker.update(listOf(dark)))
        assertEquals(listOf(dark), tracker.update(listOf(dark)))
        tracker.reset()
        assertEquals(emptyList<KeyCheckIssue>(), tracker.update(listOf(dark)))
    }
}
