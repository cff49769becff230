package com.aldeto.screencheck.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.MainActivity
import com.aldeto.screencheck.core.LiveSessionState
import com.aldeto.screencheck.core.MonitorStatus
import com.aldeto.screencheck.record.TakeResult

@Composable
fun PrevisScreen(
    activity: MainActivity,
    graph: AppGraph,
    onShowPlan: () -> Unit,
    landscapeRig: Boolean,
) {
    val engine = graph.engine
    val session = graph.session
    val state by engine.state.collectAsState()
    val live by session.live.collectAsState()
    val slate by session.slate.collectAsState()
    val shotList by session.shotList.collectAsState()
    val broadcast by graph.broadcaster.state.collectAsState()
    val external by activity.externalDisplayConnected.collectAsState()

    val settings = live.settings
    val accent = HudColors.accent(settings.matteMode)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var sheet by remember { mutableStateOf(PrevisSheet.NONE) }
    var tapMode by remember { mutableStateOf(TapMode.NONE) }
    var cleanFeed by remember { mutableStateOf(false) }
    var touchLocked by remember { mutableStateOf(false) }
    var showChrome by remember { mutableStateOf(true) }
    var menuOpen by remember { mutableStateOf(false) }
    var backgroundMenu by remember { mutableStateOf(false) }
    var takeStart by remember { mutableLongStateOf(0L) }
    // Starts from the recorder's own state, so a take already in progress shows as recording when
    // the screen is composed again.
    var recording by remember { mutableStateOf(graph.recorder.isRecording()) }
    var lastTake by remember { mutableStateOf<TakeResult?>(null) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Photo and video plate pickers.
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> uri?.let { session.adoptPlate(it, isVideo = false) } }
    // A cancelled picker returns a null uri, and then no plate is adopted.
    val pickVideo = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> uri?.let { session.adoptPlate(it, isVideo = true) } }

    // Start the engine once the camera permission is confirmed.
    DisposableEffect(Unit) {
        // DisposableEffect(Unit) runs each time the screen enters composition, so this check keeps
        // an engine that is already running from being started again. Without camera permission
        // the demo feed runs instead.
        if (!engine.isRunning) {
            val hasPermission = ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED
            if (hasPermission) engine.startWebcam(session.settings.cameraSource) else engine.startDemo()
        }
        // Nothing is stopped here, so the engine keeps running after this screen leaves
        // composition.
        onDispose { }
    }

    // Take elapsed clock.
    LaunchedEffect(recording) {
        // Changing recording cancels and restarts this effect, which ends the loop. The 250 ms
        // tick updates the on-screen elapsed time four times a second.
        while (recording) {
            now = System.currentTimeMillis()
            delay(250)
        }
    }

    // Publish monitor status whenever its inputs change.
    val configuration = LocalConfiguration.current
    val widthDp = configuration.screenWidthDp
    val heightDp = configuration.screenHeightDp
    // Width and height are ordered before dividing, so the ratio is always at most 1 whatever the
    // orientation. For example, 411 by 891 dp gives 411 / 891 ≈ 0.461. coerceAtLeast(1) keeps a
    // zero-sized configuration from dividing by zero.
    val aspect = minOf(widthDp, heightDp).toDouble() / maxOf(widthDp, heightDp).coerceAtLeast(1)
    LaunchedEffect(
        state.readiness, slate, recording, settings.matteMode,
        state.issues, state.session, aspect,
    ) {
        // takeElapsed and fps are read only when one of the effect keys changes. The broadcast
        // status does not tick with the 250 ms clock.
        graph.broadcaster.update(
            MonitorStatus(
                deviceName = graph.deviceName,
                scene = slate.scene,
                take = slate.take,
                isLive = state.session == LiveSessionState.Running ||
                    state.session == LiveSessionState.Demo,
                isRecording = recording,
                takeElapsed = if (recording) (System.currentTimeMillis() - takeStart) / 1000.0 else 0.0,
                readiness = state.readiness,
                topIssue = state.issues.firstOrNull()?.title,
                issueCount = state.issues.size,
                matte = settings.matteMode.raw,
                fps = graph.feed.framesPerSecond.roundToInt(),
                aspect = aspect,
            ),
        )
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Whether the rig's aspect fits the output frame; otherwise the take crops.
        val rigFitsFrame = isWider(engine.rigAspect(), settings.aspectRatio)
        PrevisViewfinder(
            state = state,
            engine = engine,
            tapMode = tapMode,
            cleanFeed = cleanFeed,
            touchLocked = touchLocked,
            showChrome = showChrome,
            matte = settings.matteMode,
            recording = recording,
            takeElapsed = if (recording) (now - takeStart) / 1000.0 else 0.0,
            readinessScore = state.readiness,
            scene = slate.scene,
            take = slate.take,
            outputAspect = settings.aspectRatio,
            rigAspect = engine.rigAspect(),
            rigFitNotice = if (rigFitsFrame) null else "Output mode can crop",
            externalDisplayConnected = external,
            monitorName = android.os.Build.MODEL.ifBlank { "Other device" },
            broadcasting = broadcast.isRunning,
            issueCount = state.issues.size,
            topIssueCode = state.issues.firstOrNull()?.code,
            showRigTint = settings.showRigTint,
            landscapeRig = landscapeRig,
            modifier = Modifier.fillMaxSize(),
            onTap = { point ->
                if (showChrome && tapMode != TapMode.NONE) {
                    when (tapMode) {
                        TapMode.KEY -> engine.sampleKeyAt(point)
                        // A focus tap locks the frame once, then leaves focus mode.
                        TapMode.FOCUS -> { toggleLockAt(settings, engine, settings, point); tapMode = TapMode.NONE }
                        // This branch cannot be reached past the guard, but the when needs it to
                        // cover every TapMode.
                        TapMode.NONE -> {}
                    }
                } else {
                    showChrome = !showChrome        // toggle the HUD instead
                }
            },
            onMatteSelect = { mode -> session.updateSettings { it.copy(matteMode = mode) } },
            onTapMode = { mode ->
                if (tapMode == mode) {
                    // Leaving focus mode unlocks the frame.
                    if (mode == TapMode.FOCUS) unlockFrameAndLevel(engine)
                    tapMode = TapMode.NONE
                } else {
                    // Entering focus mode locks the frame.
                    if (mode == TapMode.FOCUS) lockFrameAndLevel(engine, settings)
                    tapMode = mode
                }
            },
            onMenuToggle = { menuOpen = !menuOpen },
            menuOpen = menuOpen,
            onMenuAction = { action ->
                menuOpen = false
                when (action) {
                    MenuAction.PRODUCTION ->
                        graph.settings.updateLive { it.copy(matteMode = MatteMode.Production) }
                    MenuAction.DEV -> graph.settings.updateLive { it.copy(matteMode = MatteMode.Dev) }
                    MenuAction.SHARE -> sheet = PrevisSheet.MONITOR
                    MenuAction.CHECK ->
                        com.aldeto.screencheck.share.ReportShare.shareHealthSnapshot(
                            context, graph.deviceName,
                        ) {
                            graph.diagnostics.snapshot(graph.overlay)
                        }
                    MenuAction.PLAN -> onShowPlan()
                }
            },
            onClearChroma = { session.updateSettings { it.copy(chroma = null) } },
            onClearPlate = { session.clearPlate(deleteFile = false) },
            onCloseSheet = { tapMode = TapMode.NONE },
            onToggleLock = {
                toggleLockAt(settings, engine, settings, null)
                tapMode = TapMode.NONE
            },
            onPickPhoto = {
                backgroundMenu = false
                pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            onPickVideo = {
                backgroundMenu = false
                pickVideo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
            },
            onLockOff = {
                backgroundMenu = false
                engine.useDemoBackground(true)
            },
            onRecord = {
                if (!recording) {
                    // takeStart is stamped before the recorder starts, so the elapsed time
                    // includes start-up delay. If start() returns false, recording stays false,
                    // the clock never runs and the elapsed time stays 0.
                    scope.launch { takeStart = System.currentTimeMillis(); recording = graph.recorder.start() }
                } else {
                    scope.launch {
                        // recording stays true until stop() returns, so the HUD keeps counting
                        // during the stop. lastTake is assigned before the sheet switches, so
                        // TAKE_SAVED always finds the new take.
                        val result = graph.recorder.stop()
                        recording = false
                        lastTake = result
                        sheet = PrevisSheet.TAKE_SAVED
                    }
                }
            },
            onOpenInspector = { sheet = PrevisSheet.INSPECTOR },
            onToggleCleanFeed = { cleanFeed = !cleanFeed },
            onToggleTorch = { graph.flashlight.toggle() },
            onToggleBackMenu = { backgroundMenu = !backgroundMenu },
            onOpenScenes = { sheet = PrevisSheet.SCENES },
            onOpenReadiness = { sheet = PrevisSheet.READINESS },
            onOpenMonitor = { sheet = PrevisSheet.MONITOR },
            onOpenDevice = { sheet = PrevisSheet.DEVICE; session.refreshDevices() },
            onHideChrome = { showChrome = false },
            backgroundMenu = backgroundMenu,
        )
    }

    // The sheets come after the viewfinder box, so they are drawn over it.
    when (sheet) {
        PrevisSheet.INSPECTOR -> InspectorSheet(
            graph = graph,
            onClose = { sheet = PrevisSheet.NONE },
            onSetTapMode = { mode ->
                tapMode = mode
                sheet = PrevisSheet.NONE
            },
            onPhoto = { pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            onMovie = { pickVideo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) },
            onOpenScenes = { sheet = PrevisSheet.SCENES },
            onOpenPlan = onShowPlan,
        )
        PrevisSheet.READINESS -> ReadinessSheet(graph) { sheet = PrevisSheet.NONE }
        PrevisSheet.SETUP -> SetupSheet(
            activity = activity,
            graph = graph,
            onClose = { sheet = PrevisSheet.NONE },
        )
        // A take in progress is passed to the scenes sheet as its lock.
        PrevisSheet.SCENES -> ScenesSheet(
            graph = graph,
            locked = recording,
            onClose = { sheet = PrevisSheet.NONE },
        )
        PrevisSheet.DEVICE -> DeviceSheet(graph) { sheet = PrevisSheet.NONE }
        PrevisSheet.MONITOR -> MonitorShareSheet(graph) { sheet = PrevisSheet.NONE }
        // If no take has been stored, this branch draws nothing, but sheet still holds TAKE_SAVED
        // until something else changes it.
        PrevisSheet.TAKE_SAVED -> lastTake?.let { take ->
            TakeSavedSheet(take) { sheet = PrevisSheet.NONE }
        }
        PrevisSheet.HQ_KEY -> HighQualityKeySheet(graph) { sheet = PrevisSheet.NONE }
        PrevisSheet.NONE -> {}
    }
}
