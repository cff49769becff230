package com.aldeto.screencheck.core

fun ByteArray.u8(i: Int): Int {
    // Masking drops sign extension, so byte -1 (0xFF) yields 255, not -1.
    return this[i].toInt() and 0xff
}

/** [ByteArray.u8] in call form: the unsigned byte of [bytes] at [index]. */
@JvmName("u8At") // The extension already takes the JVM name u8 with this signature.
fun u8(bytes: ByteArray, index: Int): Int = bytes.u8(index)

/**
 * The small analysis frame the key checks read: [rgba] holds four bytes per pixel, [alpha] (the
 * matte) and [person] (the segmentation estimate, when there is one) one byte per pixel.
 */
class KeyCheckGrid(
    val width: Int,
    val height: Int,
    val rgba: ByteArray,
    val alpha: ByteArray,
    val person: ByteArray?,
) {
    /** True when the size is positive and every buffer holds a whole frame. */
    val isValid: Boolean
        get() = width > 0 && height > 0 && rgba.size >= width * height * 4 && alpha.size >= width * height &&
            (person == null || person.size >= width * height)
}

/** A full-resolution crop (four bytes per pixel) for the checks that need fine detail, like grain. */
class KeyCheckDetail(val width: Int, val height: Int, val rgba: ByteArray)

/** One problem the checks found, worded for the crew: what it is, what was measured, what to do. */
data class KeyCheckIssue(
    val kind: KeyCheckIssueKind,
    val severity: KeyCheckSeverity,
    val title: String,
    val measurement: String,
    val fix: String,
)

/** What an issue is about. The order breaks ties between issues of equal severity. */
enum class KeyCheckIssueKind {
    SCREEN_WARDROBE,
    SPILL_ON_TALENT,
    SCREEN_RUNS_OUT,
    UNEVEN_SCREEN,
    SCREEN_CLIPPING,
    SCREEN_TOO_DARK,
    NOISY_SCREEN,
    SOFT_EDGES,
    LIGHT_COLOR_MISMATCH,
    EXPOSURE_MISMATCH,
    LIGHT_FLICKER,
    CLEAN_PLATE_MOVED,
}
