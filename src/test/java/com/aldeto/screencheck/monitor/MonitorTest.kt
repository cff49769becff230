/*
 * Exercises the camera-to-monitor link end to end over loopback TCP. The app graph's broadcaster
 * advertises a camera by name through NsdManager, and the receiver discovers, resolves and
 * connects to it. Packets framed by MonitorPacketFraming carry hello, status, video and
 * acknowledgement messages between them. NetworkNsd replaces Robolectric's NsdManager with an
 * in-memory registry, so registration, discovery and resolution meet inside one process; the
 * registry is cleared before each test, and the receiver and broadcaster are stopped after it.
 * Some tests speak the protocol over raw sockets with MonitorPacketParser, to check the viewer
 * limit, dropping a stalled viewer and reconnecting after a malformed packet.
 */
package com.aldeto.screencheck.monitor

import android.graphics.Bitmap
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.aldeto.screencheck.ScreenCheckApplication
import com.aldeto.screencheck.core.MonitorCodec
import com.aldeto.screencheck.core.MonitorHello
import com.aldeto.screencheck.core.MonitorPacket
import com.aldeto.screencheck.core.MonitorPacketFraming
import com.aldeto.screencheck.core.MonitorPacketKind
import com.aldeto.screencheck.core.MonitorPacketParser
import com.aldeto.screencheck.core.MonitorStatus
import com.aldeto.screencheck.core.MonitorVideoFrame
import com.aldeto.screencheck.core.SCJson
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNsdManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MonitorTest.NetworkNsd::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MonitorTest {
    /**
     * NsdManager as the system behaves on a network: a registered service is found by discovery
     * and resolves to loopback and its port. (Robolectric's own finds nothing.)
     */
    @Implements(NsdManager::class)
    class NetworkNsd : ShadowNsdManager() {
        /**
         * Kept in the companion so every NsdManager the app creates sees the same registry, which
         * is why forget has to clear it.
         */
        companion object {
            val services = mutableMapOf<String, NsdServiceInfo>()
            val discoveries = mutableListOf<NsdManager.DiscoveryListener>()
        }

        @Implementation
        override fun registerService(info: NsdServiceInfo, protocol: Int, listener: NsdManager.RegistrationListener) {
            // Keyed by service name, so registering the same name again replaces the earlier
            // entry.
            services[info.serviceName] = info
            listener.onServiceRegistered(info)
            // The listeners are copied before the walk, so a found callback that starts or stops
            // discovery does not change the list being iterated.
            discoveries.toList().forEach { it.onServiceFound(info) }
        }

        @Implementation
        override fun unregisterService(listener: NsdManager.RegistrationListener) {}

        @Implementation
        override fun discoverServices(type: String, protocol: Int, listener: NsdManager.DiscoveryListener) {
            discoveries += listener
            listener.onDiscoveryStarted(type)
            // A new discovery hears at once about services registered before it, and about later
            // ones through registerService.
            services.values.filter { it.serviceType == type }.forEach { listener.onServiceFound(it) }
        }

        @Implementation
        override fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
            discoveries -= listener
        }

        @Implementation
        override fun resolveService(info: NsdServiceInfo, listener: NsdManager.ResolveListener) {
            // getValue throws for a name that was never registered, which fails the test rather
            // than resolving nothing.
            val found = services.getValue(info.serviceName)
            listener.onServiceResolved(
                NsdServiceInfo().apply {
                    serviceName = found.serviceName
                    serviceType = found.serviceType
                    // Every service resolves to loopback with its registered port, where the
                    // matching server socket listens.
                    host = InetAddress.getLoopbackAddress()
                    port = found.port
                },
            )
        }
    }

    /** The app's own graph: the feed is one of the engine's outputs and shares through the broadcaster. */
    private val graph = ApplicationProvider.getApplicationContext<ScreenCheckApplication>().graph
    private val broadcaster = graph.broadcaster
    private val receiver = graph.receiver

    @Before fun forget() {
        NetworkNsd.services.clear()
        NetworkNsd.discoveries.clear()
    }

    @After fun end() {
        receiver.stop()
        broadcaster.stop()
    }

    /**
     * Polls done, runs step and sleeps 20 ms between checks, and fails with "timed out" after the
     * deadline. With seconds = 15.0 the deadline is 15e9 ns after the call.
     */
    private fun await(seconds: Double = 10.0, step: () -> Unit = {}, done: () -> Boolean) {
        val deadline = System.nanoTime() + (seconds * 1e9).toLong()
        while (!done()) {
            assertTrue("timed out", System.nanoTime() < deadline)
            step()
            Thread.sleep(20)
            // Robolectric's clock, which the broadcaster's stall timer runs on, follows the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * Reads until the parser has produced at least one whole packet. Extra packets from the same
     * read wait in pending for later calls. End of stream (-1) fails with "closed".
     */
    private fun cameraPacket(socket: Socket, parser: MonitorPacketParser, pending: ArrayDeque<MonitorPacket>): MonitorPacket {
        val buffer = ByteArray(4096)
        while (pending.isEmpty()) {
            val read = socket.getInputStream().read(buffer)
            check(read > 0) { "closed" }
            pending += parser.append(buffer, 0, read)
        }
        return pending.removeFirst()
    }

    @Test
    fun `a monitor finds the camera by name, connects and shows its status and frames`() {
        val engine = graph.engine
        val feed = graph.feed
        // Status is set before broadcasting starts, and the receiver is expected to report these
        // values once connected.
        broadcaster.update(MonitorStatus(scene = "12A", take = 3, isRecording = true))
        broadcaster.start("Camera A")
        feed.enabled = true

        // Discovery reports the camera registered just before, so the list is filled as soon as
        // the receiver starts.
        receiver.start()
        assertEquals(listOf(FoundCamera("Camera A")), receiver.state.value.cameras)
        receiver.connect("Camera A")
        await { receiver.state.value.status != null }
        val status = receiver.state.value.status!!
        assertEquals("Camera A", receiver.state.value.connectedTo)
        assertEquals("12A" to 3, status.scene to status.take)
        assertTrue(status.isRecording)
        // The monitor's HELLO names it in the camera's viewer list.
        await { broadcaster.state.value.viewers.singleOrNull()?.name == graph.deviceName }

        // The engine is driven by hand with null GL arguments, and the feed takes its frames from
        // the engine's output.
        engine.onSurfaceCreated(null, null)
        engine.onSurfaceChanged(null, 1280, 720)
        val shown = mutableListOf<Bitmap>()
        await(step = { engine.onDrawFrame(null); Thread.sleep(50) }) {
            // Frames are compared by identity, so one decoded bitmap seen over several polls
            // counts once; the wait needs three distinct bitmaps.
            receiver.state.value.jpeg?.takeIf { frame -> shown.none { it === frame } }?.let { shown += it }
            shown.size >= 3
        }
        assertEquals(MonitorCodec.JPEG, receiver.state.value.codec)
        assertEquals(receiver.state.value.frameWidth, shown.last().width)
        // Two frames may be unacknowledged at once, so a third one sent means acks came back.
        assertTrue(broadcaster.state.value.viewers.single().sent >= 3)
        assertEquals(MonitorCodec.JPEG, broadcaster.state.value.codec)
    }

    @Test
    fun `a fifth viewer is refused and one that stops acknowledging is dropped after the stall time`() {
        broadcaster.start("Camera A")
        val port = NetworkNsd.services.getValue("Camera A").port
        // Each socket has a 10 s read timeout, so a packet that never arrives fails the test
        // instead of hanging it.
        val viewers = List(4) { Socket(InetAddress.getLoopbackAddress(), port).apply { soTimeout = 10_000 } }
        // Each connection has its own parser and queue, so bytes from different sockets never mix.
        val parsers = viewers.map { MonitorPacketParser() to ArrayDeque<MonitorPacket>() }
        viewers.forEachIndexed { i, socket ->
            val hello = cameraPacket(socket, parsers[i].first, parsers[i].second)
            assertEquals(MonitorPacketKind.HELLO, hello.kind)
            assertEquals(
                MonitorHello(MonitorHello.Role.CAMERA, "Camera A"),
                SCJson.decodeFromString(MonitorHello.serializer(), hello.payload.decodeToString()),
            )
        }
        await { broadcaster.state.value.viewers.size == 4 }
        val fifth = Socket(InetAddress.getLoopbackAddress(), port).apply { soTimeout = 10_000 }
        // The fifth connection is accepted at the socket level but closed by the camera, so its
        // first read returns end of stream.
        assertEquals(-1, fifth.getInputStream().read())

        // The time is taken just before the broadcast, to bound how long the stall takes.
        val sentAt = System.nanoTime()
        broadcaster.broadcast(MonitorVideoFrame(1, MonitorCodec.JPEG, true, 2, 2, 0.0, data = byteArrayOf(1)))
        // Only the first viewer acknowledges the frame.
        await { cameraPacket(viewers[0], parsers[0].first, parsers[0].second).kind == MonitorPacketKind.VIDEO }
        viewers[0].getOutputStream().write(MonitorPacketFraming.encode(MonitorPacket.acknowledge(1)))
        // Viewers 2 to 4 never acknowledge. They are expected to go only after more than 4 s, and
        // up to 15 s is allowed.
        await(seconds = 15.0) { broadcaster.state.value.viewers.size == 1 }
        assertTrue((System.nanoTime() - sentAt) / 1e9 > 4.0)
        // The surviving viewer is expected to carry id 1, the first connection's id.
        assertEquals(1, broadcaster.state.value.viewers.single().id)
        // A dropped viewer's connection is closed: its stream ends.
        viewers[1].getInputStream().readBytes()
    }

    @Test
    fun `a bad packet ends the connection and the receiver reconnects`() {
        // Port 0 picks a free port on loopback, with a backlog of 4. The 10 s timeout makes accept
        // fail rather than block forever.
        val camera = ServerSocket(0, 4, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }
        // Registered straight into the registry, so the test plays the camera. The type has to
        // match what the receiver discovers, because discoverServices filters on it.
        NetworkNsd.services["Camera B"] = NsdServiceInfo().apply {
            serviceName = "Camera B"
            serviceType = "_screencheck._tcp"
            port = camera.localPort
        }
        receiver.start()
        receiver.connect("Camera B")
        val first = camera.accept()
        // These bytes do not form a valid framed packet.
        first.getOutputStream().write("NOT A MONITOR PACKET".encodeToByteArray())
        await { receiver.state.value.reconnecting }
        // Discovery reports the camera again during the pause before the retry.
        NetworkNsd.discoveries.forEach { it.onServiceFound(NetworkNsd.services.getValue("Camera B")) }
        // The timeout is set before the blocking read below.
        first.soTimeout = 10_000
        // The monitor's HELLO, then the end of the connection.
        assertTrue(first.getInputStream().readBytes().isNotEmpty())
        camera.accept()
        await { receiver.state.value.connectedTo == "Camera B" && !receiver.state.value.reconnecting }
        // One session, not one for the report and one for the retry.
        camera.soTimeout = 3_000
        assertThrows(SocketTimeoutException::class.java) { camera.accept() }
        camera.close()
    }
}
