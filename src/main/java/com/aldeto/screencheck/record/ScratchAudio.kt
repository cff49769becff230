package com.aldeto.screencheck.record

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import com.aldeto.screencheck.core.SC
import com.aldeto.screencheck.core.ScratchAudioFormat
import com.aldeto.screencheck.core.TakeAudioAligner
import com.aldeto.screencheck.core.TakeSummary
import java.nio.ByteOrder

/**
 * The take's scratch sound: the microphone, mono 16-bit at [ScratchAudioFormat.SAMPLE_RATE],
 * encoded as AAC into the composite's file. Buffers are laid on the video's timeline by
 * [TakeAudioAligner], so gaps become silence and sound from before the first frame is cut.
 */
class ScratchAudio(private val track: VideoTrack) {
    private val rate = ScratchAudioFormat.SAMPLE_RATE.toInt()
    private var record: AudioRecord? = null
    private var encoder: MediaCodec? = null
    private var reader: Thread? = null
    @Volatile private var running = false
    private var aligner: TakeAudioAligner? = null
    private var audioIndex = -1
    private var droppedFrames = 0L

    /**
     * Starts the microphone; [wallSeconds] (System.nanoTime seconds) is where the first video frame
     * sits. If the microphone or encoder can't start, the take goes on without sound.
     */
    // The record button asks for the microphone before the take starts; without it this fails here.
    @SuppressLint("MissingPermission")
    fun start(wallSeconds: Double) {
        runCatching {
            // At least a tenth of a second of 16-bit samples per read.
            val bufferBytes = AudioRecord.getMinBufferSize(
                rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            ).coerceAtLeast(rate / 10 * 2)
            val mic = AudioRecord(
                MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferBytes * 2,
            )
            record = mic
            val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            encoder = codec
            codec.configure(
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, 1).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
                },
                null, null, MediaCodec.CONFIGURE_FLAG_ENCODE,
            )
            codec.start()
            mic.startRecording()
            aligner = TakeAudioAligner(wallSeconds, ScratchAudioFormat.SAMPLE_RATE)
            running = true
            reader = Thread({ readLoop(mic, ShortArray(bufferBytes / 2)) }, "ScratchAudio").also { it.start() }
        }.onFailure {
            release()
            track.addAudio(null)
        }
    }

    /**
     * Stops at [endSeconds] on the take's timeline, padding with silence up to it, and finishes the
     * AAC stream. Returns what was recorded (its dropped seconds are the silence put in where the
     * microphone gave nothing), or null when the microphone never started.
     */
    fun stop(endSeconds: Double): TakeSummary.Audio? {
        val codec = encoder ?: return null
        running = false
        reader?.join()
        val end = SC.roundHalfAway(endSeconds * rate).toLong()
        aligner?.padding(end)?.let { (start, frames) -> feed(codec, start, ShortArray(frames), 0, frames) }
        val written = aligner?.nextSample ?: 0L
        // The end of stream goes in with the last input buffer's time, after every sample.
        codec.dequeueInputBuffer(100_000).takeIf { it >= 0 }?.let { index ->
            codec.queueInputBuffer(index, 0, 0, written * 1_000_000L / rate, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }
        drain(codec, endOfStream = true, ::addTrack) { buffer, info -> track.write(audioIndex, buffer, info) }
        release()
        return TakeSummary.Audio(
            codec = "AAC",
            sampleRate = rate,
            channels = 1,
            seconds = written / ScratchAudioFormat.SAMPLE_RATE,
            droppedSeconds = droppedFrames / ScratchAudioFormat.SAMPLE_RATE,
        )
    }

    private fun readLoop(mic: AudioRecord, samples: ShortArray) {
        val codec = encoder ?: return
        val aligner = aligner ?: return
        while (running) {
            val count = mic.read(samples, 0, samples.size)
            if (count <= 0) continue
            // The read returns once the buffer is full, so its first sample was heard that long ago.
            val hostTime = System.nanoTime() / 1e9 - count / ScratchAudioFormat.SAMPLE_RATE
            val placement = aligner.place(hostTime, count) ?: continue
            // Silence stands in for sound the microphone didn't deliver.
            droppedFrames += placement.silenceFrames
            if (placement.silenceFrames > 0) {
                feed(codec, placement.startSample, ShortArray(placement.silenceFrames), 0, placement.silenceFrames)
            }
            feed(codec, placement.bufferStartSample, samples, placement.skipFrames, placement.frameCount)
        }
    }

    /** Queues [count] samples from [offset] as PCM starting at sample [at], then writes what is encoded. */
    private fun feed(codec: MediaCodec, at: Long, samples: ShortArray, offset: Int, count: Int) {
        var done = 0
        while (done < count) {
            val index = codec.dequeueInputBuffer(10_000)
            if (index < 0) {
                drain(codec, endOfStream = false, ::addTrack) { buffer, info -> track.write(audioIndex, buffer, info) }
                continue
            }
            val input = codec.getInputBuffer(index) ?: return
            // PCM goes in the device's own byte order.
            input.clear()
            input.order(ByteOrder.nativeOrder())
            val n = minOf(count - done, input.remaining() / 2)
            for (i in 0 until n) input.putShort(samples[offset + done + i])
            codec.queueInputBuffer(index, 0, n * 2, (at + done) * 1_000_000L / rate, 0)
            done += n
            drain(codec, endOfStream = false, ::addTrack) { buffer, info -> track.write(audioIndex, buffer, info) }
        }
    }

    private fun addTrack(format: MediaFormat) {
        audioIndex = track.addAudio(format)
    }

    private fun release() {
        running = false
        record?.let { runCatching { it.stop() }; it.release() }
        record = null
        encoder?.let { runCatching { it.stop() }; it.release() }
        encoder = null
    }
}
