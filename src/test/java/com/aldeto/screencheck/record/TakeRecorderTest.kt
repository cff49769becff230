package com.aldeto.screencheck.record

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.aldeto.screencheck.ScreenCheckApplication
import com.aldeto.screencheck.core.LiveDeviceCapabilities
import com.aldeto.screencheck.core.Mat4
import com.aldeto.screencheck.core.SCJson
import com.aldeto.screencheck.core.TakeFolderNaming
import com.aldeto.screencheck.core.TakeSummary
import com.aldeto.screencheck.engine.CameraFrame
import com.aldeto.screencheck.engine.FrameSource
import com.aldeto.screencheck.export.Exports
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TakeRecorderTest {
    private val context = ApplicationProvider.getApplicationContext<ScreenCheckApplication>()
    /** The app's own engine and recorder, the recorder already one of the engine's outputs. */
    private val graph = context.graph
    private val takes = Exports.takesDirectory(context)

    private fun config(withPasses: Boolean) = TakeConfiguration(
        "12A", 3, null, "Alley", 30.0, 640, 360, withPasses, withPasses, mapOf("matteMode" to "green"), "Test phone",
    )

    /** Stops [recorder] and lets the main looper run until the outcome is posted back. */
    private fun stop(recorder: TakeRecorder): Result<TakeResult> {
        var outcome: Result<TakeResult>? = null
        recorder.stop { outcome = it }
        val deadline = System.currentTimeMillis() + 10_000
        while (outcome == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return outcome!!
    }

    /** Camera frames 1/30 s apart whose pose moves along z; after frame 5 one frame is missing. */
    private class PosedSource : FrameSource {
        override val name = "Posed"
        override val wantsContinuousRendering = true
        private var count = 0
        override fun onGlReady(requestRender: () -> Unit) {}
        override fun update(displayRotation: Int, viewWidth: Int, viewHeight: Int): CameraFrame {
            count += if (count == 5) 2 else 1
            val pose = Mat4.identity().apply { this[3, 2] = count * 0.01f }
            return CameraFrame(
                count / 30.0, 1, FloatArray(8), FloatArray(16), 1280, 720, 0,
                1000.0, 1000.0, 640.0, 360.0, pose, pose, "normal", null, null, null,
            )
        }
        override fun pause() {}
        override fun resume() {}
        override fun release() {}
    }

    @Test
    fun `a take recorded from the engine lays its folder on disk`() {
        val engine = graph.engine
        val recorder = graph.recorder
        graph.session.updateSettings { it.copy(recordMattePass = true, recordScratchAudio = true) }
        engine.useSource(PosedSource(), LiveDeviceCapabilities(true, false, false, false))
        engine.onSurfaceCreated(null, null)
        engine.onSurfaceChanged(null, 1280, 720)

        val before = Date()
        recorder.start(config(withPasses = true))
        val after = Date()
        repeat(9) { engine.onDrawFrame(null) }
        // The next take starts before this one's stop has finished on its worker.
        var outcome: Result<TakeResult>? = null
        recorder.stop { outcome = it }
        recorder.start(config(withPasses = true).copy(take = 4))
        repeat(3) { engine.onDrawFrame(null) }
        val next = stop(recorder).getOrThrow()
        assertEquals(3, next.summary.frames)
        repeat(500) { if (outcome == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        val take = outcome!!.getOrThrow()

        assertEquals(takes, take.folder.parentFile)
        assertTrue(take.folder.name in listOf(before, after).map { TakeFolderNaming.folderName("12A", 3, it) })
        val files = listOf("Composite.mp4", "Matte.mp4", "Camera.chan", "Camera.usda", "Camera.json", "Take.json")
        assertEquals(files.toSet(), take.folder.list()!!.toSet())
        val summary = SCJson.decodeFromString(TakeSummary.serializer(), File(take.folder, "Take.json").readText())
        // Nine frames on ten slots: the missing one counts as dropped.
        assertEquals(10, summary.frames)
        assertEquals(1, summary.droppedFrames)
        assertEquals(files, summary.files)
        assertEquals("Alley", summary.sceneName)
        assertEquals(9, File(take.folder, "Camera.chan").readLines().count { it.isNotBlank() })
        assertTrue(File(take.folder, "Camera.usda").readText().contains("def Camera \"TakeCamera\""))
        assertTrue(Regex("\"imageWidth\"\\s*:\\s*640").containsMatchIn(File(take.folder, "Camera.json").readText()))
        // Scratch audio reaches at least the take's end, the slot after the last frame (silence
        // pads it there); these frames' clock runs faster than the wall clock the microphone keeps.
        assertEquals("AAC", summary.audio!!.codec)
        assertTrue(summary.audio!!.seconds >= 10 / 30.0)
        // Robolectric's encoders: the video one has no input surface, so no picture reaches the
        // muxer; the audio one passes the PCM through, and its muxer writes those samples as-is.
        assertTrue(File(take.folder, "Composite.mp4").length() > 0)
    }

    @Test
    fun `a take without frames fails and leaves no folder, and stop without a take fails at once`() {
        val recorder = graph.recorder
        var immediate: Result<TakeResult>? = null
        recorder.stop { immediate = it }
        assertEquals("No take is recording.", immediate!!.exceptionOrNull()!!.message)

        recorder.start(config(withPasses = false))
        val outcome = stop(recorder)
        assertEquals("The take ended before any frame was recorded.", outcome.exceptionOrNull()!!.message)
        assertEquals(0, takes.list()!!.size)
    }
}
