package com.aldeto.screencheck.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.MainActivity
import com.aldeto.screencheck.core.CleanPlateStatus
import com.aldeto.screencheck.core.LiveMatteMode
import com.aldeto.screencheck.core.LivePreviewInspection
import com.aldeto.screencheck.core.LivePrevisSettings
import com.aldeto.screencheck.core.SizeD
import com.aldeto.screencheck.engine.LivePrevisEngine
import com.aldeto.screencheck.session.ScreenCheckSession
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Content of the PrevisScreen's BoxWithConstraints: the live preview touch
// surface, guides, the HUD bars and the touch-lock overlay.
@Composable
private fun BoxWithConstraintsScope.PrevisScreenContent(
    engine: LivePrevisEngine,
    session: ScreenCheckSession,
    context: Context,
    settings: LivePrevisSettings,
    state: State<LivePrevisState>,
    tapModeState: MutableState<TapMode>,
    cleanFeedState: MutableState<Boolean>,
    touchLockedState: MutableState<Boolean>,
    showChromeState: MutableState<Boolean>,
    sheetState: MutableState<PrevisSheet>,
    accent: Color,
    landscapeRig: Boolean,
    recordingState: MutableState<Boolean>,
    now: MutableLongState,
    takeStart: MutableLongState,
    slateState: State<SlateState>,
    externalState: State<Boolean>,
    broadcastState: State<BroadcastState>,
    menuOpenState: MutableState<Boolean>,
    onShowPlan: () -> Unit,
    graph: AppGraph,
    activity: MainActivity?,
    shotListState: State<ShotListState>,
    scope: CoroutineScope,
    backgroundMenuState: MutableState<Boolean>,
    pickPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickVideo: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    lastTake: MutableState<CaptureResult?>,
) {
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

    // These are the layout constraints in pixels, matching the pixel positions of pointer events.
    val viewW = constraints.maxWidth.toDouble()
    val viewH = constraints.maxHeight.toDouble()
    // Each working dimension is at least 1.0. A zero size therefore becomes 1×1 and never reaches
    // the view-to-working mapping.
    val workingSize = SizeD(
        state.value.workingWidth.coerceAtLeast(1.0),
        state.value.workingHeight.coerceAtLeast(1.0),
    )

    // Live camera behind — tap-to-focus on it.
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(tapMode, cleanFeed, touchLocked) {
                // Starting on a down event even if it is already consumed lets this surface see
                // taps in the open areas between HUD controls. A cancelled gesture returns null
                // from waitForUpOrCancellation and is ignored.
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    val downT = System.currentTimeMillis()
                    val up = waitForUpOrCancellation() ?: return@awaitEachGesture
                    // The hold time is measured from down to up in wall-clock milliseconds, so one
                    // value serves both the unlock and the lock thresholds.
                    val holdMs = (System.currentTimeMillis() - downT).toInt()

                    // Touch-locked: a deliberate press-and-hold anywhere unlocks.
                    if (touchLocked) {
                        // This is checked before every other mode, so a locked screen ignores
                        // clean feed and picker modes. A hold from 600 to 649 ms unlocks here but
                        // would not lock below.
                        if (holdMs >= 600) touchLocked = false
                        return@awaitEachGesture
                    }
                    // Clean feed: tap-anywhere reveals the auto-hiding chip.
                    if (cleanFeed) {
                        showChrome = true
                        return@awaitEachGesture
                    }
                    val viewPt = PixelPointD(up.position.x.toDouble(), up.position.y.toDouble())
                    // Picker modes intercept taps anywhere (incl. under the top bar).
                    if (tapMode == TapMode.SAMPLE) {
                        // Sample mode ends only when the engine accepts the tap. A rejected tap
                        // keeps the picker active so the user can try again.
                        if (engine.handleTap(viewPt, viewW, viewH, workingSize)) tapMode = TapMode.NONE
                        return@awaitEachGesture
                    }
                    if (tapMode == TapMode.KEEP) {
                        if (engine.keepSubjectAtTap(viewPt, viewW, viewH, workingSize)) tapMode = TapMode.NONE
                        return@awaitEachGesture
                    }
                    // Long-press locks, a short tap focuses the camera.
                    if (holdMs >= 650) {
                        touchLocked = true
                        return@awaitEachGesture
                    }
                    // The status call is made only when the engine accepts the focus point.
                    if (engine.tapToFocus(viewPt, viewW, viewH, workingSize)) {
                        session.status.info()
                    }
                }
            },
    )

    if (!cleanFeed) GuidesOverlay(settings, state.value.fieldOfView, workingSize, SizeD(viewW, viewH))

    if (cleanFeed) {
        if (showChrome) {
            // Setting showChrome to true here means the full HUD is shown after leaving clean
            // feed.
            HudChip("Exit Clean Feed", onClick = { cleanFeed = false; showChrome = true })
            // The exit chip hides itself again after a while.
            LaunchedEffect(Unit) {
                delay(3_500)
                showChrome = false
            }
        }
        // In clean feed nothing below is composed, including the touch-lock overlay. The gesture
        // handler above still checks touchLocked first.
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
                // Whole seconds since the take started. For example, 125 000 ms gives 125, shown
                // as "2:05".
                val elapsed = ((now.longValue - takeStart.longValue) / 1000L).toInt()
                HudChip("● REC %d:%02d".format(elapsed / 60, elapsed % 60), accent = Color.White, tint = HudColors.record)
            } else {
                HudChip("SC ${slate.scene} · TK ${slate.take}", onClick = { sheet = PrevisSheet.SCENES })
            }
            Spacer(Modifier.weight(1f))
            // On a landscape rig the fps readout only fits on wide views.
            if (!landscapeRig || viewW > 900.0) {
                Text("${(state.value.framesPerSecond).roundToInt()} fps", color = HudColors.inkDim, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
            StatusIcon(state.value.thermalReduced, Icons.Filled.Thermostat, "Preview reduced while the device cools")
            StatusIcon(state.value.exposureLocked, Icons.Filled.Lock, "Exposure and white balance locked")
            StatusIcon(recording && settings.recordScratchAudio, Icons.Filled.Mic, "Recording scratch audio", HudColors.record)
            StatusIcon(external, Icons.Filled.Tv, "External monitor connected")
            if (broadcast.sharing) {
                // With no viewers the chip says "SHARING". Otherwise it shows the viewer count,
                // e.g. "3 WATCHING".
                val watch = if (broadcast.viewers.isEmpty()) "SHARING" else "${broadcast.viewers.size} WATCHING"
                HudChip(watch, accent = HudColors.ready)
            }
            // Overflow menu.
            Box {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(
                        Icons.Filled.MoreVert,
                        "Camera and app info",
                        tint = HudColors.ink,
                        modifier = Modifier.size(20.dp),
                    )
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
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
            ReadinessChip(state.value.readiness, onClick = { sheet = PrevisSheet.READINESS })
            Spacer(Modifier.width(6.dp))
            // The chip is shown only once a clean-plate state exists. It is coloured as ready only
            // when the plate is usable.
            if (state.value.cleanPlate.state != CleanPlateStatus.State.None) {
                HudChip(
                    cleanPlateLabel(state.value.cleanPlate),
                    if (state.value.cleanPlate.isUsable) HudColors.ready else HudColors.warning,
                )
            }
        }

        Spacer(Modifier.weight(1f))

        // Bottom control dock
        Column(
            Modifier.widthIn(max = 732.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Waveform
            if (settings.showWaveform && state.value.waveform.columns > 0) {
                Waveform(state.value.waveform, Modifier.fillMaxWidth().height(80.dp).glass(RoundedCornerShape(10.dp)))
                Spacer(Modifier.height(6.dp))
            }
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
            // The accent is ready when the matte is ready or a picker is active, so picker hints
            // always use the ready colour.
            HudChip(hint ?: statusText(state.value, settings.matteMode), accent = if (state.value.matteReady || hint != null) HudColors.ready else HudColors.ink)

            Spacer(Modifier.height(8.dp))

            // Mode segmented control
            Segmented(
                items = LiveMatteMode.entries,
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
                    BarButton(Icons.Filled.Landscape, shotList.current.plate.title, onClick = { backgroundMenu = true })
                    DropdownMenu(expanded = backgroundMenu, onDismissRequest = { backgroundMenu = false }) {
                        PlateMenu(pickPhoto, pickVideo, session, backgroundMenuState, sheetState)
                    }
                }
                BarButton(
                    Icons.Filled.ViewInAr,
                    if (state.value.cleanPlate.exists) "Plate ✓" else "Clean plate",
                    onClick = {
                        if (state.value.cleanPlate.exists) engine.clearCleanPlate() else engine.captureCleanPlate(context)
                    },
                )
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
                        takeStart,
                    )
                })
                // captureStill runs in a coroutine, so the click returns at once. The slate passed
                // in is the value read during this composition.
                BarButton(Icons.Filled.PhotoCamera, "Still", onClick = { scope.launch { engine.captureStill(context, slate) } })
                // Pressing Tools again while the inspector is open closes it instead of reopening
                // it.
                BarButton(Icons.Filled.Tune, "Tools", onClick = { sheet = if (sheet == PrevisSheet.INSPECTOR) PrevisSheet.NONE else PrevisSheet.INSPECTOR })
            }
        }
    }

    // Touch-lock overlay: swallows touches until a press-and-hold unlocks.
    if (touchLocked) {
        // This overlay is composed last, so it sits above the HUD and takes touches meant for its
        // buttons.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // The key is Unit because touchLocked is written through state, so the
                    // detector never needs a restart. Unlocking here uses the library's long-press
                    // timeout rather than the 600 ms threshold above.
                    detectTapGestures(onLongPress = { touchLocked = false })
                },
            contentAlignment = Alignment.Center,
        ) {
            HudChip("Touch locked · press and hold to unlock")
        }
    }
}
