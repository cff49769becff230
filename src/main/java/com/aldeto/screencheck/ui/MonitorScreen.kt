/*
 * Shows the monitor side of a camera link: a full-screen picture fed by graph.receiver, a camera
 * picker while unconnected, and a heads-up overlay once connected. The receiver's state flow
 * drives the whole screen, and remembered local state holds the picture settings, view size,
 * TextureView, orientation notice and a half-second clock. The frame size, picture settings,
 * camera screen aspect, view size and TextureView together key one effect that rebuilds the view's
 * transform through pictureMatrix. The receiver is started when the screen enters composition and
 * handed to MonitorReceiverDisposable when it leaves.
 */
package com.aldeto.screencheck.ui

import android.graphics.Matrix
import android.view.TextureView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.core.MonitorCameraOrientation
import com.aldeto.screencheck.core.MonitorPictureFraming
import com.aldeto.screencheck.core.MonitorPictureMath
import com.aldeto.screencheck.core.MonitorPictureOrientation
import com.aldeto.screencheck.core.MonitorPictureRotation
import com.aldeto.screencheck.core.MonitorPictureSettings
import com.aldeto.screencheck.core.MonitorPictureSize
import com.aldeto.screencheck.core.RectD
import com.aldeto.screencheck.core.SizeD
import com.aldeto.screencheck.session.DeviceRole
import kotlinx.coroutines.delay

/**
 * Draws the monitor screen for graph.receiver and also lets the user switch the session to Camera
 * mode from the picker or the settings menu.
 */
@Composable
fun MonitorScreen(graph: AppGraph) {
    val receiver = graph.receiver
    val state by receiver.state.collectAsState()
    // When true, the overlay with name, status chips and settings is shown; any tap on the screen
    // flips it.
    var chrome by remember { mutableStateOf(true) }
    var menu by remember { mutableStateOf(false) }
    // Local picture choices only; a change here re-keys the transform effect below, so the matrix
    // is rebuilt.
    var picture by remember { mutableStateOf(MonitorPictureSettings()) }
    // Held as a MutableState object so the surface listener made once in the factory can write to
    // it. It starts at 1x1 so pictureMatrix never divides by a zero view size before the surface
    // reports its real size.
    val viewSizeState = remember { mutableStateOf(SizeD(1.0, 1.0)) }
    val viewSize by viewSizeState
    var textureView by remember { mutableStateOf<TextureView?>(null) }
    var orientationNotice by remember { mutableStateOf<String?>(null) }
    var lastOrientation by remember { mutableStateOf<MonitorCameraOrientation?>(null) }
    // Zero until the first tick; used only to recompose the recording timer about twice a second.
    var clockNow by remember { mutableStateOf(0L) }

    // Keyed on Unit, so the receiver is started once per entry into composition, not on every
    // recomposition.
    DisposableEffect(Unit) {
        receiver.start()
        MonitorReceiverDisposable(receiver)
    }
    // Runs until the screen leaves composition, which cancels the coroutine and ends the loop.
    LaunchedEffect(Unit) {
        while (true) {
            clockNow = System.nanoTime()
            delay(500L)
        }
    }

    // Restarting on every frame size change cancels any notice wait still running. The first
    // orientation seen only records itself, and a null orientation leaves lastOrientation as it
    // was, so no notice is raised for either case.
    LaunchedEffect(state.frameWidth, state.frameHeight) {
        val orientation = MonitorCameraOrientation.of(state.frameWidth.toDouble(), state.frameHeight.toDouble())
            ?: return@LaunchedEffect
        val previous = lastOrientation
        // Kept before the wait, which a new frame size cancels.
        lastOrientation = orientation
        if (previous != null && previous != orientation) {
            orientationNotice = orientation.turnNotice(picture.orientation)
            // Cleared even when cancelled; a further turn sets its own notice.
            try { delay(3_000) } finally { orientationNotice = null }
        }
    }

    // Re-runs whenever any input to the matrix changes, including the TextureView once the factory
    // creates it. A frameWidth of 0 means no frame size is known yet, so the view keeps its
    // current transform.
    LaunchedEffect(state.frameWidth, state.frameHeight, picture, viewSize, state.status?.screenAspect, textureView) {
        val view = textureView ?: return@LaunchedEffect
        if (state.frameWidth == 0) return@LaunchedEffect
        view.setTransform(
            pictureMatrix(
                frame = SizeD(state.frameWidth.toDouble(), state.frameHeight.toDouble()),
                settings = picture,
                screenAspect = state.status?.screenAspect,
                view = viewSize,
            ),
        )
    }

    // The black background shows wherever the fitted picture leaves bars.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black).clickable { chrome = !chrome },
    ) {
        // The factory runs once, so the listener and the textureView state are set a single time
        // per view.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                TextureView(context).also { view ->
                    // Keeps the view size current and hands the surface to the receiver.
                    view.surfaceTextureListener = MonitorSurfaceListener(receiver, viewSizeState)
                    textureView = view
                }
            },
        )
        // When the state holds a JPEG it is drawn over the TextureView. Only the size setting
        // affects it: FILL crops to cover, anything else fits inside. Framing, orientation and
        // rotation are not applied to it.
        state.jpeg?.let { jpeg ->
            Image(
                bitmap = jpeg.asImageBitmap(),
                contentDescription = "Camera picture",
                modifier = Modifier.fillMaxSize(),
                contentScale = if (picture.size == MonitorPictureSize.FILL) {
                    ContentScale.Crop
                } else {
                    ContentScale.Fit
                },
            )
        }
        // A 4 dp record-coloured border frames the whole screen while the camera reports
        // recording.
        if (state.status?.isRecording == true) {
            Box(
                modifier = Modifier.fillMaxSize().border(4.dp, HudColors.record),
            )
        }
        // The picker is shown only while there is neither a connection nor a reconnect in
        // progress, so it never covers the reconnect chip.
        if (state.connectedTo == null && !state.reconnecting) {
            Column(
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Monitor", color = HudColors.ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    if (state.cameras.isEmpty()) "Looking for cameras on this network…" else "Cameras nearby",
                    color = HudColors.inkDim,
                )
                // One button per discovered camera; connecting goes by the camera's name.
                state.cameras.forEach { camera ->
                    Button(onClick = { receiver.connect(camera.name) }, modifier = Modifier.padding(4.dp)) {
                        Text(camera.name)
                    }
                }
                state.issue?.let { Text(it, color = HudColors.warning, fontSize = 12.sp) }
                TextButton(onClick = { graph.session.setRole(DeviceRole.CAMERA) }) { Text("Use Camera mode") }
            }
        }
        if (state.reconnecting) {
            HudChipCentered("Reconnecting to ${state.connectedTo ?: "camera"}…")
        }
        orientationNotice?.let { notice ->
            Box(modifier = Modifier.align(Alignment.Center)) { HudChip(notice) }
        }
        // The overlay also stays up while reconnecting, so the menu's Disconnect can stop the
        // retry.
        if (chrome && (state.connectedTo != null || state.reconnecting)) {
            val status = state.status
            Column(modifier = Modifier.safeDrawingPadding().padding(12.dp), horizontalAlignment = Alignment.Start) {
                Row(
                    modifier = Modifier.glass().padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(state.connectedTo ?: "", color = HudColors.ink, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(8.dp))
                    status?.let {
                        if (it.isRecording) {
                            // The status timestamp is subtracted from clockNow in seconds, and the
                            // difference goes to recordingSeconds. For example, 125 elapsed
                            // seconds shows as "2:05".
                            val elapsed = it.recordingSeconds((clockNow / 1_000_000_000.0) - state.statusReceivedAt).toInt()
                            HudChip(
                                "● REC %d:%02d · SC %s · TK %d".format(elapsed / 60, elapsed % 60, it.scene, it.take),
                                Color.White,
                                HudColors.record,
                            )
                        } else {
                            HudChip("SC ${it.scene} · TK ${it.take}")
                        }
                        Spacer(Modifier.width(6.dp))
                        // The chip is shown with a no-op click handler, so it is display only
                        // here.
                        ReadinessChip(it.readiness) {}
                    }
                    Spacer(Modifier.width(6.dp))
                    // Left is the rate frames actually arrive at; right is the rate the camera
                    // reports, or 0 with no status.
                    Text(
                        text = "${state.receivedFps.toInt()}/${status?.framesPerSecond ?: 0} fps · ${state.codec?.title.orEmpty()}",
                        color = HudColors.inkDim,
                        fontSize = 11.sp,
                    )
                    Box {
                        IconButton(onClick = { menu = true }) {
                            Icon(Icons.Default.Settings, contentDescription = "Monitor settings", tint = HudColors.ink)
                        }
                        // Picking a picture option does not set menu to false, so the menu stays
                        // open and several options can be changed in turn. Disconnect and the mode
                        // switch do close it first.
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            // Each group marks its current choice with a leading check and
                            // replaces only its own field through copy.
                            MonitorPictureFraming.entries.forEach { framing ->
                                DropdownMenuItem(
                                    text = { Text((if (picture.framing == framing) "✓ " else "") + framing.title) },
                                    onClick = { picture = picture.copy(framing = framing) },
                                )
                            }
                            HorizontalDivider()
                            MonitorPictureSize.entries.forEach { size ->
                                DropdownMenuItem(
                                    text = { Text((if (picture.size == size) "✓ " else "") + size.title) },
                                    onClick = { picture = picture.copy(size = size) },
                                )
                            }
                            HorizontalDivider()
                            MonitorPictureOrientation.entries.forEach { orientation ->
                                DropdownMenuItem(
                                    text = { Text((if (picture.orientation == orientation) "✓ " else "") + orientation.title) },
                                    onClick = { picture = picture.copy(orientation = orientation) },
                                )
                            }
                            HorizontalDivider()
                            MonitorPictureRotation.entries.forEach { rotation ->
                                DropdownMenuItem(
                                    text = { Text((if (picture.rotation == rotation) "✓ " else "") + rotation.title) },
                                    onClick = { picture = picture.copy(rotation = rotation) },
                                )
                            }
                            HorizontalDivider()
                            DropdownMenuItem(text = { Text("Disconnect") }, onClick = {
                                menu = false
                                receiver.disconnect()
                            })
                            DropdownMenuItem(text = { Text("Switch to Camera mode") }, onClick = {
                                menu = false
                                graph.session.setRole(DeviceRole.CAMERA)
                            })
                        }
                    }
                }
                status?.topIssue?.let {
                    Text(
                        it,
                        color = HudColors.warning,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 6.dp).glass().padding(8.dp),
                    )
                }
                // Shown only when a status exists and reports not live; a missing status shows
                // nothing.
                if (status?.isLive == false) {
                    Text("Camera paused", color = HudColors.inkDim, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                }
            }
        }
    }
}

@Composable
private fun HudChipCentered(text: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        HudChip(text)
    }
}

/**
 * Builds the TextureView transform that shows the chosen crop of the frame, rotated and then
 * scaled to fit or fill the view, centred. The steps run in a fixed order: undo the view's
 * stretch, centre the crop on the origin, rotate, scale, then move it to the view centre.
 * Reordering them would rotate or scale about the wrong point.
 */
fun pictureMatrix(frame: SizeD, settings: MonitorPictureSettings, screenAspect: Double?, view: SizeD): Matrix {
    // CAMERA_SCREEN narrows the frame to the area cameraScreenRect derives from the screen aspect.
    // Any other framing uses the whole frame.
    val framed = if (settings.framing == MonitorPictureFraming.CAMERA_SCREEN) {
        MonitorPictureMath.cameraScreenRect(frame, screenAspect)
    } else {
        RectD(0.0, 0.0, frame.width, frame.height)
    }
    // heldRect works in coordinates local to the framed area, so the next step shifts it by the
    // framed origin into frame pixels.
    val local = MonitorPictureMath.heldRect(SizeD(framed.width, framed.height), settings.orientation)
    val crop = RectD(
        x = framed.x + local.x,
        y = framed.y + local.y,
        width = local.width,
        height = local.height,
    )
    // At 90 or 270 degrees the crop lies sideways on screen, so its width and height swap before
    // scaling.
    val turned = settings.rotation.clockwiseDegrees % 180 == 90
    val displayWidth = if (turned) crop.height else crop.width
    val displayHeight = if (turned) crop.width else crop.height
    // With a crop of the whole 1920x1080 frame, no rotation and a 1000x1000 view, FIT takes
    // min(0.521, 0.926) = 0.521 and shows bars, while FILL takes 0.926 and cuts off the sides.
    val scale = if (settings.size == MonitorPictureSize.FILL) {
        maxOf(view.width / displayWidth, view.height / displayHeight)
    } else {
        minOf(view.width / displayWidth, view.height / displayHeight)
    }
    return Matrix().apply {
        // By default a TextureView stretches the buffer across the whole view. Scaling by frame
        // over view turns view coordinates back into frame pixels, so the later steps work in
        // pixels. For example, a 1920x1080 frame in a 960x540 view scales by 2 on each axis.
        setScale((frame.width / view.width).toFloat(), (frame.height / view.height).toFloat())
        postTranslate((-crop.midX).toFloat(), (-crop.midY).toFloat())
        postRotate(settings.rotation.clockwiseDegrees.toFloat())
        postScale(scale.toFloat(), scale.toFloat())
        // The crop centre was moved to the origin, so this final shift puts it at the view centre.
        postTranslate((view.width / 2.0).toFloat(), (view.height / 2.0).toFloat())
    }
}
