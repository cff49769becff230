package com.aldeto.screencheck.monitor

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.view.Surface
import java.nio.ByteBuffer

/**
 * The viewer's hardware H.265 decoder: the parameter sets go in as `csd-0`, and decoded frames render
 * straight into the given surface.
 */
class StreamDecoder(val width: Int, val height: Int, csd: ByteArray, surface: Surface) {
    private val codec: MediaCodec = MediaCodec.createDecoderByType("video/hevc")

    init {
        val format = MediaFormat.createVideoFormat("video/hevc", width, height)
        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd))
        if (Build.VERSION.SDK_INT >= 30) format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
        codec.configure(format, surface, null, 0)
        codec.start()
    }

    /** Queues one access unit, then renders whatever output is ready. */
    fun decode(accessUnit: ByteArray, ptsUs: Long) {
        // Waits up to 20 ms for an input buffer; if none frees up, this access unit is dropped.
        val input = codec.dequeueInputBuffer(20_000)
        if (input >= 0) {
            codec.getInputBuffer(input)?.run { clear(); put(accessUnit) }
            codec.queueInputBuffer(input, 0, accessUnit.size, ptsUs, 0)
        }
        // Release every ready output buffer with render = true; a format change just keeps the loop going.
        val info = MediaCodec.BufferInfo()
        // Only the first output poll waits, for 10 ms; later polls use 0 so the loop stops once
        // nothing is ready.
        var drained = codec.dequeueOutputBuffer(info, 10_000)
        while (drained >= 0 || drained == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (drained >= 0) codec.releaseOutputBuffer(drained, true)
            drained = codec.dequeueOutputBuffer(info, 0)
        }
    }

    fun release() {
        // stop can throw when the codec is in an error state, and release must still run.
        runCatching { codec.stop() }
        codec.release()
    }
}
