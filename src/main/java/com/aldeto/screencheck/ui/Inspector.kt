/*
 * Builds the inspector bottom sheet that edits the live previs settings across five tabs: keying,
 * light match, background plate, cinema lens and view assists. InspectorSheet reads the settings
 * snapshot from the session's live flow and hands it down to the tab panels. The panels never
 * mutate that snapshot. Each control passes a copy-transform to the session's updateSettings, and
 * the new settings come back through the flow on the next recomposition. Engine actions such as
 * auto-key, evenness measurement and depth calibration answer through Result callbacks, which
 * either write settings or show a toast. Besides the selected tab index, the sheet holds the
 * inspection mode that is saved while key sliders are dragged.
 */
package com.aldeto.screencheck.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.core.AnamorphicDeSqueeze
import com.aldeto.screencheck.core.BackgroundTrackingMode
import com.aldeto.screencheck.core.CinemaLensSettings
import com.aldeto.screencheck.core.DepthOfFieldMath
import com.aldeto.screencheck.core.FramingGuidePreset
import com.aldeto.screencheck.core.LiveMatteMode
import com.aldeto.screencheck.core.LivePreviewInspection
import com.aldeto.screencheck.core.LivePrevisSettings
import com.aldeto.screencheck.core.SC
import com.aldeto.screencheck.core.ScreenCheckCalculator
import com.aldeto.screencheck.core.SensorFormat
import com.aldeto.screencheck.core.ShotList
import com.aldeto.screencheck.core.WaveformMode
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Hosts the sheet. It collects the session's live state, takes the accent colour from the current
 * matte mode and builds the drag handler that the key tab's sliders share. It then wraps the
 * content in PrevisTheme and a ModalBottomSheet with a transparent scrim. Closing is reported to
 * the caller through onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InspectorSheet(
    graph: AppGraph,
    onDismiss: () -> Unit,
    onTapMode: (TapMode) -> Unit,
    onPickPhoto: () -> Unit,
    onPickVideo: () -> Unit,
    onScenes: () -> Unit,
    onPlan: () -> Unit,
) {
    // rememberSaveable keeps the selected tab index across configuration changes. It starts at 0,
    // the first InspectorTab entry.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    // Every new value on the live flow recomposes the sheet, so s is always the latest settings
    // snapshot.
    val live by graph.session.live.collectAsState()
    val s = live.settings

    val accent = HudColors.accent(s.matteMode)
    // While a key control is dragged, show the matte inspection, then restore the previous one.
    val savedInspection = remember { mutableStateOf<LivePreviewInspection?>(null) }
    // The handler is rebuilt whenever s changes, because it reads s.inspection. The saved value
    // sits in the separate remembered state above, so it survives each rebuild. Example: with
    // inspection X, the first true call saves X and switches to MATTE. Later true calls find the
    // slot non-null and do nothing, so MATTE never overwrites X. False writes X back and empties
    // the slot. A false call with an empty slot changes nothing.
    val onKeyDrag: (Boolean) -> Unit = remember(s, graph) {
        { dragging ->
            if (dragging && savedInspection.value == null) {
                savedInspection.value = s.inspection
                graph.session.updateSettings { it.copy(inspection = LivePreviewInspection.MATTE) }
            } else if (!dragging) {
                // The restore goes through updateSettings like any control, so it replaces
                // whatever inspection the settings hold at release.
                savedInspection.value?.let { prior -> graph.session.updateSettings { it.copy(inspection = prior) } }
                savedInspection.value = null
            }
        }
    }

    fun update(change: (LivePrevisSettings) -> LivePrevisSettings) = graph.session.updateSettings(change)

    PrevisTheme {
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            containerColor = HudColors.glassStrong,
            scrimColor = Color.Transparent,
        ) {
            // The tab state is passed as the MutableIntState itself so the content can write the
            // selection back into the saveable state.
            InspectorSheetContent(tab, graph, s, accent, onKeyDrag, onTapMode, onPickPhoto, onPickVideo, onScenes, onPlan)
        }
    }
}

// Content of the inspector bottom sheet: the tab row and the selected tab's panel.
@Composable
private fun ColumnScope.InspectorSheetContent(
    tabState: MutableIntState,
    graph: AppGraph,
    s: LivePrevisSettings,
    accent: Color,
    onKeyDrag: (Boolean) -> Unit,
    onTapMode: (TapMode) -> Unit,
    onPickPhoto: () -> Unit,
    onPickVideo: () -> Unit,
    onScenes: () -> Unit,
    onPlan: () -> Unit,
) {
    // Delegating to the state lets a tab click assign tab directly, which recomposes both the row
    // and the panel.
    var tab by tabState
    TabRow(
        selectedTabIndex = tab,
        containerColor = Color.Transparent,
        contentColor = HudColors.ink,
    ) {
        // One Tab is built per InspectorTab entry, in declaration order. The stored value is the
        // index i, so reordering the enum changes which panel a saved index reopens.
        InspectorTab.entries.forEachIndexed { i, t ->
            Tab(
                selected = tab == i,
                onClick = { tab = i },
                text = { Text(t.title) },
            )
        }
    }
    // The panel has a fixed 420 dp height and scrolls inside it, so switching between tabs of
    // different lengths does not resize the sheet.
    Column(
        Modifier
            .fillMaxWidth()
            .height(420.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 8.dp),
    ) {
        // The saved index is mapped back to an entry. It stays in range because only indices from
        // the forEachIndexed loop above are ever stored.
        when (InspectorTab.entries[tab]) {
            // Each branch creates a SessionSettingsUpdate for the graph. The key tab alone also
            // receives the drag handler and the tap-mode callback.
            InspectorTab.KEY -> KeyTab(graph, s, accent, onKeyDrag, onTapMode, SessionSettingsUpdate(graph))
            InspectorTab.LIGHT -> LightTab(graph, s, accent, SessionSettingsUpdate(graph))
            InspectorTab.PLATE -> PlateTab(graph, s, accent, onPickPhoto, onPickVideo, onScenes, SessionSettingsUpdate(graph))
            InspectorTab.LENS -> LensTab(graph, s, accent, onPlan, SessionSettingsUpdate(graph))
            InspectorTab.VIEW -> ViewTab(s, accent, SessionSettingsUpdate(graph))
        }
        Spacer(Modifier.height(24.dp))
    }
}

// MARK: - Key tab

@Composable
private fun KeyTab(
    graph: AppGraph,
    settings: LivePrevisSettings,
    accent: Color,
    onKeyDrag: (dragging: Boolean) -> Unit,
    onTapMode: (TapMode) -> Unit,
    update: (transform: (LivePrevisSettings) -> LivePrevisSettings) -> Unit,
) {
    // Shows the controls for the current matte mode, then the tap-to-keep and depth sections that
    // follow in every mode. The context is captured here for the toasts that engine callbacks
    // raise.
    val context = LocalContext.current
    // Engine state drives the badges and the conditional buttons: kept object, clean plate, active
    // depth and plane lock.
    val engineState by graph.engine.state.collectAsState()
    val caps = graph.engine.capabilities

    // Green and blue screen share one panel, whose title is built from the mode's title.
    when (settings.matteMode) {
        LiveMatteMode.GREEN_SCREEN, LiveMatteMode.BLUE_SCREEN -> {
            SectionTitle("${settings.matteMode.title} screen key", "LIVE")

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This button does not sample anything itself. It only switches the caller's tap
                // mode to SAMPLE, and the sample is taken by whatever handles that tap.
                OutlinedButton(onClick = { onTapMode(TapMode.SAMPLE) }) { Text("Sample screen colour") }

                OutlinedButton(onClick = {
                    graph.engine.autoKey { result ->
                        result.onSuccess { suggestion ->
                            update {
                                // On success, all five suggested values are applied in a single
                                // copy, so the session receives one consistent update. Because the
                                // suggestion also replaces matteMode, it can move this panel to
                                // another mode.
                                it.copy(
                                    matteMode = suggestion.matteMode,
                                    keyStrength = suggestion.keyStrength,
                                    edgeSoftness = suggestion.edgeSoftness,
                                    despill = suggestion.despill,
                                    sampledKeyColor = suggestion.sampledColor,
                                )
                            }
                        }
                        // On failure, the error message appears as a long toast and the settings
                        // stay unchanged.
                        result.onFailure { err ->
                            Toast.makeText(context, err.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }) { Text("Auto-dial") }

                // The swatch and its reset button appear only while a sampled colour is set.
                // Compose's float Color constructor takes components on a 0..1 scale.
                settings.sampledKeyColor?.let { col ->
                    Box(
                        Modifier
                            .size(22.dp)
                            .background(
                                Color(col.red.toFloat(), col.green.toFloat(), col.blue.toFloat()),
                                CircleShape,
                            ),
                    )
                    // Setting sampledKeyColor to null hides this swatch and button on the next
                    // recomposition.
                    TextButton(onClick = { update { it.copy(sampledKeyColor = null) } }) {
                        Text("Use valid screen")
                    }
                }
            }

            // Passing onKeyDrag makes each of the three key sliders switch the preview to the
            // matte view while it is held.
            SliderRow(
                "Strength", settings.keyStrength, 0.25..1.0,
                onDragging = onKeyDrag, accent = accent,
            ) { update { s -> s.copy(keyStrength = it) } }

            SliderRow(
                "Edge", settings.edgeSoftness, 0.025..0.3,
                onDragging = onKeyDrag, accent = accent,
            ) { update { s -> s.copy(edgeSoftness = it) } }

            SliderRow(
                "Despill", settings.despill, 0.0..1.0,
                onDragging = onKeyDrag, accent = accent,
            ) { update { s -> s.copy(despill = it) } }

            // These toggles only flip flags in settings; this panel reads none of them back.
            ToggleRow(
                "Adaptive screen key", settings.adaptiveScreen, accent,
                detail = "Keys each pixel against the local screen colour (IBK-style).",
            ) { update { s -> s.copy(adaptiveScreen = it) } }

            ToggleRow(
                "Use clean plate as screen reference", settings.useCleanPlate, accent,
            ) { update { s -> s.copy(useCleanPlate = it) } }

            ToggleRow("Protect people", settings.protectPeople, accent, icon = Icons.Filled.Person) {
                update { s -> s.copy(protectPeople = it) }
            }

            ToggleRow(
                "Key check", settings.keyCheck, accent,
                detail = "Wardrobe, spill, coverage, evenness, clipping and grain.",
            ) { update { s -> s.copy(keyCheck = it) } }

            // The measurement is kept on the session as lastEvenness, outside the settings, so it
            // does not pass through updateSettings.
            OutlinedButton(onClick = {
                graph.engine.measureScreen { result ->
                    result.onSuccess { m ->
                        graph.session.lastEvenness = m
                        // Stops are shown to two decimals. For example, a spread of 12 code values
                        // at 0.35 stops reads "Spread 12 code values · 0.35 stops", followed by
                        // the hotspot text.
                        Toast.makeText(
                            context,
                            "Spread ${m.spreadCodeValues} code values · ${SC.fmt(m.stops, 2)} stops · hotspot ${m.hotspotDescription}",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                    // On failure, the message is toasted and lastEvenness keeps its previous
                    // value.
                    result.onFailure { err ->
                        Toast.makeText(context, err.message, Toast.LENGTH_LONG).show()
                    }
                }
            }) { Text("Measure screen evenness") }
        }

        // There is no screen to key in this mode. The text comes from the engine capability's
        // smart-background source detail.
        LiveMatteMode.SMART_BACKGROUND -> {
            SectionTitle("Smart background", "NO SCREEN")
            Text(
                caps.smartBackgroundSource.detail,
                color = HudColors.inkDim, fontSize = 12.sp,
            )
            ToggleRow(
                "AI objects", settings.objectAssist, accent,
                icon = Icons.Filled.Layers,
                detail = "The on-device subject model keeps props a few times a second.",
            ) { update { s -> s.copy(objectAssist = it) } }
        }

        LiveMatteMode.CLEAN_PLATE -> {
            SectionTitle("Clean plate key", "NO SCREEN")
            // The hint depends on whether the engine currently holds a clean plate. Without one,
            // it points to the capture control instead.
            Text(
                if (engineState.cleanPlate.exists)
                    "Anything that differs from the empty set is kept."
                else "Capture a clean plate of the empty set first (bottom bar).",
                color = HudColors.inkDim, fontSize = 12.sp,
            )
            // Tolerance reuses the keyStrength field and its 0.25–1.0 range, so the value carries
            // over when switching between chroma and clean-plate keying.
            SliderRow("Tolerance", settings.keyStrength, 0.25..1.0, accent = accent, onDragging = onKeyDrag) {
                update { s -> s.copy(keyStrength = it) }
            }
            SliderRow("Edge", settings.edgeSoftness, 0.025..0.3, accent = accent, onDragging = onKeyDrag) {
                update { s -> s.copy(edgeSoftness = it) }
            }
            // Shadow removal is offered only in this mode. Like the other sliders here, it shows
            // the matte view while dragged.
            SliderRow("Remove shadows", settings.shadowRemoval, 0.0..1.0, accent = accent, onDragging = onKeyDrag) {
                update { s -> s.copy(shadowRemoval = it) }
            }
            ToggleRow("Protect people", settings.protectPeople, accent, icon = Icons.Filled.Person) {
                update { s -> s.copy(protectPeople = it) }
            }
        }
    }

    // Tap to keep — every mode.
    SectionTitle("Tap to Keep", if (engineState.keptObjectActive) "KEEPING" else null)
    // Keep object switches the tap mode to KEEP. Clear calls the engine directly and does not go
    // through settings.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedButton(onClick = { onTapMode(TapMode.KEEP) }) {
            Text("Keep object")
        }
        // Clear is offered only while the engine reports a kept object.
        if (engineState.keptObjectActive)
            TextButton(onClick = { graph.engine.clearKeptObject() }) { Text("Clear") }
    }

    // Depth.
    if (caps.supportsDepth) {
        // On devices without depth support, the whole section is hidden whatever depthAssist
        // holds. The badge shows whether the engine has depth running, which can differ from the
        // toggle.
        SectionTitle("Depth assist", if (engineState.depthActive) "ON" else "OFF")
        ToggleRow(
            "Depth assist", settings.depthAssist, accent, icon = Icons.Filled.Sensors,
            detail = "ARCore depth protects foreground edges; chroma still removes the screen.",
        ) { update { s -> s.copy(depthAssist = it) } }

        // The sub-options appear only while depth assist is switched on.
        if (settings.depthAssist) {
            ToggleRow("Include nearby props", settings.includeNearbyProps, accent) {
                update { s -> s.copy(includeNearbyProps = it) }
            }
            // Extend screen is offered only for chroma modes, where screenDistance marks the
            // screen plane.
            if (settings.matteMode.isChroma) {
                ToggleRow(
                    "Extend screen", settings.extendScreenWithDepth, accent,
                    detail = "Removes everything at or behind the screen plane (a live garbage matte).",
                ) { update { s -> s.copy(extendScreenWithDepth = it) } }
            }
            // One field carries two meanings. In chroma modes it is the screen distance, otherwise
            // the foreground range. The label changes, but the 0.5–8.0 m range and the stored
            // field stay the same. This slider does not pass onKeyDrag.
            SliderRow(
                if (settings.matteMode.isChroma) "Screen distance" else "Foreground range",
                settings.screenDistance, 0.5..8.0,
                display = "${SC.fmt(settings.screenDistance, 1)} m",
                accent = accent,
            ) { update { s -> s.copy(screenDistance = it) } }

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The calibrated distance is clamped to the slider range before it is stored,
                // while the toast shows the raw value. For example, a plane measured at 9.3 m is
                // stored as 8.0 but reported as "Screen at 9.30 m".
                OutlinedButton(onClick = {
                    graph.engine.calibrateScreenDepth { result ->
                        result.onSuccess { cal ->
                            update { it.copy(screenDistance = cal.distance.coerceIn(0.5, 8.0)) }
                            // The tilt suffix is added only when the calibration returns
                            // tiltDegrees; otherwise orEmpty leaves it blank.
                            val tilt = cal.tiltDegrees?.let { " · tilted ${SC.fmt(it, 0)}° · plane locked" }.orEmpty()
                            Toast.makeText(context, "Screen at ${SC.fmt(cal.distance, 2)} m$tilt", Toast.LENGTH_LONG).show()
                        }
                        result.onFailure { err ->
                            Toast.makeText(context, err.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }) { Text("Calibrate screen plane") }
                // Unlock appears only while the engine reports the screen plane as locked.
                if (engineState.screenPlaneLocked)
                    TextButton(onClick = { graph.engine.unlockScreenPlane() }) { Text("Unlock") }
            }
        }
    }
}

// ───────── Light tab ─────────

@Composable private fun LightTab(graph: AppGraph, s: LivePrevisSettings, accent: Color,
                                 update: ((LivePrevisSettings) -> LivePrevisSettings) -> Unit) {
    // Shows the engine's light-match reading above the blend sliders. While lightMatch is null,
    // the reading lines are skipped and the badge reads MEASURING.
    val state by graph.engine.state.collectAsState()
    SectionTitle("Light match", if (state.lightMatch == null) "MEASURING" else "LIVE")
    // Temperatures are rounded to the nearest 100 K, so 5634 K shows as 5600 K. The mired shift is
    // signed with no decimals.
    state.lightMatch?.let { lightMatch ->
        Text(
            "Performer ≈ ${SC.roundedToNearest(lightMatch.subject.kelvin, 100.0).toInt()} K · plate ≈ " +
                "${SC.roundedToNearest(lightMatch.plate.kelvin, 100.0).toInt()} K (" +
                "${SC.fmtSigned(lightMatch.miredShift, 0)} mired)",
            color = HudColors.ink, fontSize = 13.sp
        )
        // The black-level difference is a fraction scaled by 100; for example, -0.03 shows as
        // "-3%". Exposure is signed to one decimal.
        Text(
            "Exposure ${SC.fmtSigned(lightMatch.exposureDifferenceStops, 1)} stops · blacks " +
                "${SC.fmtSigned(lightMatch.blackLevelDifference * 100.0, 0)}%",
            color = HudColors.inkDim, fontSize = 12.sp
        )
        // a gel is only suggested while the colours still disagree
        lightMatch.suggestedGel?.takeIf { !lightMatch.colorMatches }?.let { suggestedGel ->
            Text("Suggested: ${suggestedGel.title} on the key and fill", color = HudColors.warning, fontSize = 13.sp)
        }
        // This line is shown only when an ARCore set estimate is present.
        lightMatch.setKelvin?.let { setKelvin ->
            Text("ARCore estimates the set at ≈ ${SC.roundedToNearest(setKelvin, 100.0).toInt()} K",
                color = HudColors.inkFaint, fontSize = 11.sp)
        }
    }
    // The toggle writes to settings, while the readout above comes from engine state.
    ToggleRow("Light match check", s.lightMatchCheck, accent) { update { c -> c.copy(lightMatchCheck = it) } }
    SectionTitle("Blend")
    // These sliders pass the accent positionally and no drag handler, so they never switch the
    // preview to the matte view.
    SliderRow("Light wrap", s.lightWrap, 0.0..1.0, accent) { update { c -> c.copy(lightWrap = it) } }
    SliderRow("Colour match", s.colorMatch, 0.0..1.0, accent) { update { c -> c.copy(colorMatch = it) } }
    SliderRow("Plate grain", s.plateGrain, 0.0..1.0, accent) { update { c -> c.copy(plateGrain = it) } }
}

/**
 * Edits the background plate: scene access, media picking, tracking mode, placement and look. The
 * shot list supplies the scene count and the badge title of the current plate. The engine state
 * supplies an optional description. Picking media and opening scenes are handed to caller
 * callbacks.
 */
@Composable
private fun PlateTab(
    graph: AppGraph, s: LivePrevisSettings, accent: Color,
    onPickPhoto: () -> Unit, onPickVideo: () -> Unit, onScenes: () -> Unit,
    update: ((LivePrevisSettings) -> LivePrevisSettings) -> Unit,
) {
    val shotList by graph.session.shotList.collectAsState()
    val engineState by graph.engine.state.collectAsState()

    TextButton(onClick = onScenes) {
        Icon(Icons.Default.Add, null, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(5.dp))
        // The count covers every scene in the shot list, not just the current one.
        Text("Scenes · ${shotList.scenes.size}", fontSize = 12.sp)
    }
    SectionTitle("Background plate", shotList.current.plate.title.uppercase())
    // The engine's plate description appears only when it is non-null.
    engineState.plateDescription?.let {
        Text(it, color = HudColors.inkDim, fontSize = 12.sp)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(onClick = onPickPhoto) { Text("Image") }
        OutlinedButton(onClick = onPickVideo) { Text("Video") }
    }
    // Without world tracking only the modes that need no tracked anchor are offered
    val movements = if (graph.engine.capabilities.supportsWorldTracking) {
        BackgroundTrackingMode.entries
    } else {
        // Only FIXED and PANORAMA are offered when world tracking is unavailable.
        listOf(BackgroundTrackingMode.FIXED, BackgroundTrackingMode.PANORAMA)
    }
    Segmented(
        options = movements, selected = s.backgroundTracking,
        label = { it.title }, accent = accent,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
    ) { v -> update { it.copy(backgroundTracking = v) } }
    // Plate distance and recenter apply only to tracked modes. Choosing FIXED hides them but keeps
    // the stored plateDistance.
    if (s.backgroundTracking != BackgroundTrackingMode.FIXED) {
        SliderRow(
            "Plate distance", s.plateDistance, 2.0..60.0, accent,
            "${s.plateDistance.roundToInt()} m",
        ) { v -> update { it.copy(plateDistance = v) } }
        // Recentering is an engine action and leaves the settings untouched.
        TextButton(onClick = { graph.engine.recenterBackground() }) {
            Icon(Icons.Default.Add, null, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(5.dp))
            Text("Recenter plate", fontSize = 12.sp)
        }
    }
    // Scale is shown as a percentage; 1.25 reads "125%". The offsets below run from -1 to 1 and
    // read as ±100%.
    SliderRow("Scale", s.backgroundScale, 0.85..1.7, accent, "${(s.backgroundScale * 100).roundToInt()}%") { v -> update { it.copy(backgroundScale = v) } }
    SliderRow("Horizontal", s.backgroundOffsetX, -1.0..1.0, accent, "${SC.fmtSigned(s.backgroundOffsetX * 100, 0)}%") { v -> update { it.copy(backgroundOffsetX = v) } }
    SliderRow("Vertical", s.backgroundOffsetY, -1.0..1.0, accent, "${SC.fmtSigned(s.backgroundOffsetY * 100, 0)}%") { v -> update { it.copy(backgroundOffsetY = v) } }
    // Rotation is limited to ±15° and shown rounded to whole degrees.
    SliderRow("Rotation", s.backgroundRotation, -15.0..15.0, accent, "${s.backgroundRotation.roundToInt()}°") { v -> update { it.copy(backgroundRotation = v) } }

    SectionTitle("Plate look")
    SliderRow("Blur", s.backgroundBlur, 0.0..20.0, accent, s.backgroundBlur.roundToInt().toString()) { v -> update { it.copy(backgroundBlur = v) } }
    // Brightness is multiplied by 200, so its ±0.5 range reads as ±100%; 0.25 shows "+50%".
    SliderRow("Brightness", s.backgroundBrightness, -0.5..0.5, accent, "${SC.fmtSigned(s.backgroundBrightness * 200, 0)}%") { v -> update { it.copy(backgroundBrightness = v) } }
    // Saturation 1.0 reads 100%, and its range spans 0–200%.
    SliderRow("Saturation", s.backgroundSaturation, 0.0..2.0, accent, "${(s.backgroundSaturation * 100).roundToInt()}%") { v -> update { it.copy(backgroundSaturation = v) } }
    TextButton(onClick = {
        update {
            // The reset restores the neutral placement and look in one copy. The tracking mode,
            // plate distance and the plate itself are left as they are.
            it.copy(
                backgroundScale = 1.0, backgroundOffsetX = 0.0, backgroundOffsetY = 0.0,
                backgroundRotation = 0.0, backgroundBlur = 0.0, backgroundBrightness = 0.0,
                backgroundSaturation = 1.0,
            )
        }
    }) {
        Icon(Icons.Default.Refresh, null, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(5.dp))
        Text("Reset plate adjustments", fontSize = 12.sp)
    }
}

// Label of the plate tab's scenes button.
@Composable
private fun RowScope.SceneLabel(shotList: State<ShotList>) {
    Text("Scenes · ${shotList.value.current.fullTitle}")
}

/** Cinema camera lens controls and depth-of-field reading. */
@Composable
private fun LensTab(
    graph: AppGraph, s: LivePrevisSettings, accent: Color,
    onPlan: () -> Unit, update: ((LivePrevisSettings) -> LivePrevisSettings) -> Unit,
) {
    // The planner is collected so the plan-lens button label follows planner changes.
    val planner by graph.session.planner.collectAsState()
    val lens = s.lens
    // The transform reads it.lens from the settings the session passes in, not the lens captured
    // above. So the change applies to whatever the session holds when it runs.
    fun setLens(change: (CinemaLensSettings) -> CinemaLensSettings) =
        update { it.copy(lens = change(it.lens)) }

    SectionTitle("Cinema camera", lens.summary.uppercase())

    // Cine sensor, not phone-equivalent.
    Segmented(
        SensorFormat.entries.filter {
            it != SensorFormat.PHONE_EQUIVALENT
        },
        selected =
            lens.sensor,
        label = { it.title.substringBefore(' ') },
        accent = accent,
        modifier = Modifier
            .fillMaxWidth(),
    ) { v -> setLens { it.copy(sensor = v) } }

    // Focal length runs from 8 to 200 mm and is shown rounded to whole millimetres.
    SliderRow(
        "Focal length", lens.focalLength, 8.0..200.0, accent,
        "${lens.focalLength.roundToInt()} mm",
    ) { v -> setLens { it.copy(focalLength = v) } }

    // T-stops in whole-stop steps.
    val stops = CinemaLensSettings.wholeStops
    // Snaps the current T-stop to the closest wholeStops entry by absolute difference. For
    // example, with neighbours 2.8 and 4.0, T3.2 picks 2.8, because 0.4 is less than 0.8.
    // minByOrNull gives null only for an empty list, and then index 3 is used.
    val index = stops.indices.minByOrNull {
        kotlin.math.abs(
            stops[it] - lens.tStop,
        )
    } ?: 3
    // The slider moves over indices, not T values. Its output is rounded and clamped to a valid
    // index before that stop is stored, so any drag replaces an in-between T-stop with a whole
    // one. The label shows the stored tStop.
    SliderRow(
        "T-stop", index.toDouble(), 0.0..(stops.size - 1).toDouble(), accent,
        "T${SC.fmt(lens.tStop, 1)}",
    ) { v -> setLens { it.copy(tStop = stops[v.roundToInt().coerceIn(0, stops.size - 1)]) } }

    SliderRow(
        "Focus distance", lens.focusDistance, 0.5..15.0, accent,
        "${SC.fmt(lens.focusDistance, 2)} m",
    ) { v -> setLens { it.copy(focusDistance = v) } }

    // Copies the sensor, focal length and focus distance from the planner. Focus comes from the
    // calculator's camera-to-subject distance. PHONE_EQUIVALENT is not among the sensor choices,
    // so it becomes FULL_FRAME. The T-stop and the toggles are kept.
    TextButton(onClick = {
        val c = ScreenCheckCalculator(planner)
        setLens {
            it.copy(
                sensor = planner.sensorFormat
                    .takeIf { f -> f != SensorFormat.PHONE_EQUIVALENT }
                    ?: SensorFormat.FULL_FRAME,
                focalLength = planner.focalLength, focusDistance = c.cameraToSubject,
            )
        }
    }) {
        Text(
            "Use plan lens · ${planner.sensorFormat.title} " +
                "${planner.focalLength.roundToInt()} mm",
        )
    }

    ToggleRow(
        "Frame lines", lens.showFrameLines, accent,
        detail = "What the cinema camera will frame, against this phone's field of view.",
    ) { v -> setLens { it.copy(showFrameLines = v) } }
    ToggleRow(
        "Match depth of field", lens.matchDepthOfField, accent,
        detail = "Blurs the plate by the lens's circle of confusion at the plate distance.",
    ) { v -> setLens { it.copy(matchDepthOfField = v) } }

    // A reading, not a control.
    val dof = DepthOfFieldMath.reading(lens, s.plateDistance)
    // The depth-of-field reading is taken for the current lens at the plate distance. An infinite
    // far limit prints as ∞. The blur fraction is scaled to a percentage with two decimals, so
    // 0.0042 reads "0.42%".
    Text(
        "Sharp ${SC.fmt(dof.nearLimit, 2)}–${
            if (dof.farLimit.isInfinite()) "∞" else SC.fmt(dof.farLimit, 2)
        } m · hyperfocal ${SC.fmt(dof.hyperfocal, 1)} m · " +
            if (dof.backgroundIsSharp) {
                "plate in focus"
            } else {
                "plate blur ${SC.fmt(
                    dof.backgroundBlurFraction * 100,
                    2,
                )}% of frame"
            },
        color = HudColors.inkDim, fontSize = 12.sp,
    )

    // The button only calls the onPlan callback.
    TextButton(onClick = onPlan) { Text("Screen Check · Frame the shot") }
}

// View options tab: inspection mode, exposure/focus assists, framing guides and de-squeeze.
// Every change is written back through update as a copy of the current settings.
@Composable
private fun ViewTab(
    s: LivePrevisSettings,
    accent: Color,
    update: ((LivePrevisSettings) -> LivePrevisSettings) -> Unit,
) {
    SectionTitle("Inspect")
    // This is the field the key sliders temporarily switch to MATTE and restore on release.
    Segmented(
        LivePreviewInspection.entries,
        s.inspection,
        { it.title },
        accent,
        Modifier.fillMaxWidth(),
    ) { v -> update { it.copy(inspection = v) } }

    SectionTitle("Exposure & focus assists")
    ToggleRow(
        "Zebras",
        s.zebras,
        accent,
        detail = "Stripes over anything at or above the level, measured on the camera.",
    ) { v -> update { it.copy(zebras = v) } }
    // The zebra level appears only while zebras are on. It is stored as 0.7–1.0 and shown times
    // 100 as IRE, so 0.85 reads "85 IRE".
    if (s.zebras) {
        SliderRow(
            "Zebra level",
            s.zebraLevel,
            0.7..1.0,
            accent,
            "${(s.zebraLevel * 100.0).roundToInt()} IRE",
        ) { v -> update { it.copy(zebraLevel = v) } }
    }
    ToggleRow(
        "Focus peaking",
        s.focusPeaking,
        accent,
        detail = "Red edges where the image is sharpest.",
    ) { v -> update { it.copy(focusPeaking = v) } }
    ToggleRow("Waveform", s.showWaveform, accent) { v -> update { it.copy(showWaveform = v) } }
    // The waveform mode selector appears only while the waveform is shown. A hidden selection
    // stays stored.
    if (s.showWaveform) {
        Segmented(
            WaveformMode.entries,
            s.waveformMode,
            { it.title },
            accent,
            Modifier.fillMaxWidth(),
        ) { v -> update { it.copy(waveformMode = v) } }
    }

    SectionTitle("Framing")
    Segmented(
        FramingGuidePreset.entries,
        s.framingGuide,
        { it.title },
        accent,
        Modifier.fillMaxWidth(),
    ) { v -> update { it.copy(framingGuide = v) } }
    // The mask slider only applies to guides that define an aspect ratio.
    if (s.framingGuide.aspectRatio != null) {
        // The mask opacity runs from 0 to 1, with no formatted label.
        SliderRow("Mask", s.framingMaskOpacity, 0.0..1.0, accent) { v ->
            update { it.copy(framingMaskOpacity = v) }
        }
    }
    // These guides are independent flags and can be combined with any framing preset.
    ToggleRow("Thirds", s.showThirdsGrid, accent) { v -> update { it.copy(showThirdsGrid = v) } }
    ToggleRow("Centre", s.showCenterMarker, accent) { v -> update { it.copy(showCenterMarker = v) } }

    SectionTitle("Anamorphic de-squeeze")
    Segmented(
        AnamorphicDeSqueeze.entries,
        s.anamorphicDeSqueeze,
        // Only the first word of the title fits in a segment.
        { it.title.substringBefore(' ') },
        accent,
        Modifier.fillMaxWidth(),
    ) { v -> update { it.copy(anamorphicDeSqueeze = v) } }
}

/**
 * Passes a settings transform, unchanged, to the session's updateSettings.
 */
internal class SessionSettingsUpdate(private val graph: AppGraph) : (LivePrevisSettings.() -> LivePrevisSettings) -> Unit {
    /**
     * Passes the given settings transform straight to the session's updateSettings.
     */
    override fun invoke(change: LivePrevisSettings.() -> LivePrevisSettings) {
        // The transform is forwarded without being applied here, so the session decides which
        // settings it receives. A receiver lambda type and a one-parameter lambda type are
        // interchangeable in Kotlin. That is why this class fits the tabs' ((LivePrevisSettings)
        // -> LivePrevisSettings) -> Unit parameter.
        graph.session.updateSettings(change)
    }
}
