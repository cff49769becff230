/*
 * Immutable width and height pair in doubles, with a shared ZERO.
 */
package com.aldeto.screencheck.core

/** Two-dimensional size. */
data class SizeD(val width: Double, val height: Double) {
    companion object {
        val ZERO = SizeD(0.0, 0.0)
    }
}
