package com.aldeto.screencheck.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.core.LiveDeviceCapabilities
import com.aldeto.screencheck.session.DeviceRole

/** Device processing detail — capabilities and what this device is running. */
@Composable private fun DeviceBody(
    caps: LiveDeviceCapabilities,
    graph: AppGraph,
    state: EngineState,
    role: DeviceRole,
) {
    Text("Device processing", color = HudColors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    Text(caps.preferredMode.title, color = HudColors.ready, fontWeight = FontWeight.SemiBold)
    Text(caps.preferredMode.detail, color = HudColors.inkDim, fontSize = 13.sp)

    SectionTitle("This device")
    // Values are truncated, not rounded. A resolution scale of 0.666 shows as "66%", and 29.97 fps
    // shows as "29 fps".
    val rows = listOf(
        "Camera source" to state.sourceName,
        "World tracking (ARCore)" to
            if (caps.supportsWorldTracking) "Available · ${state.trackingState}" else "Not available",
        "Depth (ARCore Depth API)" to
            if (caps.supportsDepth) (if (state.depthActive) "Depth assist on" else "Available")
            else "Not available",
        "Time-of-flight sensor" to if (caps.hasHardwareDepthSensor) "Present" else "None",
        "Person segmentation" to
            if (caps.supportsPersonSegmentation) "ML Kit (on device)" else "Not available",
        "Smart background" to caps.smartBackgroundSource.title,
        "Performance tier" to caps.performanceTier.title,
        "Working image" to "${state.workingWidth}×${state.workingHeight} · " +
            "${(state.resolutionScale * 100.0).toInt()}%",
        "Preview" to "${state.framesPerSecond.toInt()} fps" +
            if (state.thermalReduced) " · reduced while hot" else "",
    )
    rows.forEach { (label, value) ->
        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
            // The label takes all spare width, which pushes each value to the right edge.
            Text(label, color = HudColors.inkDim, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text(value, color = HudColors.ink, fontSize = 13.sp)
        }
    }

    SectionTitle("Role")
    // Any role other than CAMERA is labelled "Monitor". Picking a role goes straight to the
    // session.
    Segmented(DeviceRole.entries, role, { if (it == DeviceRole.CAMERA) "Camera" else "Monitor" },
        selectedColor = HudColors.ready, modifier = Modifier.fillMaxWidth()) { graph.session.setRole(it) }

    SectionTitle("About Screen Check")
    Text("Version 3.2 (13) for Android", color = HudColors.ink, fontSize = 13.sp)
    Text("Screen Check is a previsualisation tool. The live key, light match, depth-of-field " +
        "and spill figures are on-set estimates to guide decisions, not final-pixel results. " +
        "All camera processing, segmentation and the optional AI review run on this device; " +
        "nothing is uploaded.",
        color = HudColors.inkDim, fontSize = 12.sp)
    Text("Harbor Lane Labs", color = HudColors.inkFaint, fontSize = 11.sp)
}

/** Sheet for sharing this device's stream with a Monitor. */
@Composable fun MonitorShareSheet(graph: AppGraph, onDismiss: () -> Unit) {
    // Recomposes whenever the broadcaster publishes new state, so counters and health stay current
    // while the sheet is open.
    val broadcast by graph.broadcaster.state.collectAsState()
    // Seeded once from the feed's current rate and kept locally, so the Stepper shows the chosen
    // value at once. The rate is truncated, so 29.97 reads as 29.
    var fps by remember { mutableStateOf(graph.feed.framesPerSecond.toInt()) }

    HudSheet(onDismiss) {
        Text("Share this device", color = HudColors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "Stream this device's correction to a Screen Check Monitor on the same network. " +
                "Nothing leaves the local network.",
            color = HudColors.inkDim, fontSize = 13.sp,
        )

        SectionTitle("Video")
        Segmented(
            options = listOf(NdiEncoder.Quality.Standard, NdiEncoder.Quality.Proxy),
            selected = broadcast.quality,
            label = { it.title },
            modifier = Modifier.fillMaxWidth(),
        ) { Hud.haptic(); graph.broadcaster.setQuality(it) }
        Text(broadcast.quality.detail, color = HudColors.inkDim, fontSize = 12.sp)

        SectionTitle("Frame rate")
        // Allowed range is 15 to 60 fps. Each step updates the local value and the feed's target
        // rate together, so the two stay in step.
        Stepper("Frames", fps, 15..60, { "$it fps" }) { fps = it; graph.feed.setTargetFps(it.toDouble()) }

        SectionTitle("Announce to Monitors on")
        Segmented(
            options = com.aldeto.screencheck.monitor.NetworkClass.entries,
            selected = broadcast.network,
            label = { it.title },
            selectedColor = HudColors.ready,
            modifier = Modifier.fillMaxWidth(),
        ) { Hud.haptic(); graph.broadcaster.setAllowedNetwork(it) }

        SectionTitle("Send")
        Segmented(
            options = ShareTarget.entries,
            selected = broadcast.target,
            label = { it.title },
            selectedColor = HudColors.ready,
            modifier = Modifier.fillMaxWidth(),
        ) { Hud.haptic(); graph.broadcaster.setTarget(it) }
        Text(broadcast.target.detail, color = HudColors.inkDim, fontSize = 12.sp)

        // Only Metered and Obstructed show a notice. Idle and Live leave the sheet unchanged, and
        // the when must still list every BroadcastHealth value.
        when (broadcast.health) {
            BroadcastHealth.Metered -> Notice(
                "This connection looks metered or expensive, so the NDI stream is paused. " +
                    "The USB Live Link still works.", Severity.Warning,
            )
            BroadcastHealth.Obstructed -> Notice(
                "The network keeps dropping frames. Lowering the quality or frame rate usually fixes it.",
                Severity.Warning,
            )
            BroadcastHealth.Idle, BroadcastHealth.Live -> {}
        }

        if (broadcast.active) {
            // Stopping ends both the broadcaster and the link before the sheet closes, so neither
            // transport keeps sending once sharing is stopped here.
            PrimaryButton("Stop sharing") {
                graph.broadcaster.stopBroadcasting()
                graph.link.stop()
                onDismiss()
            }
            Text(
                "${broadcast.framesSent} frames sent · ${broadcast.dropped} dropped",
                color = HudColors.inkFaint, fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // While not sharing, this sheet offers no start control. The settings above still
            // apply to the next broadcast.
            Text(
                "Start from the Monitor tab when the link is up — NDI first, USB if the network " +
                    "is unavailable. This sheet only changes how the stream is sent.",
                color = HudColors.inkFaint, fontSize = 12.sp,
            )
        }
    }
}
