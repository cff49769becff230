/*
 * Builds the wire form of a packet: a ten-byte header, then the payload. The header holds the four
 * magic bytes, one version byte, one kind byte and a four-byte payload length. MonitorPacketParser
 * checks the same layout.
 */
package com.aldeto.screencheck.core

import java.io.ByteArrayOutputStream

object MonitorPacketFraming {
    const val HEADER_LENGTH: Int = 10
    val MAGIC: ByteArray = "SCMN".encodeToByteArray()

    /** Largest payload length a packet header may announce; longer ones are rejected. */
    const val MAXIMUM_PAYLOAD_LENGTH: Int = 8_388_608

    fun encode(
        packet: MonitorPacket,
        version: Int = DirectorsMonitorService.PROTOCOL_VERSION,
    ): ByteArray {
        val output = ByteArrayOutputStream(HEADER_LENGTH + packet.payload.size)
        output.write(MAGIC)
        // OutputStream.write(Int) keeps only the low eight bits, so a version above 255 would
        // wrap.
        output.write(version)
        output.write(packet.kind.raw)
        output.writeU32(packet.payload.size.toLong())
        output.write(packet.payload)
        return output.toByteArray()
    }
}
