package com.aldeto.screencheck.core

import java.io.ByteArrayOutputStream

/**
 * Big-endian. Only the low 16, 32 or 64 bits are written, and higher bits are dropped.
 */
fun ByteArrayOutputStream.writeU16(v: Int) { write((v ushr 8) and 0xFF); write(v and 0xFF) }
fun ByteArrayOutputStream.writeU32(v: Long) { for (s in intArrayOf(24, 16, 8, 0)) write(((v ushr s) and 0xFF).toInt()) }
fun ByteArrayOutputStream.writeU64(v: Long) { for (s in 56 downTo 0 step 8) write(((v ushr s) and 0xFF).toInt()) }

/** [ByteArrayOutputStream.writeU16] in call form; JVM-named apart from the extension, which has its signature. */
@JvmName("writeU16To")
fun writeU16(out: ByteArrayOutputStream, value: Int) = out.writeU16(value)

/** [ByteArrayOutputStream.writeU32] in call form; JVM-named apart from the extension, which has its signature. */
@JvmName("writeU32To")
fun writeU32(out: ByteArrayOutputStream, value: Long) = out.writeU32(value)

/** [ByteArrayOutputStream.writeU64] in call form; JVM-named apart from the extension, which has its signature. */
@JvmName("writeU64To")
fun writeU64(out: ByteArrayOutputStream, value: Long) = out.writeU64(value)
