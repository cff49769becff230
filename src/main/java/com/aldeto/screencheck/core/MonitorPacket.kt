package com.aldeto.screencheck.core

import java.io.ByteArrayOutputStream
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** One decoded packet: a control message (JSON payload) or a video frame (binary payload). */
class MonitorPacket(val kind: MonitorPacketKind, val payload: ByteArray = ByteArray(0)) {
    /** The frame number on an acknowledgement packet — binary, not JSON. */
    @Throws(MonitorPacketError.MalformedPayload::class)
    fun acknowledgedFrame(): Long = PayloadReader(payload).readU32()

    @Throws(MonitorPacketError.MalformedPayload::class)
    inline fun <reified T> decodeJson(): T {
        return try {
            SCJson.decodeFromString<T>(payload.decodeToString())
        } catch (e: Exception) {
            // Every parse or type failure surfaces as MalformedPayload, so callers handle a single
            // error.
            throw MonitorPacketError.MalformedPayload
        }
    }

    // Kind + payload are the identity.
    override fun equals(other: Any?): Boolean =
        other is MonitorPacket && other.kind == kind && other.payload.contentEquals(payload)

    /**
     * Content-based, like equals, so packets with equal kind and payload bytes hash alike.
     */
    override fun hashCode(): Int = 31 * kind.hashCode() + payload.contentHashCode()

    companion object {
        /** A control message with a JSON payload. */
        inline fun <reified T> json(kind: MonitorPacketKind, value: T): MonitorPacket =
            MonitorPacket(kind, SCJson.encodeToString(value).encodeToByteArray())

        /** A video frame; its payload is binary. */
        fun video(frame: MonitorVideoFrame): MonitorPacket =
            MonitorPacket(MonitorPacketKind.VIDEO, frame.payload())

        /** The receiver acknowledging a frame — binary payload, not JSON. */
        fun acknowledge(frameNumber: Long): MonitorPacket =
            MonitorPacket(MonitorPacketKind.ACKNOWLEDGE, ByteArrayOutputStream().apply {
                // Written as a u32 so acknowledgedFrame can read it back with readU32.
                writeU32(this, frameNumber)
            }.toByteArray())
    }
}
