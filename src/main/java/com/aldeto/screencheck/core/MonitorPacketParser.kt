/*
 * Turns bytes that arrive in arbitrary chunks into whole packets. Each append adds the chunk after
 * any leftover bytes and validates each ten-byte header. It returns every packet whose payload is
 * fully present and keeps a trailing partial packet for the next call. A bad header throws as soon
 * as its ten bytes are buffered, before the payload arrives.
 */
package com.aldeto.screencheck.core

import kotlin.math.max

class MonitorPacketParser {
    private var buffer: ByteArray = ByteArray(64 * 1024)
    private var start = 0
    private var end = 0

    val bufferedByteCount: Int
        get() = end - start

    fun append(
        data: ByteArray,
        offset: Int = 0,
        length: Int = data.size,
    ): List<MonitorPacket> {
        ensureCapacity(length)
        data.copyInto(
            destination = buffer,
            destinationOffset = end,
            startIndex = offset,
            endIndex = offset + length,
        )
        end += length

        val packets = ArrayList<MonitorPacket>()
        // Example: a header announcing 20 payload bytes arrives with 15 of them, so packetLength
        // 30 exceeds the 25 buffered and the loop stops. A later append of 5 bytes completes the
        // packet.
        while (end - start >= MonitorPacketFraming.HEADER_LENGTH) {
            if (!buffer[start].equals(MonitorPacketFraming.MAGIC[0]) ||
                !buffer[start + 1].equals(MonitorPacketFraming.MAGIC[1]) ||
                !buffer[start + 2].equals(MonitorPacketFraming.MAGIC[2]) ||
                !buffer[start + 3].equals(MonitorPacketFraming.MAGIC[3])
            ) {
                throw MonitorPacketError.BadMagic
            }

            val version = buffer[start + 4].toInt() and 0xff
            if (version != DirectorsMonitorService.PROTOCOL_VERSION) {
                throw MonitorPacketError.UnsupportedVersion(version)
            }

            val kindRaw = buffer[start + 5].toInt() and 0xff
            val kind = MonitorPacketKind.from(kindRaw)
                ?: throw MonitorPacketError.UnknownKind(kindRaw)
            val payloadLength = PayloadReader(buffer, start + 6, 4).readU32()
            // Checking the cap before building packetLength keeps the toInt conversion within Int
            // range.
            if (payloadLength > MonitorPacketFraming.MAXIMUM_PAYLOAD_LENGTH.toLong()) {
                throw MonitorPacketError.PayloadTooLarge(payloadLength)
            }

            val packetLength = MonitorPacketFraming.HEADER_LENGTH + payloadLength.toInt()
            if (end - start < packetLength) {
                break
            }

            val payloadStart = start + MonitorPacketFraming.HEADER_LENGTH
            packets += MonitorPacket(
                kind = kind,
                payload = buffer.copyOfRange(payloadStart, payloadStart + payloadLength.toInt()),
            )
            start += packetLength
        }

        // Rewinding both indices once everything is consumed lets the next append start at index
        // zero without compacting.
        if (start == end) {
            start = 0
            end = 0
        }

        return packets
    }

    private fun ensureCapacity(extra: Int) {
        if (end + extra <= buffer.size) {
            return
        }

        val used = end - start
        // Example with a 65536-byte buffer: start 60000, end 65000 and 2000 extra bytes overrun
        // the end. The 7000 live-plus-new bytes still fit after sliding to index zero, so the
        // array is reused. Otherwise it doubles, or grows to the exact need if that is larger.
        val next = if (used + extra <= buffer.size) {
            buffer
        } else {
            ByteArray(max(buffer.size * 2, used + extra))
        }

        buffer.copyInto(
            destination = next,
            destinationOffset = 0,
            startIndex = start,
            endIndex = end,
        )
        buffer = next
        start = 0
        end = used
    }
}
