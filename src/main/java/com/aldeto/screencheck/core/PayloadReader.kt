/*
 * Reads big-endian unsigned integers and byte runs in sequence from a window of a byte array. A
 * cursor advances with each read, and any read that would pass the window's end throws
 * MalformedPayload.
 */
package com.aldeto.screencheck.core

class PayloadReader(private val data: ByteArray, private var offset: Int = 0, length: Int = data.size - offset) {
    val remainingCount: Int get() = endIndex - offset
    /**
     * Fixed at construction from the starting offset, so the window end stays put as the cursor
     * moves; offset 4 with length 10 gives end 14.
     */
    private val endIndex = offset + length

    private fun need(n: Int) { if (remainingCount < n) throw MonitorPacketError.MalformedPayload }
    fun readU8(): Int { need(1); return data[offset++].toInt() and 0xff }
    /**
     * Combines bytes most significant first: 0x12 then 0x34 yield 0x1234.
     */
    fun readU16(): Int { need(2); return (readU8() shl 8) or readU8() }
    fun readU32(): Long { need(4); var v = 0L; repeat(4) { v = (v shl 8) or readU8().toLong() }; return v }
    fun readU64(): Long { need(8); var v = 0L; repeat(8) { v = (v shl 8) or readU8().toLong() }; return v }
    fun readBytes(count: Int): ByteArray {
        if (count < 0) throw MonitorPacketError.MalformedPayload
        need(count); return data.copyOfRange(offset, offset + count).also { offset += count }
    }
    fun readRemaining(): ByteArray = data.copyOfRange(offset, endIndex).also { offset = endIndex }
}
