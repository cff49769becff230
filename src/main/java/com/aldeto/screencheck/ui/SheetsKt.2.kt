package com.aldeto.screencheck.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.core.MonitorFrameGate
import com.aldeto.screencheck.record.TakeResult

@Composable
fun MonitorShareSheet(graph: AppGraph, onDismiss: () -> Unit) {
    // A default BroadcastState is shown until the broadcaster's state emits its first value.
    val broadcast by graph.broadcaster.state.collectAsState(BroadcastState())
    // Read from the feed once, on first composition. The segment callback below updates this copy
    // and the feed together, so the highlighted rate matches what the feed uses.
    var fps by remember { mutableStateOf(graph.feed.framesPerSecond) }
    HudSheet(onDismiss) {
        Text("Director's Monitor", color = HudColors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Text("Streams the clean composite to up to four phones or tablets running Screen Check as Monitor, on the same Wi-Fi. iPhone monitors work too.",
            color = HudColors.inkDim, fontSize = 12.sp)

        // Turning on starts the broadcaster before enabling the feed; turning off disables the
        // feed before stopping the broadcaster. Either way, this toggle never leaves the feed
        // enabled while the broadcaster is stopped.
        ToggleRow("Share to Monitors", broadcast.sharing, HudColors.ready,
            onChange = { on ->
                if (on) { graph.broadcaster.start(graph.deviceName); graph.feed.enabled = true }
                else { graph.feed.enabled = false; graph.broadcaster.stop() }
            })

        SectionTitle("Frame rate")
        Segmented(MonitorFrameGate.SUPPORTED_FRAME_RATES, fps, { "$it fps" }, HudColors.ready, Modifier.fillMaxWidth()) { value ->
            fps = value
            graph.feed.framesPerSecond = value
        }

        // The warning line appears only while issue is non-null.
        broadcast.issue?.let { Text(it, color = HudColors.warning, fontSize = 12.sp) }

        SectionTitle("Watching", broadcast.codec.title)
        if (broadcast.viewers.isEmpty()) {
            Text("No monitors yet.", color = HudColors.inkDim, fontSize = 12.sp)
        }
        broadcast.viewers.forEach { viewer ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${viewer.name} · ${viewer.sent} sent · ${viewer.dropped} dropped",
                    modifier = Modifier.weight(1f), color = HudColors.ink, fontSize = 13.sp)
                // Disconnects by id, not by name, so viewers with the same name are told apart.
                TextButton(onClick = { graph.broadcaster.disconnect(viewer.id) }) { Text("Drop", color = HudColors.danger) }
            }
        }
        Text("Anyone nearby running Screen Check can watch while sharing is on.",
            color = HudColors.inkFaint, fontSize = 11.sp)
    }
}

@Composable
fun TakeSavedSheet(take: TakeResult, onDismiss: () -> Unit) {
    val context = LocalContext.current
    HudSheet(onDismiss) {
        takeSavedContent(take, context)
    }
}
