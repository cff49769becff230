package com.aldeto.screencheck.core

import java.io.ByteArrayOutputStream

/**
 * Big-endian. Only the low 16, 32 or 64 bits are written, and higher bits are dropped.
 */
fun ByteArrayOutputStream.writeU16(v: Int) { write((v ushr 8) and 0xFF); write(v and 0xFF) }
fun ByteArrayOutputStream.writeU32(v: Long) { for (s in intArrayOf(24, 16, 8, 0)) write(((v ushr s) and 0xFF).toInt()) }
fun ByteArrayOutputStream.writeU64(v: Long) { for (s in 56 downTo 0 step 8) write(((v ushr s) and 0xFF).toInt()) }
