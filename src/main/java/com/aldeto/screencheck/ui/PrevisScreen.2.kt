package com.aldeto.screencheck.ui

import android.Manifest
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.MainActivity
import com.aldeto.screencheck.core.LivePrevisPreferences
import com.aldeto.screencheck.core.LivePrevisSettings
import com.aldeto.screencheck.core.SC
import com.aldeto.screencheck.core.ShotList
import com.aldeto.screencheck.core.SlateMetadata
import com.aldeto.screencheck.engine.EngineState
import com.aldeto.screencheck.monitor.BroadcastState
import com.aldeto.screencheck.record.TakeConfiguration
import com.aldeto.screencheck.record.TakeResult
import com.aldeto.screencheck.session.ScreenCheckSession

// Readers and writers for the preview screen's state holders.

private fun engineStateOf(state: State<EngineState>): EngineState = state.value

private fun livePrevisOf(live: State<LivePrevisPreferences>): LivePrevisPreferences = live.value

fun slateOf(slate: State<SlateMetadata>): SlateMetadata = slate.value

private fun shotListOf(shotList: State<ShotList>): ShotList = shotList.value

private fun broadcastOf(broadcast: State<BroadcastState>): BroadcastState = broadcast.value

private fun isExternalOf(external: State<Boolean>): Boolean = external.value

fun sheetOf(sheet: MutableState<PrevisSheet>): PrevisSheet = sheet.value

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

private fun setLastTake(lastTake: MutableState<TakeResult>, result: TakeResult) {
    lastTake.value = result
}

private fun nowOf(now: MutableLongState): Long = now.longValue

private fun setNow(now: MutableLongState, value: Long) {
    now.longValue = value
}

fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

private fun toggleTake(
    graph: AppGraph,
    settings: LivePrevisSettings,
    activity: MainActivity,
    recording: MutableState<Boolean>,
    session: ScreenCheckSession,
    lastTake: MutableState<TakeResult>,
    slate: State<SlateMetadata>,
    sheet: MutableState<PrevisSheet>,
    context: Context,
    state: State<EngineState>,
    shotList: State<ShotList>,
    takeStart: MutableLongState,
) {
    // The same trigger both starts and stops a take. The recorder's state decides which, and the
    // stop result arrives later in a callback.
    if (graph.recorder.isRecording) {
        graph.recorder.stop { outcome -> onTakeStopped(recording, session, lastTake, slate, sheet, context, outcome) }
        return
    }
    // Nothing to record until the engine reports a working size.
    if (engineStateOf(state).workingWidth == 0) {
        toast(context, "The preview has no frame to record yet.")
        return
    }
    if (settings.recordScratchAudio) {
        activity.requestMicrophone.launch(Manifest.permission.RECORD_AUDIO)
    }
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
    // The start time and flag are set only after start is issued. The early returns above leave
    // both unchanged.
    setTakeStart(takeStart, System.currentTimeMillis())
    setRecording(recording, true)
}

private fun onTakeStopped(
    recording: MutableState<Boolean>,
    session: ScreenCheckSession,
    lastTake: MutableState<TakeResult>,
    slate: State<SlateMetadata>,
    sheet: MutableState<PrevisSheet>,
    context: Context,
    outcome: Result<TakeResult>,
) {
    // This is cleared before the outcome is checked, so both success and failure end with
    // recording off.
    setRecording(recording, false)
    outcome.onSuccess { result ->
        setLastTake(lastTake, result)
        // The take number advances only on success. After a failure the next take reuses the same
        // number.
        session.slate = slateOf(slate).incrementTake()
        setSheet(sheet, PrevisSheet.TAKE_SAVED)
    }
    // This fallback covers exceptions that carry no message.
    outcome.onFailure { toast(context, it.message ?: "The take could not be saved.") }
}

private fun DisposableEffectScope.hardwareCaptureEffect(
    activity: MainActivity,
    graph: AppGraph,
    settings: LivePrevisSettings,
    recording: MutableState<Boolean>,
    session: ScreenCheckSession,
    lastTake: MutableState<TakeResult>,
    slate: State<SlateMetadata>,
    sheet: MutableState<PrevisSheet>,
    context: Context,
    state: State<EngineState>,
    shotList: State<ShotList>,
    takeStart: MutableLongState,
): DisposableEffectResult {
    // The state holders are passed rather than their values, so each press reads the slate, shot
    // list and engine size current at that moment.
    activity.setOnHardwareCapture {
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
    // Clearing the handler on dispose stops hardware presses from reaching this closure after the
    // effect leaves composition.
    return onDispose { activity.setOnHardwareCapture(null) }
}
