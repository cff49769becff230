/*
 * Packs a video frame's metadata, optional parameter sets and data into one byte payload, and
 * parses it back. payload writes a fixed 19-byte header: a 32-bit number, a codec byte, a keyframe
 * byte, 16-bit width and height, the 64-bit capture-time bits and a set count. Each parameter set
 * follows as a 16-bit length plus its bytes, then all remaining bytes are data; parse reads the
 * same fields in the same order.
 */
package com.aldeto.screencheck.core

import java.io.ByteArrayOutputStream

class MonitorVideoFrame(
    val number: Long,
    val codec: MonitorCodec,
    val isKeyframe: Boolean,
    val width: Int,
    val height: Int,
    val captureTime: Double,
    val parameterSets: List<ByteArray> = emptyList(),
    val data: ByteArray,
) {
    fun payload(): ByteArray {
        val output = ByteArrayOutputStream(24 + data.size + parameterSets.sumOf { it.size + 2 })
        // Only the low 32 bits of number are kept, so 4_294_967_297 parses back as 1.
        writeU32(output, number and 0xffff_ffffL)
        output.write(codec.raw)
        output.write(if (isKeyframe) 1 else 0)
        writeU16(output, width.coerceIn(0, 65_535))
        writeU16(output, height.coerceIn(0, 65_535))
        writeU64(output, java.lang.Double.doubleToRawLongBits(captureTime))
        // The count is one byte, so sets past the 255th are dropped, and each set is cut to 65,535
        // bytes to fit its 16-bit length.
        val sets = parameterSets.take(255)
        output.write(sets.size)
        sets.forEach { set ->
            val bounded = set.copyOf(minOf(set.size, 65_535))
            writeU16(output, bounded.size)
            output.write(bounded)
        }
        output.write(data)
        return output.toByteArray()
    }

    override fun equals(other: Any?): Boolean =
        other is MonitorVideoFrame &&
            number == other.number &&
            codec == other.codec &&
            isKeyframe == other.isKeyframe &&
            width == other.width &&
            height == other.height &&
            captureTime == other.captureTime &&
            parameterSets.size == other.parameterSets.size &&
            parameterSets.indices.all { parameterSets[it].contentEquals(other.parameterSets[it]) } &&
            data.contentEquals(other.data)

    /**
     * Uses only number, width and data; frames that are equal still hash alike, since equals
     * compares these fields too.
     */
    override fun hashCode(): Int {
        var result = number.hashCode()
        result = 31 * result + width
        return 31 * result + data.contentHashCode()
    }

    companion object {
        @Throws(MonitorPacketError.MalformedPayload::class)
        fun parse(payload: ByteArray): MonitorVideoFrame {
            val reader = PayloadReader(payload)
            val number = reader.readU32()
            val codec = MonitorCodec.from(reader.readU8()) ?: throw MonitorPacketError.MalformedPayload
            val keyframe = reader.readU8() and 1 == 1
            val width = reader.readU16()
            val height = reader.readU16()
            val captureTime = java.lang.Double.longBitsToDouble(reader.readU64())
            // Each set reads its own 16-bit length first, then that many bytes.
            val parameterSets = List(reader.readU8()) { reader.readBytes(reader.readU16()) }
            val data = reader.readRemaining()
            // A frame must carry data and positive dimensions; anything else fails the same way as
            // an unknown codec.
            if (data.isEmpty() || width <= 0 || height <= 0) throw MonitorPacketError.MalformedPayload
            return MonitorVideoFrame(number, codec, keyframe, width, height, captureTime, parameterSets, data)
        }
    }
}
