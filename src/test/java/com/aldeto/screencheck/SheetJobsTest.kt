package com.aldeto.screencheck

import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.aldeto.screencheck.core.BackgroundTrackingMode
import com.aldeto.screencheck.core.MonitorCodec
import com.aldeto.screencheck.core.MonitorPacket
import com.aldeto.screencheck.core.MonitorPacketFraming
import com.aldeto.screencheck.core.MonitorVideoFrame
import com.aldeto.screencheck.monitor.MonitorTest
import com.aldeto.screencheck.session.DeviceRole
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

/**
 * The PREVIS sheets as a user reaches them (the overflow menu, the slate chip): Scenes, Readiness,
 * Setup, Device, and the Director's Monitor seen from a second role over loopback.
 */
// A phone-sized screen: on Robolectric's default 320×470 the top bar pushes its menu button out of view.
@Config(qualifiers = "w411dp-h891dp", shadows = [MonitorTest.NetworkNsd::class])
class SheetJobsTest : AppTest() {
    @Before fun forget() {
        MonitorTest.NetworkNsd.services.clear()
        MonitorTest.NetworkNsd.discoveries.clear()
    }

    @After fun end() {
        graph.receiver.stop()
        graph.broadcaster.stop()
    }

    @Test fun `a scene added and edited in the Scenes sheet is saved, and selecting it hands its settings to the engine`() {
        compose.onNodeWithText("SC 1 · TK 1").performClick()
        compose.onNodeWithContentDescription("Add scene").performClick()
        compose.onNodeWithContentDescription("Edit Scene 2").performClick()
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextReplacement("Car chase")
        compose.onNodeWithText("Tracked 3D").performClick()
        compose.onNodeWithText("Save").performClick()
        settle()

        // The debounced write itself runs on the IO dispatcher.
        val file = File(compose.activity.filesDir, "Scenes/ShotList.json")
        compose.waitUntil(5_000) { file.exists() && "Car chase" in file.readText() }
        assertTrue(file.readText(), "tracked" in file.readText())
        assertEquals(BackgroundTrackingMode.FIXED, graph.engine.settings.backgroundTracking)
        compose.onNodeWithText("Scene 2 · Car chase").performClick()
        compose.waitForIdle()
        assertEquals(BackgroundTrackingMode.TRACKED, graph.engine.settings.backgroundTracking)
        assertEquals("2", graph.session.slate.value.scene)
    }

    @Test fun `the Readiness sheet lists the live issues and shows the model's review of them`() {
        // The analysis runs at most every 0.4 s on the frames drawn by hand.
        repeat(100) { if (graph.engine.state.value.issues.isEmpty()) drawFrames(5) }
        menu("Readiness & AI Review")
        val issues = graph.engine.state.value.issues
        val first = issues.first()
        compose.onNodeWithText("${first.severity.title.uppercase()} · ${first.title}").assertExists()

        compose.onNodeWithText("Review this setup").performClick()
        // The composite of the next frame goes with the brief.
        drawFrames(1)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Model readiness", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // One priority per flagged issue (the review keeps five at most).
        issues.take(5).forEach { compose.onNodeWithText("${it.title}: ${it.measurement}").assertExists() }
        compose.onNodeWithText("Not yet:", substring = true).assertExists()
    }

    @Test fun `a slate edit in the Setup sheet shows in the top bar`() {
        menu("Slate, Framing & Quality")
        compose.onNode(hasSetTextAction() and hasText("Scene")).performTextReplacement("12A")
        compose.onNode(hasSetTextAction() and hasText("Take")).performTextReplacement("4")
        compose.waitForIdle()
        compose.onNodeWithText("SC 12A · TK 4").assertExists()
    }

    @Test fun `the Device sheet's role switch shows the monitor, which lists the camera this app shares`() {
        menu("Director's Monitor")
        compose.onNodeWithText("Share to Monitors").performClick()
        compose.waitUntil(5_000) { graph.broadcaster.state.value.sharing }
        menu("Device & About")
        compose.onNodeWithText("Monitor").performClick()
        compose.waitForIdle()

        assertEquals(DeviceRole.MONITOR, graph.session.role.value)
        compose.onNodeWithText("PREVIS").assertDoesNotExist()
        compose.waitUntil(5_000) { graph.receiver.state.value.cameras.isNotEmpty() }
        compose.onNodeWithText("Cameras nearby").assertExists()
        compose.onNodeWithText(graph.deviceName).assertExists()
    }

    @Test fun `the monitor's turn notice clears when the camera turns back within its three seconds`() {
        val camera = ServerSocket(0, 4, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }
        MonitorTest.NetworkNsd.services["Camera B"] = NsdServiceInfo().apply {
            serviceName = "Camera B"
            serviceType = "_screencheck._tcp"
            port = camera.localPort
        }
        graph.session.setRole(DeviceRole.MONITOR)
        compose.onNodeWithText("Camera B").performClick()
        val out = camera.accept().getOutputStream()
        fun frame(number: Long, width: Int, height: Int) {
            out.write(MonitorPacketFraming.encode(MonitorPacket.video(MonitorVideoFrame(number, MonitorCodec.JPEG, true, width, height, 0.0, data = byteArrayOf(1)))))
            compose.waitUntil(5_000) { graph.receiver.state.value.frameWidth == width }
            compose.waitForIdle()
        }
        frame(1, 1920, 1080)
        frame(2, 1080, 1920)
        compose.onNodeWithText("Camera turned to portrait", substring = true).assertExists()
        frame(3, 1920, 1080)
        compose.mainClock.advanceTimeBy(3_500)
        compose.onNodeWithText("Camera turned to", substring = true).assertDoesNotExist()
        camera.close()
    }
}
