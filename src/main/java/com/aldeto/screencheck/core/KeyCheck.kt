package com.aldeto.screencheck.core

fun ByteArray.u8(i: Int): Int {
    // Masking drops sign extension, so byte -1 (0xFF) yields 255, not -1.
    return this[i].toInt() and 0xff
}
