/*
 * Builds take folder names from scene, take number and time, and sizes encoder frames. Clearing
 * the low bit with "and -2" rounds odd sizes down.
 */
package com.aldeto.screencheck.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

/** Names take folders and sizes the encoder. */
object TakeFolderNaming {
    private val unsafe = Regex("[^\\p{L}\\p{M}\\p{N}\\-_]+")

    /** Rounds to even pixel dimensions, at least 64 each. */
    fun encodedSize(width: Double, height: Double): Pair<Int, Int> = (
        max(64, SC.roundHalfAway(width).toInt() and -2) to
            max(64, SC.roundHalfAway(height).toInt() and -2)
        )

    fun folderName(scene: String, take: Int, date: Date): String {
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(date)
        // For example, "A 12/b" becomes "A-12-b", and a scene with no usable characters becomes
        // "1".
        val clean = scene.split(unsafe).filter { it.isNotEmpty() }.joinToString("-").ifEmpty { "1" }
        // A take of 7 becomes "07", and negative takes become "00".
        return "SC${clean}_T${"%02d".format(Locale.US, take.coerceAtLeast(0))}_$stamp"
    }
}
