package com.aldeto.screencheck.monitor

import android.graphics.Bitmap
import com.aldeto.screencheck.core.MonitorCodec
import com.aldeto.screencheck.core.MonitorStatus

/** Everything the viewer UI renders. */
data class ReceiverState(
    /** Discovered cameras. */
    val cameras: List<FoundCamera> = emptyList(),
    val connectedTo: String? = null,
    val reconnecting: Boolean = false,

    val status: MonitorStatus? = null,
    /** When [status] was received. */
    val statusReceivedAt: Double = 0.0,

    val receivedFps: Double = 0.0,
    val frameWidth: Int = 0,
    val frameHeight: Int = 0,
    /** What the stream is being decoded as: HEVC through the hardware decoder, or JPEG frames. */
    val codec: MonitorCodec? = null,
    /** The current JPEG frame when [codec] is JPEG; HEVC frames render straight into the player's surface. */
    val jpeg: Bitmap? = null,

    val issue: String? = null,
)
