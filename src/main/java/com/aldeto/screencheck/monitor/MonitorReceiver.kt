package com.aldeto.screencheck.monitor

import android.content.Context
import android.graphics.BitmapFactory
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.view.Surface
import com.aldeto.screencheck.core.DirectorsMonitorService
import com.aldeto.screencheck.core.HevcBitstream
import com.aldeto.screencheck.core.MonitorCodec
import com.aldeto.screencheck.core.MonitorFrameSelection
import com.aldeto.screencheck.core.MonitorHello
import com.aldeto.screencheck.core.MonitorPacket
import com.aldeto.screencheck.core.MonitorPacketFraming
import com.aldeto.screencheck.core.MonitorPacketKind
import com.aldeto.screencheck.core.MonitorPacketParser
import com.aldeto.screencheck.core.MonitorRateMeter
import com.aldeto.screencheck.core.MonitorStatus
import com.aldeto.screencheck.core.MonitorVideoFrame
import com.aldeto.screencheck.core.SCJson
import java.io.BufferedOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The viewer side of monitor mode: discovers `_screencheck._tcp` cameras with
 * `NsdManager`, connects, and decodes the monitor stream for display.
 *
 * HEVC frames decode into a [StreamDecoder] drawn onto [outputSurface]; JPEG
 * frames decode to a Bitmap. Reconnects automatically after an unexpected
 * disconnect while watching.
 */
class MonitorReceiver(private val context: Context, private val deviceName: String) {

    private val _state = MutableStateFlow(ReceiverState())
    /** Live state for the UI. */
    val state: StateFlow<ReceiverState> = _state.asStateFlow()

    /** Surface the HEVC decoder renders into. */
    @Volatile
    var outputSurface: Surface? = null
        set(value) {
            // Any existing decoder renders to the previous surface, so it is dropped. The next
            // HEVC frame must then be a keyframe with parameter sets to build a new one; otherwise
            // show() returns false and a keyframe is requested.
            field = value
            // Under the lock show() decodes with, so a decoder is never released mid-decode.
            synchronized(this) {
                decoder?.release()
                decoder = null
            }
        }

    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val services = mutableMapOf<String, NsdServiceInfo>()
    private val meter = MonitorRateMeter()

    @Volatile private var socket: Socket? = null
    @Volatile private var wanted: String? = null
    /** Set during the pause before a retry, which then connects itself. */
    @Volatile private var retrying = false
    private var decoder: StreamDecoder? = null
    private var discovery: NsdManager.DiscoveryListener? = null

    /** Begins looking for cameras on the network. */
    fun start() {
        // Calling start() again while discovery is active does nothing.
        if (discovery != null) return
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                _state.update { it.copy(issue = "Can't look for cameras (error $errorCode). Check Wi-Fi.") }
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}

            override fun onServiceFound(info: NsdServiceInfo) {
                synchronized(services) { services[info.serviceName] = info }
                publishCameras()
                // A camera we're waiting to reappear has shown up again.
                if (wanted == info.serviceName && socket == null && !retrying) connect(info.serviceName)
            }

            override fun onServiceLost(info: NsdServiceInfo) {
                synchronized(services) { services.remove(info.serviceName) }
                publishCameras()
            }
        }
        discovery = listener
        nsd.discoverServices(DirectorsMonitorService.TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    /** Stops discovery and drops any active session. */
    fun stop() {
        // runCatching absorbs the exception thrown when the listener is no longer registered.
        discovery?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        discovery = null
        disconnect()
    }

    /** Connects to the camera named [name]. */
    fun connect(name: String) {
        wanted = name
        // wanted is set before the lookup, so a camera not yet discovered is connected as soon as
        // onServiceFound reports it.
        val info = synchronized(services) { services[name] } ?: return
        nsd.resolveService(info, object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                _state.update { it.copy(issue = "Couldn't reach $name (error $errorCode).") }
            }

            override fun onServiceResolved(resolved: NsdServiceInfo) {
                // The blocking connect and read loop run on their own thread, never on the NSD
                // callback.
                Thread({ run(name, resolved) }, "MonitorReceiver").start()
            }
        })
    }

    /** Ends the session and stops reconnecting. */
    fun disconnect() {
        wanted = null
        runCatching { socket?.close() }
        socket = null
        // issue is left untouched so the last failure message stays visible.
        _state.update { it.copy(connectedTo = null, reconnecting = false, status = null, jpeg = null) }
    }

    // ---- session ----

    private fun run(name: String, info: NsdServiceInfo) {
        val newSocket = Socket()
        var out: BufferedOutputStream
        try {
            // Gives up after 4000 ms; the failure then goes through the same reconnect path.
            newSocket.connect(InetSocketAddress(info.host, info.port), 4000)
            newSocket.tcpNoDelay = true
            // Published only after connect succeeds, so disconnect() can close it and end the
            // blocking read.
            socket = newSocket
            _state.update { it.copy(connectedTo = name, reconnecting = false, issue = null) }
            out = BufferedOutputStream(newSocket.getOutputStream())
            sendPacket(
                out,
                MonitorPacket(
                    MonitorPacketKind.HELLO,
                    SCJson.encodeToString(
                        MonitorHello.serializer(),
                        MonitorHello(MonitorHello.Role.MONITOR, deviceName),
                    ).encodeToByteArray(),
                ),
            )

            val parser = MonitorPacketParser()
            val buffer = ByteArray(65536)
            val input = newSocket.getInputStream()
            meter.reset()
            while (true) {
                val count = input.read(buffer)
                // A negative count means the camera closed the stream. The finally block then
                // decides whether to reconnect.
                if (count < 0) break
                // Frames are gathered per read so framesToDecode can pick among them. Only the
                // last frame's number is acknowledged, once per batch.
                val videoFrames = mutableListOf<MonitorVideoFrame>()
                for (packet in parser.append(buffer, 0, count)) {
                    when (packet.kind) {
                        MonitorPacketKind.STATUS -> {
                            // Malformed status payloads are ignored. statusReceivedAt is in seconds from
                            // the monotonic clock.
                            runCatching { SCJson.decodeFromString(MonitorStatus.serializer(), packet.payload.decodeToString()) }
                                .getOrNull()?.let { status ->
                                    _state.update { it.copy(status = status, statusReceivedAt = System.nanoTime() / 1e9) }
                                }
                        }
                        MonitorPacketKind.VIDEO -> videoFrames += MonitorVideoFrame.parse(packet.payload)
                        else -> Unit
                    }
                }
                if (videoFrames.isNotEmpty()) {
                    for (frame in MonitorFrameSelection.framesToDecode(videoFrames)) {
                        if (!show(frame)) {
                            // Couldn't decode — ask for a keyframe.
                            sendPacket(out, MonitorPacket(MonitorPacketKind.KEYFRAME_REQUEST))
                        }
                    }
                    sendPacket(out, MonitorPacket.acknowledge(videoFrames.last().number))
                    meter.record(System.nanoTime() / 1e9)?.let { fps ->
                        _state.update { it.copy(receivedFps = fps) }
                    }
                }
            }
        } catch (e: Exception) {
        } finally {
            runCatching { newSocket.close() }
            // Clear the field only if it still holds this session's socket, since a newer session
            // may already have stored its own.
            if (socket === newSocket) socket = null

            // Unless dropped on purpose, mark "reconnecting" and retry in a moment. Discovery
            // reporting the service again after the pause connects at once instead.
            if (wanted == name) {
                retrying = true
                _state.update { it.copy(reconnecting = true) }
                // Check wanted again after the pause because disconnect() may have run meanwhile.
                // connect() also returns early if discovery has lost the service.
                Thread.sleep(1500)
                retrying = false
                if (wanted == name) connect(name)
            }
        }
    }

    private fun show(frame: MonitorVideoFrame): Boolean {
        _state.update { it.copy(frameWidth = frame.width, frameHeight = frame.height, codec = frame.codec) }
        when (frame.codec) {
            MonitorCodec.HEVC -> synchronized(this) {
                // Returning true sends no keyframe request while nothing can be displayed.
                val surface = outputSurface ?: return true // not displayable yet; drop
                val decoder = currentDecoder(frame, surface) ?: return false
                // The capture time is scaled by 1,000,000 for the presentation timestamp; for
                // example, 2.5 becomes 2_500_000.
                decoder.decode(HevcBitstream.decoderInput(frame), (frame.captureTime * 1_000_000).toLong())
                // Clears any JPEG still shown so it does not linger over the HEVC output.
                _state.update { it.copy(jpeg = null) }
            }
            MonitorCodec.JPEG -> {
                BitmapFactory.decodeByteArray(frame.data, 0, frame.data.size)?.let { bmp ->
                    _state.update { it.copy(jpeg = bmp) }
                }
            }
        }
        return true
    }

    /** Returns the live decoder, (re)creating it from a keyframe when the frame size changed. */
    private fun currentDecoder(frame: MonitorVideoFrame, surface: Surface): StreamDecoder? {
        // An existing decoder is reused only while the frame size is unchanged.
        decoder?.let { existing ->
            if (existing.width == frame.width && existing.height == frame.height) return existing
        }
        // Only a keyframe carrying fresh parameter sets can (re)configure the codec.
        if (!frame.isKeyframe || frame.parameterSets.isEmpty()) return null
        decoder?.release()
        val created = runCatching {
            StreamDecoder(frame.width, frame.height, HevcBitstream.codecConfig(frame.parameterSets), surface)
        }.getOrNull() ?: return null
        decoder = created
        return created
    }

    private fun sendPacket(out: BufferedOutputStream, packet: MonitorPacket) {
        // Holding the lock over write and flush keeps each framed packet contiguous on the stream.
        synchronized(out) {
            out.write(MonitorPacketFraming.encode(packet))
            out.flush()
        }
    }

    private fun publishCameras() {
        // Names are copied and sorted under the lock so the UI gets a stable order and a snapshot.
        val sorted = synchronized(services) { services.keys.sorted().map { FoundCamera(it) } }
        _state.update { it.copy(cameras = sorted) }
    }
}
