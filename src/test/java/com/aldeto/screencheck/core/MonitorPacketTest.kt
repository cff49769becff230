/*
 * Checks the monitor link's wire format from end to end. Packets of each kind are framed, joined
 * into one byte stream and read back through MonitorPacketParser in small chunks. Each error from
 * the parser and the payload readers is then provoked on purpose. Two further cases fix the HEVC
 * decoder input and how MonitorFrameGate behaves when it is reset while encodes are still
 * outstanding.
 */
package com.aldeto.screencheck.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MonitorPacketTest {
    @Test
    fun everyKindSurvivesFramingAndAStreamSplitAnywhere() {
        val hello = MonitorHello(MonitorHello.Role.CAMERA, "A camera")
        val status = MonitorStatus(cameraName = "A camera", scene = "4", take = 2, isRecording = true, readiness = 80)
        val frame = MonitorVideoFrame(
            7, MonitorCodec.HEVC, isKeyframe = true, width = 640, height = 360, captureTime = 12.5,
            parameterSets = listOf(byteArrayOf(0x40, 1), byteArrayOf(0x42, 1, 2)), data = byteArrayOf(0x26, 1, 9, 9),
        )
        val packets = listOf(
            MonitorPacket.json(MonitorPacketKind.HELLO, hello),
            MonitorPacket.json(MonitorPacketKind.STATUS, status),
            MonitorPacket.video(frame),
            MonitorPacket.acknowledge(7),
            MonitorPacket(MonitorPacketKind.KEYFRAME_REQUEST),
        )
        // Joining every encoded packet gives one continuous stream, as a reader would see it
        // arriving.
        val stream = packets.map { MonitorPacketFraming.encode(it) }.reduce(ByteArray::plus)
        val parser = MonitorPacketParser()
        // Three-byte reads split headers and payloads and merge packet ends with the next start.
        val received = (stream.indices step 3).flatMap { parser.append(stream, it, minOf(3, stream.size - it)) }

        // Equality with the sent list shows that no packet was lost, duplicated or reordered
        // across the chunk boundaries. The zero buffered count shows that no bytes were left
        // waiting.
        assertEquals(packets, received)
        assertEquals(0, parser.bufferedByteCount)
        assertEquals(hello, received[0].decodeJson<MonitorHello>())
        assertEquals(status, received[1].decodeJson<MonitorStatus>())
        assertEquals(frame, MonitorVideoFrame.parse(received[2].payload))
        assertEquals(7L, received[3].acknowledgedFrame())
    }

    /**
     * Builds a raw ten-byte header: four magic bytes, a version byte, a kind byte, then the length
     * big-endian over four bytes, because the shift runs from 24 down to 0. For example, 8_388_609
     * is written as 0x00, 0x80, 0x00, 0x01.
     */
    private fun header(magic: String = "SCMN", version: Int = 1, kind: Int = 2, length: Long = 0): ByteArray =
        magic.encodeToByteArray() + byteArrayOf(version.toByte(), kind.toByte()) +
            ByteArray(4) { ((length ushr (24 - 8 * it)) and 0xFF).toByte() }

    @Test
    fun eachParserErrorIsReported() {
        // Each of these calls throws on the header alone, with no payload bytes appended.
        assertThrows(MonitorPacketError.BadMagic::class.java) { MonitorPacketParser().append(header(magic = "SCMX")) }
        assertEquals(MonitorPacketError.UnsupportedVersion(2),
            assertThrows(MonitorPacketError.UnsupportedVersion::class.java) { MonitorPacketParser().append(header(version = 2)) })
        assertEquals(MonitorPacketError.UnknownKind(9),
            assertThrows(MonitorPacketError.UnknownKind::class.java) { MonitorPacketParser().append(header(kind = 9)) })
        assertEquals(MonitorPacketError.PayloadTooLarge(8_388_609),
            assertThrows(MonitorPacketError.PayloadTooLarge::class.java) { MonitorPacketParser().append(header(length = 8_388_609)) })
        // Payloads that don't read as their kind fail as MalformedPayload.
        val malformed = MonitorPacketError.MalformedPayload::class.java
        assertThrows(malformed) { MonitorPacket(MonitorPacketKind.STATUS, "{not json".encodeToByteArray()).decodeJson<MonitorStatus>() }
        assertThrows(malformed) { MonitorPacket(MonitorPacketKind.ACKNOWLEDGE, byteArrayOf(1, 2)).acknowledgedFrame() }
        // The valid video payload is cut to its first 12 bytes, so the frame parser runs out of
        // input partway through.
        assertThrows(malformed) { MonitorVideoFrame.parse(MonitorPacket.video(
            MonitorVideoFrame(1, MonitorCodec.JPEG, false, 8, 8, 0.0, data = byteArrayOf(1))).payload.copyOf(12)) }
    }

    @Test
    fun hevcFramesReachTheDecoderAsAnnexB() {
        val sets = listOf(byteArrayOf(0x40, 1), byteArrayOf(0x42, 1))
        val frame = MonitorVideoFrame(3, MonitorCodec.HEVC, true, 64, 64, 0.0, sets, byteArrayOf(0, 0, 0, 2, 0x26, 1))
        assertArrayEquals(byteArrayOf(0, 0, 0, 1, 0x40, 1, 0, 0, 0, 1, 0x42, 1), HevcBitstream.codecConfig(sets))
        // The frame data opens with the four-byte length 2 and then its two bytes. In the decoder
        // input that length becomes the 0,0,0,1 start code, and for this keyframe the codec config
        // comes first.
        assertArrayEquals(HevcBitstream.codecConfig(sets) + byteArrayOf(0, 0, 0, 1, 0x26, 1), HevcBitstream.decoderInput(frame))
    }

    @Test
    fun aGateResetWhileTheEncoderIsFullStillTimesOutLostEncodes() {
        val gate = MonitorFrameGate(10.0)
        assertEquals(true to true, gate.shouldCapture(0.0) to gate.shouldCapture(0.1))
        // Both encodes are lost: no encoderFinished comes back.
        gate.reset()
        // The reset does not clear the two outstanding encodes, so capture stays refused until
        // LOST_ENCODE_TIMEOUT has passed.
        assertEquals(false, gate.shouldCapture(0.2))
        assertEquals(true, gate.shouldCapture(0.2 + MonitorFrameGate.LOST_ENCODE_TIMEOUT + 0.1))
    }
}
