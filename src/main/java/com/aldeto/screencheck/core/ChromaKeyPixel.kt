/*
 * One keyed pixel whose color channels ChromaKeyMath has already multiplied by alpha.
 */
package com.aldeto.screencheck.core

public data class ChromaKeyPixel(
    val red: Double,
    val green: Double,
    val blue: Double,
    val alpha: Double,
)
