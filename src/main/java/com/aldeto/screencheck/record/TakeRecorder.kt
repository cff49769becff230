/*
 * Records one take into a folder named from its scene, take and start time under the takes
 * directory. start must run first: it creates the tracks and the clock and resets the per-take
 * counters. Until start has built a clock, submit ignores frames, and stop clears the clock again.
 * submit and stop lock on the same object, so stop never runs while a frame is partly written.
 * stop copies the take's state, clears the fields, and hands the copies to a worker thread that
 * finishes the encoders and writes the exports and the summary. The worker then posts a Result to
 * the main looper.
 */
package com.aldeto.screencheck.record

import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper

import com.aldeto.screencheck.core.CameraTrackDocument
import com.aldeto.screencheck.core.CameraTrackExport
import com.aldeto.screencheck.core.CameraTrackMetadata
import com.aldeto.screencheck.core.CameraTrackRecorder
import com.aldeto.screencheck.core.SCJsonSorted
import com.aldeto.screencheck.core.TakeFolderNaming
import com.aldeto.screencheck.core.TakeFrameClock
import com.aldeto.screencheck.core.TakeSummary
import com.aldeto.screencheck.engine.FrameOutput
import com.aldeto.screencheck.engine.OutputFrame

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * [FrameOutput] that lays one take on disk: the composite and optional matte video tracks,
 * the camera-track exports (chan, USD and JSON) and the take summary. The finished take is
 * assembled on a background thread and the result is posted back to the main thread.
 * Incoming frames are mapped onto fixed slots of a [TakeFrameClock]; skipped slots are
 * counted as dropped frames.
 */
class TakeRecorder(private val takesDirectory: File) : FrameOutput {
    /**
     * A null clock means no take is active, and submit returns before touching any track.
     */
    private var clock: TakeFrameClock? = null

    private var composite: VideoTrack? = null

    private var matte: VideoTrack? = null

    private var audio: ScratchAudio? = null

    private val track = CameraTrackRecorder()

    private var configuration: TakeConfiguration? = null

    private var folder: File? = null

    /** When the current or last take started. */
    var startedAt = Date()
        private set

    /**
     * Set by the first frame that maps to a slot; audio is started at that moment, once per take.
     */
    private var firstTimestamp: Double? = null

    /** Smallest observed (wall clock − frame timestamp); adding it converts a frame timestamp to wall-clock seconds. */
    private var clockOffset = Double.MAX_VALUE

    /**
     * -1 means no slot has been filled yet. It drives the dropped-frame count, the summary frame
     * count (lastSlot + 1) and the end time passed to audio.
     */
    private var lastSlot = -1

    private var dropped = 0

    /**
     * Counts only frames that received a slot; if it is still zero at stop, the folder is deleted
     * and the take fails.
     */
    private var frames = 0

    /**
     * wantsFrame reads this flag without the lock, so it is volatile to keep it visible across
     * threads.
     */
    @Volatile
    var isRecording: Boolean = false
        private set

    val includesMatte: Boolean get() = configuration?.includeMatte == true

    fun start(config: TakeConfiguration) {
        val now = Date()
        val dir = File(takesDirectory, TakeFolderNaming.folderName(config.scene, config.take, now))
        dir.mkdirs()

        // The encoded size replaces the requested one in the stored configuration.
        val (encodedWidth, encodedHeight) = TakeFolderNaming.encodedSize(
            config.width.toDouble(),
            config.height.toDouble(),
        )
        configuration = config.copy(width = encodedWidth, height = encodedHeight)
        folder = dir
        startedAt = now
        clock = TakeFrameClock(config.framesPerSecond)
        // Clears the state left by any earlier take so a reused recorder starts fresh.
        track.reset()
        firstTimestamp = null
        clockOffset = Double.MAX_VALUE
        frames = 0
        lastSlot = -1
        dropped = 0

        composite = VideoTrack(
            File(dir, "Composite.mp4"),
            encodedWidth,
            encodedHeight,
            config.framesPerSecond,
            config.includeAudio,
        )
        // The matte track passes false where the composite passes includeAudio, so only the
        // composite can carry sound.
        matte = if (config.includeMatte) {
            VideoTrack(
                File(dir, "Matte.mp4"),
                encodedWidth,
                encodedHeight,
                config.framesPerSecond,
                false,
            )
        } else {
            null
        }
        // checkNotNull cannot fail here because composite was assigned just above.
        audio = if (config.includeAudio) ScratchAudio(checkNotNull(composite)) else null
        // Set last, so wantsFrame turns true only once every track exists.
        isRecording = true
    }

    /**
     * The timestamp is ignored; every frame is wanted while recording.
     */
    override fun wantsFrame(timestamp: Double): Boolean = isRecording

    // Synchronized with stop, so a frame already admitted never draws into tracks being finished.
    @Synchronized
    override fun submit(frame: OutputFrame) {
        val clock = clock ?: return

        // Keep the smallest wall-clock minus frame-timestamp offset; audio starts on it.
        val wall = System.nanoTime() / 1e9
        // The smallest difference belongs to the least-delayed frame. For example, wall 100.5 with
        // timestamp 10.2 gives 90.3; a later frame at wall 101.0 with timestamp 10.6 gives 90.4,
        // so 90.3 is kept.
        clockOffset = minOf(clockOffset, wall - frame.timestamp)

        // A null slot skips the frame without drawing or counting it, although the offset above
        // has already been updated.
        val slot = clock.slot(frame.timestamp) ?: return
        if (firstTimestamp == null) {
            firstTimestamp = frame.timestamp
            audio?.start(frame.timestamp + clockOffset)
        }
        // Example: lastSlot 4 and slot 7 add 2 dropped frames, for slots 5 and 6. The first frame
        // adds nothing because lastSlot is still -1, and a slot at or below lastSlot also adds
        // nothing.
        if (slot > lastSlot + 1 && lastSlot >= 0) dropped += slot - lastSlot - 1
        lastSlot = slot

        // The presentation time comes from the slot, not the raw timestamp, so encoded frames sit
        // on the clock's fixed grid.
        val presentationNs = (clock.seconds(slot) * 1e9).toLong()
        composite?.apply {
            draw(frame.pipeline, frame.composite.texture, frame.composite.width, frame.composite.height, presentationNs)
        }
        frame.matte?.let { matteTarget ->
            matte?.draw(
                frame.pipeline,
                matteTarget.texture,
                matteTarget.width,
                matteTarget.height,
                presentationNs,
            )
        }
        val fov = frame.fieldOfView
        // A camera sample is recorded only when the frame has an oriented transform; a missing
        // field of view becomes 0.0.
        frame.orientedTransform?.let { transform ->
            track.append(
                slot,
                clock.seconds(slot),
                transform,
                fov?.horizontal ?: 0.0,
                fov?.vertical ?: 0.0,
                frame.trackingState,
            )
        }
        frames++
    }

    @Synchronized
    fun stop(callback: (Result<TakeResult>) -> Unit) {
        val config = configuration
        val dir = folder
        // This failure is delivered at once on the caller's thread, not through the main handler.
        if (!isRecording || config == null || dir == null) {
            callback(Result.failure(IllegalStateException("No take is recording.")))
            return
        }
        isRecording = false
        val main = Handler(Looper.getMainLooper())
        // Uses the start of the slot after the last one, so the final frame's whole duration is
        // included; with no frame this is seconds(0).
        val endSeconds = clock?.seconds(lastSlot + 1) ?: 0.0
        // The worker reads this take's own tracks and counts, so a take started before it ends
        // keeps its own; with no clock, a frame submitted after this is skipped.
        val composite = composite
        val matte = matte
        val audio = audio
        // toList copies the samples, so a later start calling track.reset does not change what the
        // worker exports.
        val samples = track.samples.toList()
        val frames = frames
        val lastSlot = lastSlot
        val dropped = dropped
        val startedAt = startedAt
        clock = null
        this.composite = null
        this.matte = null
        this.audio = null
        Thread {
            val result = runCatching {
                // Audio is stopped before the composite track it was built on is finished.
                val audioReport = audio?.stop(endSeconds)
                composite?.finish()
                matte?.finish()
                // Checked only after the encoders are finished, so their files are closed before
                // the folder is deleted.
                if (frames == 0) {
                    dir.deleteRecursively()
                    throw IllegalStateException("The take ended before any frame was recorded.")
                }
                val files = mutableListOf("Composite.mp4")
                if (matte != null) files += "Matte.mp4"
                val started = iso(startedAt)
                // Camera exports are written only when at least one sample was recorded; otherwise
                // only the video files and Take.json are listed.
                if (samples.isNotEmpty()) {
                    val metadata = CameraTrackMetadata(
                        scene = config.scene,
                        take = config.take,
                        framesPerSecond = config.framesPerSecond,
                        imageWidth = config.width,
                        imageHeight = config.height,
                        createdAt = started,
                        device = config.device,
                    )
                    File(dir, "Camera.chan").writeText(CameraTrackExport.chan(samples))
                    File(dir, "Camera.usda").writeText(CameraTrackExport.usda(samples, metadata))
                    File(dir, "Camera.json").writeText(
                        CameraTrackExport.json(CameraTrackDocument(metadata, samples)),
                    )
                    files += listOf("Camera.chan", "Camera.usda", "Camera.json")
                }
                // Its frame count is lastSlot + 1, which counts dropped slots too, not the frames
                // counter.
                val summary = TakeSummary(
                    scene = config.scene,
                    take = config.take,
                    sceneID = config.sceneID,
                    sceneName = config.sceneName,
                    recordedAt = started,
                    framesPerSecond = config.framesPerSecond,
                    width = config.width,
                    height = config.height,
                    frames = lastSlot + 1,
                    droppedFrames = dropped,
                    audio = audioReport,
                    files = files + "Take.json",
                    settings = config.settings,
                )
                File(dir, "Take.json").writeText(SCJsonSorted.encode(TakeSummary.serializer(), summary))
                TakeResult(dir, files + "Take.json", summary)
            }
            // Any exception thrown in the block, including the no-frame case, arrives in the
            // callback as a failed Result.
            main.post { callback(result) }
        }.start()
    }

    private fun iso(date: Date): String {
        // Built on each call because SimpleDateFormat is not thread-safe and this runs on worker
        // threads.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(date)
    }

    companion object {
        /** Prefers HEVC when an encoder for it exists, otherwise AVC. */
        fun videoMime(): String {
            // Lists only regular codecs and compares the MIME type case-insensitively.
            val hasHevc = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
                info.isEncoder &&
                    info.supportedTypes.any { type ->
                        type.equals(MediaFormat.MIMETYPE_VIDEO_HEVC, ignoreCase = true)
                    }
            }
            return if (hasHevc) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
        }
    }
}
