/*
 * Produces a repeatable pseudo-random sequence: next() adds a fixed step to the state, then mixes
 * it with xor-shift multiplies.
 */
package com.aldeto.screencheck.core

class SeededGenerator(seed: Long) {
    /**
     * A zero seed starts from the step constant.
     */
    private var state = if (seed == 0L) 0x9E3779B97F4A7C15uL.toLong() else seed

    fun next(): Long {
        state += 0x9E3779B97F4A7C15uL.toLong()
        var value = state
        value = (value xor (value ushr 30)) * 0xBF58476D1CE4E5B9uL.toLong()
        value = (value xor (value ushr 27)) * 0x94D049BB133111EBuL.toLong()
        return value xor (value ushr 31)
    }

    fun nextIndex(bound: Int): Int {
        // Unsigned remainder avoids negative indices.
        return java.lang.Long.remainderUnsigned(next(), bound.toLong()).toInt()
    }
}
