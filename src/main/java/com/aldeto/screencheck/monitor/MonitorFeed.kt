package com.aldeto.screencheck.monitor

import android.graphics.Bitmap
import com.aldeto.screencheck.core.MonitorCodec
import com.aldeto.screencheck.core.MonitorFrameGate
import com.aldeto.screencheck.core.MonitorStreamSizing
import com.aldeto.screencheck.core.MonitorVideoFrame
import com.aldeto.screencheck.engine.FrameOutput
import com.aldeto.screencheck.engine.OutputFrame
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * FrameOutput that streams the composited output to monitor viewers: HEVC through [StreamEncoder], or JPEG
 * frames when no encoder can be made at the stream size. Off by default: `wantsFrame` is false while
 * disabled or while nobody is watching.
 */
class MonitorFeed(private val broadcaster: MonitorBroadcaster) : FrameOutput {
    @Volatile
    var enabled = false

    private val gate = MonitorFrameGate(15.0)
    /** The capture rate the gate throttles frames to. */
    var framesPerSecond: Double
        get() = gate.framesPerSecond
        set(value) { synchronized(gate) { gate.framesPerSecond = value } }

    private var encoder: StreamEncoder? = null
    /**
     * Both paths share one counter, so sequence numbers keep rising from 1 across codec switches.
     */
    private val numbers = AtomicLong(0)
    // JPEG compression runs on a single worker so the submitting thread isn't blocked and frames stay in order.
    private val jpegWorker = Executors.newSingleThreadExecutor()

    override fun wantsFrame(timestamp: Double): Boolean {
        if (!enabled || !broadcaster.hasViewers) return false
        // The gate is also updated from the encoder callback and the JPEG worker, so every access
        // locks on it.
        return synchronized(gate) { gate.shouldCapture(timestamp) }
    }

    override fun submit(frame: OutputFrame) {
        val size = MonitorStreamSizing.size(frame.composite.width.toDouble(), frame.composite.height.toDouble())
        val w = size.width.toInt()
        val h = size.height.toInt()
        // H.265 when an encoder can be made at this size; JPEG otherwise.
        var enc = encoder
        // The encoder is rebuilt only when the stream size changes. A failed creation leaves
        // encoder null, so each later frame retries before falling back to JPEG.
        if (enc == null || enc.width != w || enc.height != h) {
            enc?.release()
            // The rate is read once here, so a later framesPerSecond change reaches the encoder
            // only when it is next rebuilt.
            enc = runCatching { StreamEncoder(w, h, gate.framesPerSecond) }.getOrNull()
            encoder = enc
        }

        if (enc != null) {
            broadcaster.setCodec(MonitorCodec.HEVC)
            // This uses the monotonic clock in seconds and only decides keyframe forcing; the
            // frame keeps its own timestamp.
            val now = System.nanoTime() / 1e9
            if (broadcaster.shouldForceKeyframe(now)) enc.requestKeyframe()
            enc.encode(
                frame.pipeline,
                frame.composite.texture,
                frame.composite.width,
                frame.composite.height,
                frame.timestamp,
            ) { out, pts ->
                broadcaster.broadcast(
                    MonitorVideoFrame(
                        numbers.incrementAndGet(),
                        MonitorCodec.HEVC,
                        out.isKeyframe,
                        w, h,
                        pts,
                        out.parameterSets,
                        out.data,
                    )
                )
                synchronized(gate) { gate.encoderFinished() }
            }
        } else {
            broadcaster.setCodec(MonitorCodec.JPEG)
            // Read back at stream size; compression happens on the worker.
            val rgba = frame.pipeline.readback(frame.composite.texture, w, h)
            // These are captured here so the worker uses only the pixel array, sizes and
            // timestamp, never the frame itself.
            val timestamp = frame.timestamp
            jpegWorker.execute {
                val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba))
                val out = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
                // Recycling frees the pixel memory now rather than on garbage collection.
                bitmap.recycle()
                broadcaster.broadcast(
                    MonitorVideoFrame(
                        numbers.incrementAndGet(),
                        MonitorCodec.JPEG,
                        true,
                        w, h,
                        timestamp,
                        emptyList(),
                        out.toByteArray(),
                    )
                )
                synchronized(gate) { gate.encoderFinished() }
            }
        }
    }

    fun release() {
        encoder?.release()
        encoder = null
        jpegWorker.shutdown()
    }
}
