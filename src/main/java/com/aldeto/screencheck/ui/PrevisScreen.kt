/*
 * Builds the live preview screen: camera touch surface, framing guides, heads-up bars, record
 * controls and the sheets opened from them. PrevisScreen collects the engine, session, broadcaster
 * and activity flows and keeps the UI flags in remembered state holders. It passes the holders
 * themselves to PrevisScreenContent, the menus and the take helpers, so callbacks made once still
 * read the current values when they run. A take starts and stops through toggleTake, from either
 * the record button or the hardware keys. Stopping is asynchronous: the recorder's callback
 * reaches onTakeStopped, which clears the recording flag, advances the slate and opens the
 * take-saved sheet. One sheet state picks which sheet, if any, is drawn above the preview.
 */
package com.aldeto.screencheck.ui

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FilterFrames
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.MainActivity
import com.aldeto.screencheck.core.CinemaFrameLines
import com.aldeto.screencheck.core.CleanPlateStatus
import com.aldeto.screencheck.core.DeviceFieldOfView
import com.aldeto.screencheck.core.FalseColorScale
import com.aldeto.screencheck.core.KeyCheckIssue
import com.aldeto.screencheck.core.LiveMatteMode
import com.aldeto.screencheck.core.LivePreviewInspection
import com.aldeto.screencheck.core.LivePrevisPreferences
import com.aldeto.screencheck.core.LivePrevisSettings
import com.aldeto.screencheck.core.LiveSessionState
import com.aldeto.screencheck.core.MonitorStatus
import com.aldeto.screencheck.core.PrevisBackgroundPreset
import com.aldeto.screencheck.core.ReadinessScore
import com.aldeto.screencheck.core.SC
import com.aldeto.screencheck.core.ShotList
import com.aldeto.screencheck.core.SizeD
import com.aldeto.screencheck.core.SlateMetadata
import com.aldeto.screencheck.core.WaveformData
import com.aldeto.screencheck.core.WaveformMode
import com.aldeto.screencheck.engine.EngineState
import com.aldeto.screencheck.engine.LivePrevisEngine
import com.aldeto.screencheck.export.Exports
import com.aldeto.screencheck.monitor.BroadcastState
import com.aldeto.screencheck.record.TakeConfiguration
import com.aldeto.screencheck.record.TakeResult
import com.aldeto.screencheck.session.ScreenCheckSession
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Collects each flow once and keeps it as a State object as well as a delegated value. The State
 * objects are handed to helpers that run later from clicks, key presses and engine callbacks, so
 * those read the current engine state, slate and shot list rather than the values captured at
 * composition. The sheet is drawn after the preview box, so it sits above the preview and the HUD.
 */
@Composable
fun PrevisScreen(
    activity: MainActivity,
    graph: AppGraph,
    onShowPlan: () -> Unit,
    landscapeRig: Boolean,
) {
    val engine = graph.engine
    val session = graph.session
    // Kept as a State, not only through the `state` delegate below, because toggleTake, the
    // clean-plate button and the report menu entry read engineState.value when they run, not when
    // the screen was composed.
    val engineState = engine.state.collectAsState()
    val state by engineState
    val live by session.live.collectAsState()
    // toggleTake and onTakeStopped read the slate through this holder. The scene and take numbers
    // in a take configuration, and the take number that is advanced, are therefore the ones
    // current when the take starts or stops.
    val slateState = session.slate.collectAsState()
    val slate by slateState
    val shotListState = session.shotList.collectAsState()
    val broadcastState = graph.broadcaster.state.collectAsState()
    val externalState = activity.externalDisplayConnected.collectAsState()

    val settings = live.settings
    // The accent follows the matte mode. It colours the status dot in the top bar and the mode
    // selector, so both change as soon as the session's settings change.
    val accent = HudColors.accent(settings.matteMode)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Only one sheet can be open at a time, and NONE means no sheet. Every sheet's dismiss
    // callback sets this back to NONE. Any screen code holding the holder can switch straight from
    // one sheet to another.
    val sheetState = remember { mutableStateOf(PrevisSheet.NONE) }
    var sheet by sheetState
    val tapModeState = remember { mutableStateOf(TapMode.NONE) }
    var tapMode by tapModeState
    val cleanFeedState = remember { mutableStateOf(false) }
    // While true, PrevisScreenContent returns right after the exit chip, so no HUD and no guides
    // are drawn.
    val touchLockedState = remember { mutableStateOf(false) }
    // In the code here it is read only in clean feed, where it decides whether the exit chip
    // shows. Entering clean feed sets it to true so the chip appears first.
    val showChromeState = remember { mutableStateOf(true) }
    val menuOpenState = remember { mutableStateOf(false) }
    val backgroundMenuState = remember { mutableStateOf(false) }
    // Holds the take's start time in milliseconds. toggleTake overwrites it when a take begins.
    // The REC chip shows (now − takeStart) / 1000 as elapsed seconds.
    val takeStartState = remember { mutableLongStateOf(graph.recorder.startedAt.time) }
    val takeStart by takeStartState
    // Starts from the recorder's own state (as takeStart does), so a take already in progress shows
    // as recording, with its own elapsed time, when the screen is composed again.
    val recordingState = remember { mutableStateOf(graph.recorder.isRecording) }
    val recording by recordingState
    // Stays null until the first take stops successfully. onTakeStopped stores the result here
    // before it opens the TAKE_SAVED sheet, so that sheet has a result to show.
    val lastTakeState = remember { mutableStateOf<TakeResult?>(null) }
    val lastTake by lastTakeState
    // Advanced every 250 ms by the clock effect below, and only while recording. When idle it
    // keeps its last value, and the REC chip that reads it is not drawn.
    val nowState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var now by nowState

    // Photo and video plate pickers.
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> uri?.let { session.adoptPlate(it, isVideo = false) } }
    // Each launcher hands the chosen uri to the session as the plate, with isVideo telling it
    // which kind. A cancelled pick returns a null uri, so nothing is adopted.
    val pickVideo = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> uri?.let { session.adoptPlate(it, isVideo = true) } }

    // A plate problem the session reports (a failed import, a scene's missing plate file) shows
    // once, then is cleared so it does not show again when the screen is composed again.
    val plateIssue by session.plateIssue.collectAsState()
    // Keyed on the issue value. Clearing it sets a new value, null, which relaunches the effect
    // once, and then the let block does nothing. A new issue after that is shown again.
    LaunchedEffect(plateIssue) {
        plateIssue?.let {
            toast(context, it)
            session.clearPlateIssue()
        }
    }

    // The camera and volume keys start and stop a take while this screen shows. Keyed on the
    // settings, which the handler holds as a value.
    DisposableEffect(settings) {
        // When settings change, the previous effect's returned disposable runs before this one
        // installs a new handler. The disposable also runs when the screen leaves composition. The
        // handler gets the same state holders as the record button, so a key press and a tap lead
        // to the same take logic.
        hardwareCaptureEffect(
            activity, graph, settings, recordingState, session, lastTakeState, slateState, sheetState,
            context, engineState, shotListState, takeStartState,
        )
    }

    // Take elapsed clock.
    LaunchedEffect(recording) {
        // Keyed on recording, so it restarts when a take starts or stops. When recording turns
        // false the running loop is cancelled and the new run never enters it. Each write to now
        // recomposes the REC chip, so its seconds lag by at most about 250 ms.
        while (recording) {
            now = System.currentTimeMillis()
            delay(250)
        }
    }

    // Publish monitor status whenever its inputs change.
    val configuration = LocalConfiguration.current
    val widthDp = configuration.screenWidthDp
    val heightDp = configuration.screenHeightDp
    // Short side over long side, so the value is at most 1 in either orientation. For example, 411
    // × 891 dp gives 411 / 891 ≈ 0.461. The coerceAtLeast(1) makes a 0 × 0 configuration give 0.0
    // instead of dividing by zero.
    val aspect = minOf(widthDp, heightDp).toDouble() / maxOf(widthDp, heightDp).coerceAtLeast(1)
    // Each key change sends exactly one MonitorStatus. isLive is true only for the Running and
    // Demo sessions. topIssue is the first issue's title, or null when there are no issues, and
    // issueCount is 0 then.
    LaunchedEffect(
        state.readiness, slate, recording, settings.matteMode,
        state.issues, state.session, aspect,
    ) {
        // recordingSeconds and framesPerSecond are read only when one of the effect keys
        // changes. The broadcast status does not tick with the 250 ms clock.
        graph.broadcaster.update(
            MonitorStatus(
                cameraName = graph.deviceName,
                scene = slate.scene,
                take = slate.take,
                isLive = state.session == LiveSessionState.Running ||
                    state.session == LiveSessionState.Demo,
                isRecording = recording,
                recordingSeconds = if (recording) (System.currentTimeMillis() - takeStart) / 1000.0 else 0.0,
                readiness = state.readiness,
                topIssue = state.issues.firstOrNull()?.title,
                issueCount = state.issues.size,
                matteMode = settings.matteMode.raw,
                framesPerSecond = graph.feed.framesPerSecond.roundToInt(),
                screenAspect = aspect,
            ),
        )
    }

    // BoxWithConstraints supplies the pixel constraints that PrevisScreenContent uses as the view
    // size when mapping taps and guides.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        PrevisScreenContent(
            engine, session, context, settings, engineState, tapModeState, cleanFeedState,
            touchLockedState, showChromeState, sheetState, accent, landscapeRig, recordingState,
            nowState, takeStartState, slateState, externalState, broadcastState, menuOpenState,
            onShowPlan, graph, activity, shotListState, scope, backgroundMenuState, pickPhoto,
            pickVideo, lastTakeState,
        )
    }

    // Drawn after the preview content, so whichever sheet is open covers the HUD. Each branch's
    // dismiss returns the state to NONE.
    when (sheet) {
        // Choosing a tap mode closes the inspector in the same step, so the next tap on the
        // preview goes to the picker and not to the sheet. Scenes switches straight to the scenes
        // sheet.
        PrevisSheet.INSPECTOR -> InspectorSheet(
            graph = graph,
            onDismiss = { sheet = PrevisSheet.NONE },
            onTapMode = { mode ->
                tapMode = mode
                sheet = PrevisSheet.NONE
            },
            onPickPhoto = { pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            onPickVideo = { pickVideo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) },
            onScenes = { sheet = PrevisSheet.SCENES },
            onPlan = onShowPlan,
        )
        PrevisSheet.READINESS -> ReadinessSheet(graph) { sheet = PrevisSheet.NONE }
        PrevisSheet.SETUP -> SetupSheet(
            activity = activity,
            graph = graph,
            onDismiss = { sheet = PrevisSheet.NONE },
        )
        PrevisSheet.SCENES -> ScenesSheet(
            graph = graph,
            recording = recording,
            onDismiss = { sheet = PrevisSheet.NONE },
        )
        PrevisSheet.DEVICE -> DeviceSheet(graph) { sheet = PrevisSheet.NONE }
        PrevisSheet.MONITOR -> MonitorShareSheet(graph) { sheet = PrevisSheet.NONE }
        // After a successful stop, lastTake is already set when this branch runs. If no result is
        // stored, this branch draws nothing while the sheet state stays TAKE_SAVED.
        PrevisSheet.TAKE_SAVED -> lastTake?.let { take ->
            TakeSavedSheet(take) { sheet = PrevisSheet.NONE }
        }
        PrevisSheet.HQ_KEY -> HighQualityKeySheet(graph) { sheet = PrevisSheet.NONE }
        PrevisSheet.NONE -> {}
    }
}

// Content of the PrevisScreen's BoxWithConstraints: the live preview touch
// surface, guides, the HUD bars and the touch-lock overlay.
@Composable
private fun BoxWithConstraintsScope.PrevisScreenContent(
    engine: LivePrevisEngine,
    session: ScreenCheckSession,
    context: Context,
    settings: LivePrevisSettings,
    state: State<EngineState>,
    tapModeState: MutableState<TapMode>,
    cleanFeedState: MutableState<Boolean>,
    touchLockedState: MutableState<Boolean>,
    showChromeState: MutableState<Boolean>,
    sheetState: MutableState<PrevisSheet>,
    accent: Color,
    landscapeRig: Boolean,
    recordingState: MutableState<Boolean>,
    nowState: MutableLongState,
    takeStartState: MutableLongState,
    slateState: State<SlateMetadata>,
    externalState: State<Boolean>,
    broadcastState: State<BroadcastState>,
    menuOpenState: MutableState<Boolean>,
    onShowPlan: () -> Unit,
    graph: AppGraph,
    activity: MainActivity,
    shotListState: State<ShotList>,
    scope: CoroutineScope,
    backgroundMenuState: MutableState<Boolean>,
    pickPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickVideo: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    lastTake: MutableState<TakeResult?>,
) {
    // Delegates over the holders passed in. Writes through them, such as sheet = … or menuOpen =
    // …, update the same state that PrevisScreen and the helpers read.
    var tapMode by tapModeState
    var cleanFeed by cleanFeedState
    var touchLocked by touchLockedState
    var showChrome by showChromeState
    var sheet by sheetState
    val recording by recordingState
    val slate by slateState
    val external by externalState
    val broadcast by broadcastState
    var menuOpen by menuOpenState
    val shotList by shotListState
    var backgroundMenu by backgroundMenuState

    // The constraints are in pixels, so the view size and the mapping between image and view below
    // are in pixels, not dp.
    val viewW = constraints.maxWidth.toDouble()
    val viewH = constraints.maxHeight.toDouble()
    // The engine's working size is raised to at least 1 × 1. Before the engine reports a frame,
    // the width and height are 0, which is what toggleTake checks for, and the mapping would
    // otherwise divide by zero.
    val workingSize = SizeD(
        state.value.workingWidth.coerceAtLeast(1).toDouble(),
        state.value.workingHeight.coerceAtLeast(1).toDouble(),
    )

    // The tap handler reads the lock, clean-feed, chrome, tap-mode and sheet state when a tap lands,
    // so it is made again only when the view or working size changes.
    val tapHandler = remember(viewW, viewH, workingSize) {
        PrevisTapHandler(
            viewW, viewH, workingSize, engine, touchLockedState, cleanFeedState, showChromeState,
            tapModeState, session, context, sheetState,
        )
    }
    // Live camera behind — taps on it sample, keep or toggle chrome.
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(tapHandler, tapHandler),
    )

    // The guides need the working image size as well as the view size, because the frame lines are
    // given in image coordinates and must be mapped into the view.
    if (!cleanFeed) GuidesOverlay(settings, state.value.fieldOfView, workingSize, SizeD(viewW, viewH))

    // Clean feed shows only the camera and, while showChrome is true, the exit chip. The guides,
    // the HUD and the touch-lock overlay are all skipped.
    if (cleanFeed) {
        if (showChrome) {
            // Exit also sets showChrome back to true, so the HUD comes back and the next
            // clean-feed entry starts with the chip visible.
            HudChip("Exit Clean Feed", onClick = { cleanFeed = false; showChrome = true })
            // The exit chip hides itself again after a while.
            LaunchedEffect(Unit) {
                // Keyed on Unit, so the delay starts when the chip enters composition. It is
                // cancelled if the chip leaves first, for example when Exit Clean Feed is tapped.
                hideChromeAfterDelay(showChromeState)
            }
        }
        // Everything below, including the touch-lock overlay, is drawn only outside clean feed.
        return
    }

    // ---- Top HUD row ----
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = 14.dp, vertical = 6.dp),
    ) {
        // Top bar
        Row(
            Modifier.fillMaxWidth().glass().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot takes the matte mode's accent colour, so it changes colour when the mode
            // changes.
            Box(Modifier.size(9.dp).background(accent, CircleShape))
            Spacer(Modifier.width(8.dp))
            Text(
                "SCREEN CHECK",
                color = HudColors.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.2.sp,
                maxLines = 1,
            )
            Spacer(Modifier.width(8.dp))
            if (recording) {
                // Integer division drops the milliseconds. For example, now − takeStart = 125 400
                // ms gives 125 s, which the chip shows as "● REC 2:05".
                val elapsed = ((nowState.longValue - takeStartState.longValue) / 1000L).toInt()
                HudChip("● REC %d:%02d".format(elapsed / 60, elapsed % 60), color = Color.White, background = HudColors.record)
            } else {
                // Outside a take the chip shows the slate's scene and take number, and tapping it
                // opens the scenes sheet. While recording, the REC chip takes its place and cannot
                // be tapped.
                HudChip("SC ${slate.scene} · TK ${slate.take}", onClick = { sheet = PrevisSheet.SCENES })
            }
            // The weighted spacer pushes the fps readout, status icons, sharing chip and menu to
            // the right end of the bar.
            Spacer(Modifier.weight(1f))
            // On a landscape rig the fps readout only fits on wide views.
            if (!landscapeRig || viewW > 900.0) {
                Text("${(state.value.framesPerSecond).roundToInt()} fps", color = HudColors.inkDim, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
            // StatusIcon draws nothing when its condition is false, so only the conditions that
            // hold take up space. The mic shows only while recording with scratch audio enabled.
            StatusIcon(state.value.thermalReduced, Icons.Filled.Thermostat, "Preview reduced while the device cools")
            StatusIcon(state.value.exposureLocked, Icons.Filled.Lock, "Exposure and white balance locked")
            StatusIcon(recording && settings.recordScratchAudio, Icons.Filled.Mic, "Recording scratch audio", HudColors.record)
            StatusIcon(external, Icons.Filled.Tv, "External monitor connected")
            if (broadcast.sharing) {
                // With no viewers the chip reads "SHARING". With three viewers, for example, it
                // reads "3 WATCHING".
                val watch = if (broadcast.viewers.isEmpty()) "SHARING" else "${broadcast.viewers.size} WATCHING"
                HudChip(watch, color = HudColors.ready)
            }
            // Overflow menu.
            Box {
                // Opening only sets menuOpen. The dropdown below reads it, and a dismiss or any
                // entry sets it back to false.
                IconButton(onClick = { menuOpen = true }) {
                    Icon(
                        Icons.Filled.MoreVert,
                        "Camera and app info",
                        tint = HudColors.ink,
                        modifier = Modifier.size(20.dp),
                    )
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // The menu receives the state holders rather than values, so its entries
                    // change the sheet, clean feed, chrome and touch lock directly.
                    HudMenu(
                        landscapeRig, onShowPlan, context, graph, state, menuOpenState, sheetState,
                        cleanFeedState, showChromeState, touchLockedState,
                    )
                }
            }
        }

        Spacer(Modifier.height(6.dp))

        // Readiness micro-strip (right below top bar)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A tap on the score opens the readiness sheet. The score itself comes from the engine
            // state and is null until a value is reported.
            ReadinessChip(state.value.readiness, onClick = { sheet = PrevisSheet.READINESS })
            Spacer(Modifier.width(6.dp))
            // The plate chip is shown only once a clean plate has some state. It is ready-coloured
            // while the plate is usable and warning-coloured otherwise, for example while
            // capturing or after the camera moved.
            if (state.value.cleanPlate.state != CleanPlateStatus.State.None) {
                HudChip(
                    cleanPlateLabel(state.value.cleanPlate),
                    if (state.value.cleanPlate.isUsable) HudColors.ready else HudColors.warning,
                )
            }
        }

        // Takes up the remaining height, which keeps the control dock at the bottom of the safe
        // area.
        Spacer(Modifier.weight(1f))

        // Bottom control dock
        Column(
            Modifier.widthIn(max = 732.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Waveform
            if (settings.showWaveform && state.value.waveform.columns > 0) {
                // Shown only when the setting is on and the engine has produced waveform columns.
                // Waveform itself also stops drawing when the columns or bins are zero.
                Waveform(state.value.waveform, Modifier.fillMaxWidth().height(80.dp).glass(RoundedCornerShape(10.dp)))
                Spacer(Modifier.height(6.dp))
            }
            // The legend matches the colours of the false-colour inspection view, so it is drawn
            // only in that mode.
            if (settings.inspection == LivePreviewInspection.FALSE_COLOR) {
                FalseColorLegend()
                Spacer(Modifier.height(6.dp))
            }
            // A picker mode shows its hint in place of the matte status.
            val hint: String? = when (tapMode) {
                TapMode.NONE -> null
                TapMode.SAMPLE -> "Tap bare screen to sample its colour"
                TapMode.KEEP -> "Tap a prop or person to keep it in every mode"
            }
            // The chip turns ready-coloured when the matte is ready or a picker hint is showing.
            // Otherwise it shows the engine status in ink colour.
            HudChip(hint ?: statusText(state.value, settings.matteMode), color = if (state.value.matteReady || hint != null) HudColors.ready else HudColors.ink)

            Spacer(Modifier.height(8.dp))

            // Mode segmented control
            Segmented(
                options = LiveMatteMode.entries,
                selected = settings.matteMode,
                label = { it.title },
                accent = accent,
                modifier = Modifier.fillMaxWidth(),
                onSelect = { m ->
                    session.updateSettings { it.copy(matteMode = m) }
                },
            )

            Spacer(Modifier.height(8.dp))

            // Bottom bar
            Row(
                Modifier.fillMaxWidth().glass().padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Per-shot background plate.
                Box {
                    // Labelled with the current shot's plate title. It opens the background menu,
                    // whose entries change the plate through the session.
                    BarButton(Icons.Filled.Landscape, shotList.current.plate.title, onClick = { backgroundMenu = true })
                    DropdownMenu(expanded = backgroundMenu, onDismissRequest = { backgroundMenu = false }) {
                        PrevisBackgroundMenuItems(pickPhoto, pickVideo, session, backgroundMenuState, sheetState)
                    }
                }
                // The label and the action follow cleanPlate.exists. An existing plate is cleared,
                // and otherwise a new capture starts.
                BarButton(
                    Icons.Filled.ViewInAr,
                    if (state.value.cleanPlate.exists) "Plate ✓" else "Clean plate",
                    onClick = { cleanPlateToggle(engine, state, context) },
                )
                // Passes the holders rather than values, so toggleTake reads the current slate,
                // shot list and engine state when the button is pressed.
                RecordButton(recording, onClick = {
                    toggleTake(
                        graph,
                        settings,
                        activity,
                        recordingState,
                        session,
                        lastTake,
                        slateState,
                        sheetState,
                        context,
                        state,
                        shotListState,
                        takeStartState,
                    )
                })
                // The engine answers the still later, so the click returns at once. The slate is
                // read when the still is saved.
                BarButton(Icons.Filled.PhotoCamera, "Still", onClick = { stillCapture(engine, scope, context, slateState) })
                // When a different sheet is open, Tools switches straight to the inspector. Only
                // when the inspector is already open does it close.
                BarButton(Icons.Filled.Tune, "Tools", onClick = { sheet = if (sheet == PrevisSheet.INSPECTOR) PrevisSheet.NONE else PrevisSheet.INSPECTOR })
            }
        }
    }

    // Touch-lock overlay: swallows touches until a press-and-hold unlocks.
    if (touchLocked) {
        // Drawn last, so it lies over the whole HUD and takes every touch. The Lock Touch menu
        // entry is the only place in the code here that sets touchLocked to true.
        Box(
            Modifier
                .fillMaxSize()
                // The key is Unit because touchLocked is written through state, so the
                // detector never needs a restart. Unlocking here uses the library's long-press
                // timeout.
                .pointerInput(Unit, remember { PrevisLongPressHandler(touchLockedState) }),
            contentAlignment = Alignment.Center,
        ) {
            HudChip("Touch locked · press and hold to unlock")
        }
    }
}

// Entries of the overflow menu, with their click handling.
@Composable
private fun HudMenu(
    landscapeRig: Boolean,
    onShowPlan: () -> Unit,
    context: Context,
    graph: AppGraph,
    state: State<EngineState>,
    menuOpen: MutableState<Boolean>,
    sheet: MutableState<PrevisSheet>,
    cleanFeed: MutableState<Boolean>,
    showChrome: MutableState<Boolean>,
    touchLocked: MutableState<Boolean>,
) {
            // Every menu entry closes the menu before it acts. A sheet or a report then starts
            // with the dropdown already dismissed, and dismissing from outside also clears
            // menuOpen.
                // The Plan entry exists only on a landscape rig; on any other rig the menu starts
                // at Readiness.
                if (landscapeRig) {
                    MenuItem("Plan", Icons.Filled.Straighten) { setMenuOpen(menuOpen, false); onShowPlan() }
                }
                // Each entry sets menuOpen to false before it acts, so the menu is closed when the
                // sheet, report or mode it starts takes over.
                MenuItem("Readiness & AI Review", Icons.Filled.Checklist) {
                    setMenuOpen(menuOpen, false)
                    setSheet(sheet, PrevisSheet.READINESS)
                }
                // The report is built asynchronously by makeTakeReport, so the menu closes at once
                // and the PDF share appears later.
                MenuItem("Take Report (PDF)", Icons.Filled.Description) {
                    setMenuOpen(menuOpen, false)
                    // The report is built from the issues in the engine state at the click.
                    // Any result message is shown as a toast.
                    makeTakeReport(context, graph, state.value.issues) { toast(context, it) }
                }
                MenuItem("High Quality Key", Icons.Filled.AutoAwesome) {
                    setMenuOpen(menuOpen, false)
                    setSheet(sheet, PrevisSheet.HQ_KEY)
                }
                HorizontalDivider()
                // Entering clean feed also sets showChrome to true, so the exit chip shows first
                // and then hides itself after its delay.
                MenuItem("Clean Feed", Icons.Filled.FilterFrames) {
                    setMenuOpen(menuOpen, false)
                    cleanFeed.value = true
                    showChrome.value = true
                }
                MenuItem("Director's Monitor", Icons.Filled.SettingsInputAntenna) {
                    setMenuOpen(menuOpen, false)
                    setSheet(sheet, PrevisSheet.MONITOR)
                }
                // Locking has no matching menu entry, because the overlay covers the menu. A press
                // and hold on the overlay clears the lock.
                MenuItem("Lock Touch", Icons.Filled.Lock) {
                    setMenuOpen(menuOpen, false)
                    touchLocked.value = true
                }
                HorizontalDivider()
                // Opens the same scenes sheet as the slate chip and the background menu's browse
                // entry.
                MenuItem("Scenes", Icons.Filled.List) {
                    setMenuOpen(menuOpen, false)
                    setSheet(sheet, PrevisSheet.SCENES)
                }
                MenuItem("Slate, Framing & Quality", Icons.Filled.Tune) {
                    setMenuOpen(menuOpen, false)
                    setSheet(sheet, PrevisSheet.SETUP)
                }
                MenuItem("Device & About", Icons.Filled.Info) {
                    setMenuOpen(menuOpen, false)
                    setSheet(sheet, PrevisSheet.DEVICE)
                }
}

// Entries of the background menu: the presets, the user's own photo or video, and the scene browser.
@Composable
private fun ColumnScope.PrevisBackgroundMenuItems(
    pickPhoto: androidx.activity.compose.ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickVideo: androidx.activity.compose.ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    session: ScreenCheckSession,
    backgroundMenu: MutableState<Boolean>,
    sheet: MutableState<PrevisSheet>
) {
    // Each preset closes the menu and then hands the preset to the session, which changes the
    // current shot's plate.
    for (preset in PrevisBackgroundPreset.entries) {
            DropdownMenuItem(
                text = { Text(preset.title) },
                onClick = { setBackgroundMenu(backgroundMenu, false); session.usePreset(preset) }
            )
        }
        HorizontalDivider()
        // Closes the menu first, then opens the photo picker limited to images. The chosen uri
        // arrives in PrevisScreen's pickPhoto callback.
        DropdownMenuItem(
            text = { Text("Use my photo...") },
            onClick = {
                setBackgroundMenu(backgroundMenu, false)
                pickPhoto.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            },
            leadingIcon = { Icon(Icons.Filled.Image, null) }
        )
        // Does the same as the photo entry but with a video-only request, through pickVideoClick.
        DropdownMenuItem(
            text = { Text("Use my own video...") },
            onClick = { pickVideoClick(pickVideo, backgroundMenu) },
            leadingIcon = { Icon(Icons.Filled.Movie, null) }
        )
        // Opens the scenes sheet, the same one reached from the slate chip and the Scenes menu
        // entry.
        DropdownMenuItem(
            text = { Text("Browse backgrounds...") },
            onClick = { setBackgroundMenu(backgroundMenu, false); setSheet(sheet, PrevisSheet.SCENES) },
            leadingIcon = { Icon(Icons.Filled.Wallpaper, null) }
        )
}

// Readers and writers for the preview screen's state holders.

private fun engineStateOf(state: State<EngineState>): EngineState = state.value

private fun livePrevisOf(live: State<LivePrevisPreferences>): LivePrevisPreferences = live.value

/**
 * Used by toggleTake and onTakeStopped, so the slate is read when those run and not when the
 * handler was created.
 */
fun slateOf(slate: State<SlateMetadata>): SlateMetadata = slate.value

private fun shotListOf(shotList: State<ShotList>): ShotList = shotList.value

private fun broadcastOf(broadcast: State<BroadcastState>): BroadcastState = broadcast.value

private fun isExternalOf(external: State<Boolean>): Boolean = external.value

fun sheetOf(sheet: MutableState<PrevisSheet>): PrevisSheet = sheet.value

/**
 * The write goes through the MutableState, so every composable that reads the sheet recomposes,
 * whichever helper did the writing.
 */
fun setSheet(sheet: MutableState<PrevisSheet>, value: PrevisSheet) {
    sheet.value = value
}

fun tapModeOf(tapMode: MutableState<TapMode>): TapMode = tapMode.value

fun setTapMode(tapMode: MutableState<TapMode>, mode: TapMode) {
    tapMode.value = mode
}

fun cleanFeedOf(cleanFeed: MutableState<Boolean>): Boolean = cleanFeed.value

private fun setCleanFeed(cleanFeed: MutableState<Boolean>, value: Boolean) {
    cleanFeed.value = value
}

fun touchLockedOf(touchLocked: MutableState<Boolean>): Boolean = touchLocked.value

fun setTouchLocked(touchLocked: MutableState<Boolean>, value: Boolean) {
    touchLocked.value = value
}

fun showChromeOf(showChrome: MutableState<Boolean>): Boolean = showChrome.value

fun setShowChrome(showChrome: MutableState<Boolean>, value: Boolean) {
    showChrome.value = value
}

private fun menuOpenOf(menuOpen: MutableState<Boolean>): Boolean = menuOpen.value

private fun setMenuOpen(menuOpen: MutableState<Boolean>, value: Boolean) {
    menuOpen.value = value
}

private fun backgroundMenuOf(backgroundMenu: MutableState<Boolean>): Boolean = backgroundMenu.value

private fun setBackgroundMenu(backgroundMenu: MutableState<Boolean>, value: Boolean) {
    backgroundMenu.value = value
}

private fun takeStartOf(takeStart: MutableLongState): Long = takeStart.longValue

private fun setTakeStart(takeStart: MutableLongState, value: Long) {
    takeStart.longValue = value
}

private fun recordingOf(recording: MutableState<Boolean>): Boolean = recording.value

private fun setRecording(recording: MutableState<Boolean>, value: Boolean) {
    recording.value = value
}

private fun lastTakeOf(lastTake: MutableState<TakeResult>): TakeResult = lastTake.value

/**
 * Takes the nullable holder created in PrevisScreen but only ever stores a non-null result.
 */
private fun setLastTake(lastTake: MutableState<TakeResult?>, result: TakeResult) {
    lastTake.value = result
}

private fun nowOf(now: MutableLongState): Long = now.longValue

private fun setNow(now: MutableLongState, value: Long) {
    now.longValue = value
}

/**
 * Used for the screen's short messages: plate issues, take and still failures, clean-plate success
 * and report errors.
 */
fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/**
 * Reached from both the record button and the hardware keys. It branches on the recorder's own
 * isRecording rather than the UI flag, so both paths agree on whether a take is running. Stopping
 * is asynchronous: the UI flag stays true until the recorder calls back into onTakeStopped.
 * Starting sets the clock and the flag only after recorder.start returns.
 */
private fun toggleTake(
    graph: AppGraph,
    settings: LivePrevisSettings,
    activity: MainActivity,
    recording: MutableState<Boolean>,
    session: ScreenCheckSession,
    lastTake: MutableState<TakeResult?>,
    slate: State<SlateMetadata>,
    sheet: MutableState<PrevisSheet>,
    context: Context,
    state: State<EngineState>,
    shotList: State<ShotList>,
    takeStart: MutableLongState,
) {
    if (graph.recorder.isRecording) {
        graph.recorder.stop { outcome -> onTakeStopped(recording, session, lastTake, slate, sheet, context, outcome) }
        return
    }
    // Nothing to record until the engine reports a working size.
    if (engineStateOf(state).workingWidth == 0) {
        toast(context, "The preview has no frame to record yet.")
        return
    }
    // The permission request is only launched here, and start follows at once. The result of the
    // request is not awaited before the take begins.
    if (settings.recordScratchAudio) {
        activity.requestMicrophone.launch(Manifest.permission.RECORD_AUDIO)
    }
    // The frame rate is the preview quality's target for the device's performance tier, capped at
    // 30. For example, a target of 60 records at 30, and 24 stays 24. A blank shot name is passed
    // as null. The metadata map holds the matte settings, plate, lens and processing mode as
    // strings.
    graph.recorder.start(
        TakeConfiguration(
            slateOf(slate).scene,
            slateOf(slate).take,
            shotListOf(shotList).current.id,
            shotListOf(shotList).current.name.takeIf(String::isNotBlank),
            settings.previewQuality.targetFramesPerSecond(
                graph.engine.capabilities.performanceTier,
            ).coerceAtMost(30.0),
            engineStateOf(state).workingWidth,
            engineStateOf(state).workingHeight,
            settings.recordMattePass,
            settings.recordScratchAudio,
            mapOf(
                "matteMode" to settings.matteMode.raw,
                "keyStrength" to SC.fmt(settings.keyStrength, 2),
                "edgeSoftness" to SC.fmt(settings.edgeSoftness, 2),
                "despill" to SC.fmt(settings.despill, 2),
                "plate" to shotListOf(shotList).current.plate.kind,
                "plateName" to shotListOf(shotList).current.plate.title,
                "lens" to settings.lens.summary,
                "processing" to graph.engine.capabilities.preferredMode.title,
            ),
            graph.deviceName,
        ),
    )
    // The clock starts from the moment start returns, not from the recorder's own start time. The
    // flag is set last, so the REC chip appears with a fresh start time.
    setTakeStart(takeStart, System.currentTimeMillis())
    setRecording(recording, true)
}

/**
 * Clears the recording flag for both outcomes. On success it stores the result before it opens
 * TAKE_SAVED, so the sheet has a take to show, and it advances the take number through the
 * session. On failure it shows the exception's message, or a fixed text when there is none.
 */
private fun onTakeStopped(
    recording: MutableState<Boolean>,
    session: ScreenCheckSession,
    lastTake: MutableState<TakeResult?>,
    slate: State<SlateMetadata>,
    sheet: MutableState<PrevisSheet>,
    context: Context,
    outcome: Result<TakeResult>,
) {
    setRecording(recording, false)
    outcome.onSuccess { result ->
        setLastTake(lastTake, result)
        session.setSlate(slateOf(slate).incrementTake())
        setSheet(sheet, PrevisSheet.TAKE_SAVED)
    }
    outcome.onFailure { toast(context, it.message ?: "The take could not be saved.") }
}

/**
 * Installs a lambda on the activity that captures this settings value, which is why the effect is
 * keyed on settings. The returned HardwareCaptureDisposable(activity) is the effect's dispose
 * result.
 */
private fun DisposableEffectScope.hardwareCaptureEffect(
    activity: MainActivity,
    graph: AppGraph,
    settings: LivePrevisSettings,
    recording: MutableState<Boolean>,
    session: ScreenCheckSession,
    lastTake: MutableState<TakeResult?>,
    slate: State<SlateMetadata>,
    sheet: MutableState<PrevisSheet>,
    context: Context,
    state: State<EngineState>,
    shotList: State<ShotList>,
    takeStart: MutableLongState,
): DisposableEffectResult {
    activity.onHardwareCapture = {
        toggleTake(
            graph,
            settings,
            activity,
            recording,
            session,
            lastTake,
            slate,
            sheet,
            context,
            state,
            shotList,
            takeStart,
        )
    }
    return HardwareCaptureDisposable(activity)
}

/**
 * Closes the background menu, then opens the picker limited to videos. The uri reaches
 * PrevisScreen's pickVideo callback.
 */
private fun pickVideoClick(
    pickVideo: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    backgroundMenu: MutableState<Boolean>
) {
    backgroundMenu.value = false
    pickVideo.launch(
        PickVisualMediaRequest(
            ActivityResultContracts.PickVisualMedia.VideoOnly
        )
    )
}

/**
 * Reads the engine state at the moment of the click to decide between clearing and capturing. Only
 * a successful capture shows a message, and a failed capture shows none.
 */
private fun cleanPlateToggle(engine: LivePrevisEngine, engineState: State<EngineState>, context: Context) {
    val state = engineState.value
    if (state.cleanPlate.exists) {
        engine.clearCleanPlate()
    } else {
        engine.captureCleanPlate { result ->
            if (result.isSuccess) {
                toast(context, "Clean plate captured")
            }
        }
    }
}

/**
 * The bitmap is saved in a coroutine on the screen's remembered scope, which Compose cancels when
 * the screen leaves composition. A failure toasts the exception's message.
 */
private fun stillCapture(
    engine: LivePrevisEngine,
    scope: CoroutineScope,
    context: Context,
    slateState: State<SlateMetadata>
) {
    engine.captureStill { result ->
        if (result.isSuccess) {
            val bitmap: Bitmap = result.getOrThrow()
            scope.launch {
                saveScreenshot(context, bitmap, slateState)
            }
        }
        result.exceptionOrNull()?.let { e ->
            toast(context, e.message ?: "")
        }
    }
}

/**
 * For example, progress 0.42 reads "PLATE 42%", and a drift of 3.14° reads "PLATE · CAMERA MOVED
 * 3.1°". String.format uses the default locale, so the decimal mark can be a comma. None gives an
 * empty label, and the caller does not draw the chip then.
 */
private fun cleanPlateLabel(status: CleanPlateStatus): String = when (val s = status.state) {
    is CleanPlateStatus.State.Capturing -> "PLATE ${(s.progress * 100.0).roundToInt()}%"
    CleanPlateStatus.State.Ready -> "PLATE ✓"
    CleanPlateStatus.State.CameraMoved ->
        "PLATE · CAMERA MOVED ${String.format("%.1f", status.driftDegrees)}°"

    CleanPlateStatus.State.None -> ""
}

/**
 * Returns before drawing anything when the condition is false, so a hidden icon takes up no space
 * in the bar.
 */
@Composable
private fun StatusIcon(
    visible: Boolean,
    icon: ImageVector,
    description: String,
    tint: Color = HudColors.inkDim
) {
    if (!visible) return
    Icon(
        imageVector = icon,
        contentDescription = description,
        modifier = Modifier
            .padding(horizontal = 3.dp)
            .size(16.dp),
        tint = tint
    )
}

/**
 * Coverage is shown as a whole percentage, and only for Running and Demo. For example, Running,
 * chroma, matte ready and coverage 0.873 give "SCREEN LOCKED · 87%". Demo, non-chroma and not
 * ready give "DEMO FRAME · FINDING SUBJECT · 87%". Failed shows its message, and any other state
 * shows its title in capitals.
 */
private fun statusText(state: EngineState, mode: LiveMatteMode): String {
    val coverage = " · ${(state.coverage * 100.0).roundToInt()}%"
    return when (val s = state.session) {
        LiveSessionState.Running, LiveSessionState.Demo -> {
            val prefix = if (s == LiveSessionState.Demo) "DEMO FRAME · " else ""
            val label = when {
                mode.isChroma && state.matteReady -> "SCREEN LOCKED"
                mode.isChroma -> "FINDING SCREEN"
                state.matteReady -> "SUBJECT ISOLATED"
                else -> "FINDING SUBJECT"
            }
            prefix + label + coverage
        }

        is LiveSessionState.Failed -> "CAMERA ERROR · ${s.message}"
        else -> s.title.uppercase()
    }
}

/**
 * Used by every overflow-menu entry: a title with a leading icon whose content description is
 * null.
 */
@Composable
private fun MenuItem(title: String, icon: ImageVector, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(title) },
        onClick = onClick,
        leadingIcon = { Icon(icon, contentDescription = null) }
    )
}

/**
 * The clickable modifier comes before the padding, so the 4 dp padding is part of the touch area.
 * The width is capped at 76 dp, and the label is cut to one line.
 */
@Composable
private fun BarButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(4.dp)
            .widthIn(max = 76.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(22.dp), tint = HudColors.ink)
        Text(label, color = HudColors.inkDim, fontSize = 10.sp, maxLines = 1)
    }
}

/**
 * The clickable modifier follows the 6 dp padding, so only the inner 46 dp responds, not the outer
 * ring of the 58 dp button. While recording, the inner mark becomes a 22 dp rounded square. At
 * rest it is a 44 dp circle.
 */
@Composable
private fun RecordButton(recording: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .size(58.dp)
            .border(3.dp, Color.White, CircleShape)
            .padding(6.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .size(if (recording) 22.dp else 44.dp)
                .background(
                    HudColors.record,
                    if (recording) RoundedCornerShape(5.dp) else CircleShape,
                ),
        )
    }
}

/**
 * A null score shows "Checking…" dimmed. From 90 up it is ready-coloured, from 70 to 89
 * warning-coloured, and below 70 critical. For example, 95, 75 and 50 give ready, warning and
 * critical.
 */
@Composable
fun ReadinessChip(score: Int?, onClick: () -> Unit) {
    val value = when (score) {
        null -> "Checking…"
        else -> "$score · ${ReadinessScore.verdict(score)}"
    }
    val color = when {
        score == null -> HudColors.inkDim
        score >= 90 -> HudColors.ready
        score >= 70 -> HudColors.warning
        else -> HudColors.critical
    }
    HudChip(value, color, onClick = onClick)
}

// Draws the framing guides on the preview: frame lines, the mask outside the
// framing box, thirds grid and centre marker.
@Composable
private fun GuidesOverlay(
    settings: LivePrevisSettings,
    fov: DeviceFieldOfView?,
    image: SizeD,
    view: SizeD
) {
    // Draws four layers in order: frame lines, framing guide, thirds grid and centre marker. Each
    // later layer is drawn over the earlier ones, and each one depends only on its own setting.
    Canvas(Modifier.fillMaxSize()) {
        // Cinema frame lines.
        val lens = settings.lens
        if (lens.showFrameLines && fov != null) {
            // make can return null, and then no frame lines are drawn. viewRect maps the frame's
            // normalized rectangle from image space into view pixels.
            CinemaFrameLines.make(lens, fov.horizontal, fov.vertical)?.let { frame ->
                val rect = CinemaFrameLines.viewRect(frame.normalizedRect, image, view)
                // A frame larger than the device's view is outlined with dashes and is not dimmed.
                // A frame that fits gets a solid outline and a dimmed surround.
                val dash = if (frame.exceedsDeviceView) PathEffect.dashPathEffect(floatArrayOf(18f, 12f)) else null
                // Darken outside the frame when it fits within the device view.
                if (!frame.exceedsDeviceView) {
                    val dim = Color.Black.copy(alpha = 0.45f)
                    val l = rect.minX.toFloat(); val t = rect.minY.toFloat()
                    val r = rect.maxX.toFloat(); val b = rect.maxY.toFloat()
                    // The top and bottom strips span the full width. The left and right strips
                    // cover only the frame's height, so no area is dimmed twice. Each size is
                    // clamped at 0, so a frame edge past the canvas gives an empty strip rather
                    // than a negative size.
                    drawRect(dim, topLeft = Offset.Zero, size = Size(size.width, t.coerceAtLeast(0f)))
                    drawRect(dim, topLeft = Offset(0f, b), size = Size(size.width, (size.height - b).coerceAtLeast(0f)))
                    drawRect(dim, topLeft = Offset(0f, t), size = Size(l.coerceAtLeast(0f), rect.height.toFloat()))
                    drawRect(dim, topLeft = Offset(r, t), size = Size((size.width - r).coerceAtLeast(0f), rect.height.toFloat()))
                }
                drawRect(
                    color = Color.White,
                    topLeft = Offset(rect.minX.toFloat(), rect.minY.toFloat()),
                    size = Size(rect.width.toFloat(), rect.height.toFloat()),
                    style = Stroke(width = 2f, pathEffect = dash)
                )
            }
        }

        // Framing guide: dim the area outside the target aspect and draw its border.
        settings.framingGuide.aspectRatio?.let { target ->
            val canvasRatio = size.width / size.height
            val guideW: Float; val guideH: Float
            // Fits the target aspect inside the canvas. For example, a 1080 × 2340 canvas has a
            // ratio of about 0.46. A 2.39 target is wider, so the guide is 1080 wide and 1080 /
            // 2.39 ≈ 451.9 tall, with top = (2340 − 451.9) / 2 ≈ 944.1.
            if (target > canvasRatio) { guideW = size.width; guideH = (size.width / target).toFloat() }
            else { guideH = size.height; guideW = (size.height * target).toFloat() }
            val left = (size.width - guideW) / 2f
            val top = (size.height - guideH) / 2f
            // The mask's opacity comes from the settings, unlike the fixed 0.45 dim used for the
            // frame lines.
            val mask = Color.Black.copy(alpha = settings.framingMaskOpacity.toFloat())
            // The same four-strip layout as the frame-line dimming. Because the guide always fits
            // inside the canvas, none of the sizes can go negative.
            drawRect(mask, topLeft = Offset.Zero, size = Size(size.width, top))
            drawRect(mask, topLeft = Offset(0f, top + guideH), size = Size(size.width, size.height - top - guideH))
            drawRect(mask, topLeft = Offset(0f, top), size = Size(left, guideH))
            drawRect(mask, topLeft = Offset(left + guideW, top), size = Size(size.width - left - guideW, guideH))
            drawRect(Color.White.copy(alpha = 0.7f), topLeft = Offset(left, top), size = Size(guideW, guideH), style = Stroke(1.5f))
        }

        if (settings.showThirdsGrid) {
            // i = 1 and 2 give lines at one third and two thirds of each dimension.
            for (i in 1..2) {
                drawLine(Color.White.copy(alpha = 0.35f), Offset(size.width * i / 3f, 0f), Offset(size.width * i / 3f, size.height), 1f)
                drawLine(Color.White.copy(alpha = 0.35f), Offset(0f, size.height * i / 3f), Offset(size.width, size.height * i / 3f), 1f)
            }
        }
        if (settings.showCenterMarker) {
            // Two crossing lines, each 36 px long, centred on the canvas.
            val c = Offset(size.width / 2f, size.height / 2f)
            drawLine(Color.White, c.copy(x = c.x - 18f), c.copy(x = c.x + 18f), strokeWidth = 2f)
            drawLine(Color.White, c.copy(y = c.y - 18f), c.copy(y = c.y + 18f), strokeWidth = 2f)
        }
    }
}

/**
 * Appends "L" when locked and "A" otherwise, and uses the tertiary container colour when locked.
 */
@Composable
private fun LockChip(label: String, locked: Boolean, onClick: () -> Unit) {
    AssistChip(
        onClick = onClick,
        label = { Text(if (locked) "$label L" else "$label A", fontWeight = FontWeight.Black) },
        colors = AssistChipDefaults.assistChipColors(
            containerColor = if (locked) MaterialTheme.colorScheme.tertiaryContainer else MaterialTheme.colorScheme.surfaceContainerHighest
        )
    )
}

/**
 * Formats with one decimal in the default locale.
 */
private fun fmtF(v: Double) = String.format("%.1f", v)

@Composable
fun Waveform(data: WaveformData, modifier: Modifier) {
    Canvas(modifier) {
        // Five horizontal reference lines, the middle one brighter.
        for (level in 0..4) {
            // level 0 to 4 gives y = h, 0.75h, 0.5h, 0.25h and 0, and level 2 is the middle line.
            val y = size.height * (1f - level / 4f)
            drawLine(
                Color.White.copy(alpha = if (level == 2) 0.22f else 0.12f),
                Offset(0f, y),
                Offset(size.width, y),
                strokeWidth = 1f,
            )
        }
        // The reference lines are still drawn for empty data. Only the intensity cells are
        // skipped.
        if (data.columns == 0 || data.bins == 0) return@Canvas
        val columnWidth = size.width / data.columns.toFloat()
        val binHeight = size.height / data.bins.toFloat()
        // LUMA mode uses its own tint, and every other mode draws in white.
        val tint = if (data.mode == WaveformMode.LUMA) Color(0xFF8CFF9E) else Color.White
        for (column in 0 until data.columns) {
            for (bin in 0 until data.bins) {
                // The intensities are stored column by column, and bin 0 is drawn at the bottom.
                // For example, with 64 bins, column 3 and bin 10 read index 3 × 64 + 10 = 202.
                val intensity = data.intensities[column * data.bins + bin]
                // Cells at 0.02 or below are skipped. The others use the intensity as alpha, and
                // the extra 0.4 px on each cell overlaps its neighbours so no seams show.
                if (intensity <= 0.02f) continue
                drawRect(
                    tint.copy(alpha = intensity),
                    topLeft = Offset(column * columnWidth, size.height - (bin + 1) * binHeight),
                    size = Size(columnWidth + 0.4f, binHeight + 0.4f),
                )
            }
        }
    }
}

@Composable
fun FalseColorLegend() {
    Row(Modifier.fillMaxWidth().glass(RoundedCornerShape(6.dp)), horizontalArrangement = Arrangement.Start) {
        // Each band gets an equal share of the width. Its background is built from the band's red,
        // green and blue values as float components, and its text colour from usesDarkText.
        for (band in FalseColorScale.bands) {
            Text(
                band.range,
                modifier = Modifier
                    .weight(1f)
                    .background(Color(band.red.toFloat(), band.green.toFloat(), band.blue.toFloat()))
                    .padding(vertical = 3.dp),
                color = if (band.usesDarkText) Color.Black else Color.White,
                fontSize = 8.sp,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}

/**
 * The issues come from the click, while the snapshot arrives later from the engine. On success the
 * PDF is built on a new thread so the caller is not blocked. A failed snapshot goes to the toast
 * callback with its message or a fixed text.
 */
private fun makeTakeReport(context: Context, graph: AppGraph, issues: List<KeyCheckIssue>, toast: (String) -> Unit) {
    graph.engine.captureKeySnapshot { result ->
        result.onSuccess { snapshot ->
            Thread {
                // Settings, slate, scene and engine statistics are read when the worker thread
                // runs, which is after the snapshot arrives, not at the click.
                val s = graph.session.settings
                val slate = graph.session.slate.value
                val settingsText = listOf(
                    "Strength ${"%.2f".format(s.keyStrength)} · Edge ${"%.2f".format(s.edgeSoftness)} · Despill ${"%.2f".format(s.despill)}",
                    "Plate ${graph.session.currentScene.plate.title} · ${s.backgroundTracking.title} · ${s.lens.summary}",
                )
                // Coverage 0.9 gives "Coverage 90%". A null screen distance maps to null and is
                // dropped by filterNotNull.
                val statsText = graph.engine.state.value.let { listOf(
                    "Coverage ${(it.coverage * 100.0).roundToInt()}%",
                    "Preview ${it.framesPerSecond.roundToInt()} fps",
                    it.measuredScreenDistance?.let { distance -> "Depth screen distance ${"%.2f".format(distance)} m" },
                ).filterNotNull() }
                val file = Exports.takeReport(
                    context,
                    snapshot.preview,
                    snapshot.alphaHint,
                    slate.scene,
                    slate.take,
                    s.matteMode.accessibilityTitle,
                    graph.engine.capabilities.preferredMode.title,
                    settingsText,
                    issues,
                    statsText,
                    graph.session.report(),
                )
                // Posted to the main looper, so sharing runs on the main thread rather than on the
                // worker thread that built the file.
                Handler(Looper.getMainLooper()).post { Exports.share(context, file, "application/pdf", "Take report") }
            }.start()
        }.onFailure { error ->
            toast(error.message ?: "The report could not be made.")
        }
    }
}
