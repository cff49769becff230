/*
 * Runs a TCP server on a free port, advertises it with NsdManager, and keeps a locked list of
 * connected peers. The accept thread admits sockets, queues a HELLO and a STATUS packet to each,
 * and starts a read thread per peer that handles HELLO, ACKNOWLEDGE and KEYFRAME_REQUEST packets.
 * The recorder calls broadcast for each encoded frame, polls shouldForceKeyframe against the
 * shared throttle, and calls update when status changes. A one-second timer closes stalled peers,
 * and every path that drops a peer goes through close, which republishes the viewer list into
 * state.
 */
package com.aldeto.screencheck.monitor

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.HandlerThread
import com.aldeto.screencheck.core.DirectorsMonitorService
import com.aldeto.screencheck.core.KeyframeRequestThrottle
import com.aldeto.screencheck.core.MonitorCodec
import com.aldeto.screencheck.core.MonitorHello
import com.aldeto.screencheck.core.MonitorPacket
import com.aldeto.screencheck.core.MonitorPacketError
import com.aldeto.screencheck.core.MonitorPacketFraming
import com.aldeto.screencheck.core.MonitorPacketKind
import com.aldeto.screencheck.core.MonitorPacketParser
import com.aldeto.screencheck.core.MonitorPeerSendPolicy
import com.aldeto.screencheck.core.MonitorStatus
import com.aldeto.screencheck.core.MonitorVideoFrame
import com.aldeto.screencheck.core.SCJson
import java.io.BufferedOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

// Shares a recording with nearby monitors: advertises over DNS-SD, accepts up
// to 4 TCP monitors, and gives each one its own writer and send policy so a
// slow peer drops its own frames instead of holding back the others.
class MonitorBroadcaster(private val context: Context) {
    /**
     * Holds the sharing flag, the last issue message, the codec and the viewer list; stop replaces
     * it with a fresh BroadcastState.
     */
    private val _state = MutableStateFlow(BroadcastState())
    val state = _state.asStateFlow()

    /**
     * Inner so that a failed write on the peer's own writer thread can call the outer close.
     */
    inner class Peer(val id: Int, val socket: Socket) {
        val policy = MonitorPeerSendPolicy()
        // Flushed after every packet, so each packet leaves the 64 KiB buffer as soon as it is
        // written.
        val out = BufferedOutputStream(socket.getOutputStream(), 64 * 1024)

        // Each peer has its own writer thread: a stalled socket blocks here,
        // inside its own queue, and nowhere else.
        val writer: ExecutorService = Executors.newSingleThreadExecutor()

        // Written by the peer's read thread and read by publishViewers on other threads.
        @Volatile
        var name: String = "Monitor"

        // Framing runs on the caller's thread, and only the socket write is queued, so packets
        // reach the wire in call order.
        fun send(packet: MonitorPacket) {
            val bytes = MonitorPacketFraming.encode(packet)
            writer.execute {
                try {
                    out.write(bytes)
                    out.flush()
                } catch (_: Throwable) {
                    // Any write failure drops the peer; later packets still in the queue are
                    // discarded by shutdownNow in close.
                    close(this)
                }
            }
        }
    }

    /**
     * Guarded by its own monitor; callers copy it with toList and then send or close outside the
     * lock, because close takes the lock itself.
     */
    private val peers = mutableListOf<Peer>()
    /**
     * Ids start at 1 and are never reused within one broadcaster.
     */
    private val nextId = AtomicLong(1)
    /**
     * Shared by every peer and every keyframe request; each access is synchronized on it.
     */
    private val throttle = KeyframeRequestThrottle()

    private var server: ServerSocket? = null
    private var registration: NsdManager.RegistrationListener? = null
    /**
     * Started at construction, so the stall timer has a looper before start posts to it.
     */
    private val timer = HandlerThread("MonitorTimer").also { it.start() }
    private val timerHandler = Handler(timer.looper)

    /**
     * Written by start and update, read by the accept thread when it builds the HELLO and first
     * STATUS.
     */
    @Volatile
    private var status = MonitorStatus()
    /**
     * Seconds on the System.nanoTime clock, compared in sendStatusIfDue.
     */
    private var lastStatusSent = 0.0

    val hasViewers: Boolean get() = synchronized(peers) { peers.isNotEmpty() }

    /**
     * A second call while a server exists does nothing; port 0 lets the system pick the port that
     * NSD then advertises.
     */
    fun start(cameraName: String) {
        if (server != null) return
        val listener = try {
            ServerSocket(0)
        } catch (e: Throwable) {
            _state.update { it.copy(issue = "Sharing could not start: ${e.message}") }
            return
        }
        server = listener
        // The loop ends when stop closes this listener and accept throws.
        Thread({ acceptLoop(listener) }, "MonitorAccept").start()

        val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        val info = NsdServiceInfo().apply {
            serviceName = cameraName
            serviceType = DirectorsMonitorService.TYPE
            port = listener.localPort
        }
        val listenerReg = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                _state.update { it.copy(sharing = true, issue = null) }
            }

            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                _state.update {
                    it.copy(
                        issue = "Nearby monitors can't find this camera " +
                            "(error $errorCode). Check Wi-Fi.",
                    )
                }
            }

            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
        }
        registration = listenerReg
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listenerReg)

        // Stored so that HELLO packets and later status updates carry the camera name.
        status = status.copy(cameraName = cameraName)
        // Reposts itself every second while a server exists; after stop it runs one last check and
        // then stops rescheduling.
        timerHandler.post(object : Runnable {
            override fun run() {
                checkStalls()
                if (server != null) timerHandler.postDelayed(this, 1000)
            }
        })
    }

    /**
     * Unregisters first, then closing the server ends acceptLoop, then peers are closed and state
     * is reset.
     */
    fun stop() {
        registration?.let {
            try {
                (context.getSystemService(Context.NSD_SERVICE) as NsdManager)
                    .unregisterService(it)
            } catch (_: Throwable) {
            }
        }
        registration = null
        try {
            server?.close()
        } catch (_: Throwable) {
        }
        server = null
        // Snapshot first, since close locks the list and removes from it.
        synchronized(peers) { peers.toList() }.forEach { close(it) }
        _state.value = BroadcastState()
    }

    /**
     * Returns null when no peer has this id.
     */
    fun disconnect(id: Int): Unit? =
        synchronized(peers) { peers.firstOrNull { it.id == id } }?.let { close(it) }

    private fun acceptLoop(listener: ServerSocket) {
        while (!listener.isClosed) {
            val socket = try {
                listener.accept()
            } catch (_: Throwable) {
                break
            }
            // Disables Nagle so small packets such as acknowledgements are not held back.
            socket.tcpNoDelay = true
            try {
                // Best effort: mark monitor traffic for low-latency delivery.
                socket.trafficClass = 0x80
            } catch (_: Throwable) {
            }
            // Over capacity the socket is closed before any packet, so the monitor sees an
            // immediate end of stream.
            val full = synchronized(peers) { peers.size >= DirectorsMonitorService.MAXIMUM_VIEWERS }
            if (full) {
                try {
                    socket.close()
                } catch (_: Throwable) {
                }
                continue
            }

            val peer = Peer(nextId.getAndIncrement().toInt(), socket)
            synchronized(peers) { peers.add(peer) }
            // HELLO is queued before STATUS on the same writer, so the monitor receives them in
            // that order.
            peer.send(
                MonitorPacket(
                    MonitorPacketKind.HELLO,
                    SCJson.encodeToString(
                        MonitorHello.serializer(),
                        MonitorHello(MonitorHello.Role.CAMERA, status.cameraName),
                    ).encodeToByteArray(),
                ),
            )
            peer.send(
                MonitorPacket(
                    MonitorPacketKind.STATUS,
                    SCJson.encodeToString(MonitorStatus.serializer(), status).encodeToByteArray(),
                ),
            )
            // A new viewer has no GOP to start from, so ask for a keyframe.
            synchronized(throttle) { throttle.request() }
            // Publishes after the add, so the new peer appears with zero sent and dropped frames.
            publishViewers()
            Thread({ readLoop(peer) }, "MonitorPeer${peer.id}").start()
        }
    }

    /**
     * Reads until end of stream or any exception, then closes the peer.
     */
    private fun readLoop(peer: Peer) {
        val parser = MonitorPacketParser()
        val buffer = ByteArray(16384)
        val input = peer.socket.getInputStream()
        try {
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The parser keeps partial packets between reads and returns only complete ones,
                // possibly several per read.
                for (packet in parser.append(buffer, 0, read)) {
                    when (packet.kind) {
                        // A payload that fails to decode throws MalformedPayload inside
                        // runCatching, so the name falls back to "Monitor".
                        MonitorPacketKind.HELLO -> peer.name = runCatching {
                            val hello = try {
                                SCJson.decodeFromString(
                                    MonitorHello.serializer(),
                                    packet.payload.decodeToString(),
                                )
                            } catch (_: Exception) {
                                throw MonitorPacketError.MalformedPayload
                            }
                            hello.name
                        }.getOrDefault("Monitor")
                        MonitorPacketKind.ACKNOWLEDGE ->
                            synchronized(peer.policy) {
                                peer.policy.acknowledge(packet.acknowledgedFrame())
                            }
                        MonitorPacketKind.KEYFRAME_REQUEST ->
                            synchronized(throttle) { throttle.request() }
                        else -> {}
                    }
                }
                // Republishes after every read so acknowledgement-driven counters show up
                // promptly.
                publishViewers()
            }
        } catch (_: Exception) {
        }
        close(peer)
    }

    // Fans one encoded frame out to every peer according to its send policy.
    fun broadcast(frame: MonitorVideoFrame) {
        // Converts nanoseconds to fractional seconds, the unit the send policy and throttle are
        // given.
        val now = System.nanoTime() / 1_000_000_000.0
        val current = synchronized(peers) { peers.toList() }
        for (peer in current) {
            // Each peer decides alone, so one peer may drop a frame while another sends it.
            val decision = synchronized(peer.policy) {
                peer.policy.decide(frame.number, frame.isKeyframe, now)
            }
            when (decision) {
                MonitorPeerSendPolicy.Decision.SEND -> peer.send(MonitorPacket.video(frame))
                MonitorPeerSendPolicy.Decision.DROP_AND_REQUEST_KEYFRAME ->
                    synchronized(throttle) { throttle.request() }
                MonitorPeerSendPolicy.Decision.DROP -> {}
            }
        }
        // Status rides on the frame cadence, so it only goes out while frames arrive.
        sendStatusIfDue(now)
    }

    fun shouldForceKeyframe(now: Double): Boolean =
        synchronized(throttle) { throttle.shouldForceKeyframe(now) }

    fun update(newStatus: MonitorStatus) {
        val previous = status
        // The first non-empty camera name sticks: previous "A" with new "B" stays "A"; previous ""
        // with new "B" becomes "B".
        status = newStatus.copy(
            cameraName = previous.cameraName.ifEmpty { newStatus.cameraName },
        )
        // Only push to monitors when a watchable value actually moved.
        if (status.isMeaningfullyDifferent(previous)) sendStatus()
    }

    fun setCodec(codec: MonitorCodec) {
        _state.update { it.copy(codec = codec) }
    }

    private fun sendStatusIfDue(now: Double) {
        // Example: last sent at 10.2 and now 11.0 gives 0.8, which is under 1.0, so nothing is
        // sent.
        if (!status.isRecording || now - lastStatusSent < 1.0) return
        sendStatus()
    }

    private fun sendStatus() {
        lastStatusSent = System.nanoTime() / 1_000_000_000.0
        val packet = MonitorPacket(
            MonitorPacketKind.STATUS,
            SCJson.encodeToString(MonitorStatus.serializer(), status).encodeToByteArray(),
        )
        // One encoded packet object is shared, but each peer frames it again in send.
        synchronized(peers) { peers.toList() }.forEach { it.send(packet) }
    }

    private fun checkStalls() {
        val now = System.nanoTime() / 1_000_000_000.0
        val current = synchronized(peers) { peers.toList() }
        for (peer in current) {
            // Whether a peer is stalled is decided by its policy from the current time.
            val stalled = synchronized(peer.policy) { peer.policy.isStalled(now) }
            if (stalled) close(peer)
        }
        publishViewers()
    }

    private fun close(peer: Peer) {
        // Remove returns false when the peer was already closed, so a second close only repeats
        // the socket close and writer shutdown without republishing.
        val removed = synchronized(peers) { peers.remove(peer) }
        try {
            peer.socket.close()
        } catch (_: Throwable) {
        }
        // Interrupts a write in progress and discards packets still queued.
        peer.writer.shutdownNow()
        if (removed) publishViewers()
    }

    private fun publishViewers() {
        // Built under the list lock so the list matches the current peers exactly.
        val viewers = synchronized(peers) {
            peers.map { peer ->
                MonitorViewer(
                    peer.id,
                    peer.name,
                    peer.policy.sentFrames,
                    peer.policy.droppedFrames,
                )
            }
        }
        _state.update { it.copy(viewers = viewers) }
    }

}
