package com.aldeto.screencheck.core

import java.io.ByteArrayOutputStream

/**
 * Turns the monitor's HEVC video frames into what Android's decoder takes: Annex-B NAL units, each
 * behind a 00 00 00 01 start code. A frame's parameter sets (VPS, SPS, PPS) may come bare or
 * already start-coded; its data either in Annex-B form or as NAL units behind four-byte big-endian
 * lengths (the form length-prefixed encoders write).
 */
object HevcBitstream {
    private val START_CODE = byteArrayOf(0, 0, 0, 1)

    /** The decoder's `csd-0`: every parameter set behind a start code. */
    fun codecConfig(parameterSets: List<ByteArray>): ByteArray =
        ByteArrayOutputStream().apply { parameterSets.forEach { write(annexB(it)) } }.toByteArray()

    /**
     * One access unit for the decoder. A keyframe carries its parameter sets in front, so a decoder
     * already running picks up a changed configuration.
     */
    fun decoderInput(frame: MonitorVideoFrame): ByteArray {
        val out = ByteArrayOutputStream(frame.data.size + 64)
        if (frame.isKeyframe) out.write(codecConfig(frame.parameterSets))
        if (hasStartCode(frame.data)) {
            out.write(frame.data)
        } else {
            val reader = PayloadReader(frame.data)
            // A length running past the end ends the unit there: a cut-off tail is dropped, not sent.
            while (reader.remainingCount >= 4) {
                val length = reader.readU32()
                if (length > reader.remainingCount) break
                out.write(START_CODE)
                out.write(reader.readBytes(length.toInt()))
            }
        }
        return out.toByteArray()
    }

    private fun annexB(unit: ByteArray): ByteArray = if (hasStartCode(unit)) unit else START_CODE + unit

    private fun hasStartCode(bytes: ByteArray): Boolean =
        bytes.size >= 4 && bytes[0] == 0.toByte() && bytes[1] == 0.toByte() &&
            (bytes[2] == 1.toByte() || (bytes[2] == 0.toByte() && bytes[3] == 1.toByte()))
}
