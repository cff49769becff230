package com.aldeto.screencheck.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.core.LiveMatteMode
import com.aldeto.screencheck.core.LivePrevisSettings
import com.aldeto.screencheck.core.SC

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
    val context = LocalContext.current
    // Collected as state so the kept-object, depth, clean-plate and plane-lock indicators
    // recompose when the engine reports changes.
    val engineState by graph.engine.state.collectAsState()
    val caps = graph.engine.capabilities

    when (settings.matteMode) {
        LiveMatteMode.GREEN_SCREEN, LiveMatteMode.BLUE_SCREEN -> {
            SectionTitle("${settings.matteMode.title} screen key", "LIVE")

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(onClick = { onTapMode(TapMode.SAMPLE) }) { Text("Sample screen colour") }

                // A successful suggestion replaces five fields in one update, including matteMode,
                // so the tab may switch branch, for example from green to blue. On failure the
                // settings are left untouched and only the error message is shown.
                OutlinedButton(onClick = {
                    graph.engine.autoKey { result ->
                        result.onSuccess { suggestion ->
                            update {
                                it.copy(
                                    matteMode = suggestion.matteMode,
                                    keyStrength = suggestion.keyStrength,
                                    edgeSoftness = suggestion.edgeSoftness,
                                    despill = suggestion.despill,
                                    sampledKeyColor = suggestion.sampledColor,
                                )
                            }
                        }
                        result.onFailure { err ->
                            Toast.makeText(context, err.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }) { Text("Auto-dial") }

                // The swatch and its reset button appear only while a sampled colour exists.
                // Compose's float Color constructor expects channels in 0 to 1, so col's red,
                // green and blue are read as normalised values.
                settings.sampledKeyColor?.let { col ->
                    Box(
                        Modifier
                            .size(22.dp)
                            .background(
                                Color(col.red.toFloat(), col.green.toFloat(), col.blue.toFloat()),
                                CircleShape,
                            ),
                    )
                    // Setting the sample to null also removes this swatch and button, because the
                    // let block above no longer runs.
                    TextButton(onClick = { update { it.copy(sampledKeyColor = null) } }) {
                        Text("Use valid screen")
                    }
                }
            }

            // Strength runs from 0.25 to 1.0 and never reaches zero. Edge runs from 0.025 to 0.3.
            SliderRow(
                "Strength", settings.keyStrength, 0.25..1.0,
                onDrag = onKeyDrag, accent = accent,
            ) { update { s -> s.copy(keyStrength = it) } }

            SliderRow(
                "Edge", settings.edgeSoftness, 0.025..0.3,
                onDrag = onKeyDrag, accent = accent,
            ) { update { s -> s.copy(edgeSoftness = it) } }

            SliderRow(
                "Despill", settings.despill, 0.0..1.0,
                onDrag = onKeyDrag, accent = accent,
            ) { update { s -> s.copy(despill = it) } }

            ToggleRow(
                "Adaptive screen key", settings.adaptiveScreen, accent,
                subtitle = "Keys each pixel against the local screen colour (IBK-style).",
            ) { update { s -> s.copy(adaptiveScreen = it) } }

            ToggleRow(
                "Use clean plate as screen reference", settings.useCleanPlate, accent,
            ) { update { s -> s.copy(useCleanPlate = it) } }

            ToggleRow("Protect people", settings.protectPeople, accent, icon = Icons.Filled.Person) {
                update { s -> s.copy(protectPeople = it) }
            }

            ToggleRow(
                "Key check", settings.keyCheck, accent,
                subtitle = "Wardrobe, spill, coverage, evenness, clipping and grain.",
            ) { update { s -> s.copy(keyCheck = it) } }

            OutlinedButton(onClick = {
                graph.engine.measureScreen { result ->
                    result.onSuccess { m ->
                        graph.session.lastEvenness = m
                        Toast.makeText(
                            context,
                            "Spread ${m.spreadCodeValues} code values · ${SC.fmt(m.stops, 2)} stops · hotspot ${m.hotspotDescription}",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                    result.onFailure { err ->
                        Toast.makeText(context, err.message, Toast.LENGTH_LONG).show()
                    }
                }
            }) { Text("Measure screen evenness") }
        }

        LiveMatteMode.SMART_BACKGROUND -> {
            SectionTitle("Smart background", "NO SCREEN")
            Text(
                caps.smartBackgroundSource.detail,
                color = HudColors.inkDim, fontSize = 12.sp,
            )
            ToggleRow(
                "AI objects", settings.objectAssist, accent,
                icon = Icons.Filled.Layers,
                subtitle = "The on-device subject model keeps props a few times a second.",
            ) { update { s -> s.copy(objectAssist = it) } }
        }

        LiveMatteMode.CLEAN_PLATE -> {
            SectionTitle("Clean plate key", "NO SCREEN")
            Text(
                if (engineState.cleanPlate.exists)
                    "Anything that differs from the empty set is kept."
                else "Capture a clean plate of the empty set first (bottom bar).",
                color = HudColors.inkDim, fontSize = 12.sp,
            )
            // Tolerance and Edge write the same keyStrength and edgeSoftness fields as the chroma
            // sliders, with the same ranges, so their values carry over when the matte mode
            // changes.
            SliderRow("Tolerance", settings.keyStrength, 0.25..1.0, accent = accent, onDrag = onKeyDrag) {
                update { s -> s.copy(keyStrength = it) }
            }
            SliderRow("Edge", settings.edgeSoftness, 0.025..0.3, accent = accent, onDrag = onKeyDrag) {
                update { s -> s.copy(edgeSoftness = it) }
            }
            SliderRow("Remove shadows", settings.shadowRemoval, 0.0..1.0, accent = accent, onDrag = onKeyDrag) {
                update { s -> s.copy(shadowRemoval = it) }
            }
            ToggleRow("Protect people", settings.protectPeople, accent, icon = Icons.Filled.Person) {
                update { s -> s.copy(protectPeople = it) }
            }
        }
    }

    // Tap to keep — every mode.
    SectionTitle("Tap to Keep", if (engineState.keptObjectActive) "KEEPING" else null)
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedButton(onClick = { onTapMode(TapMode.KEEP) }) {
            Text("Keep object")
        }
        // Clear is offered only while a kept object is active.
        if (engineState.keptObjectActive)
            TextButton(onClick = { graph.engine.clearKeptObject() }) { Text("Clear") }
    }

    // Depth.
    if (caps.supportsDepth) {
        SectionTitle("Depth assist", if (engineState.depthActive) "ON" else "OFF")
        ToggleRow(
            "Depth assist", settings.depthAssist, accent, icon = Icons.Filled.Sensors,
            subtitle = "ARCore depth protects foreground edges; chroma still removes the screen.",
        ) { update { s -> s.copy(depthAssist = it) } }

        if (settings.depthAssist) {
            ToggleRow("Include nearby props", settings.includeNearbyProps, accent) {
                update { s -> s.copy(includeNearbyProps = it) }
            }
            // Extending the screen by depth applies only to chroma modes, so the toggle is hidden
            // for smart background and clean plate.
            if (settings.matteMode.isChroma) {
                ToggleRow(
                    "Extend screen", settings.extendScreenWithDepth, accent,
                    subtitle = "Removes everything at or behind the screen plane (a live garbage matte).",
                ) { update { s -> s.copy(extendScreenWithDepth = it) } }
            }
            // One screenDistance value serves both meanings. Only the label depends on whether the
            // mode is chroma.
            SliderRow(
                if (settings.matteMode.isChroma) "Screen distance" else "Foreground range",
                settings.screenDistance, 0.5..8.0,
                formatValue = "${SC.fmt(settings.screenDistance, 1)} m",
                accent = accent,
            ) { update { s -> s.copy(screenDistance = it) } }

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(onClick = {
                    graph.engine.calibrateScreenDepth { result ->
                        result.onSuccess { cal ->
                            update { it.copy(screenDistance = cal.distance.coerceIn(0.5, 8.0)) }
                            // The tilt text is added only when the calibration returns an angle;
                            // otherwise orEmpty() leaves an empty suffix. An example is "Screen at
                            // 3.20 m · tilted 12° · plane locked".
                            val tilt = cal.tiltDegrees?.let { " · tilted ${SC.fmt(it, 0)}° · plane locked" }.orEmpty()
                            Toast.makeText(context, "Screen at ${SC.fmt(cal.distance, 2)} m$tilt", Toast.LENGTH_LONG).show()
                        }
                        result.onFailure { err ->
                            Toast.makeText(context, err.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }) { Text("Calibrate screen plane") }
                // Unlock appears only after a calibration has locked the plane.
                if (engineState.screenPlaneLocked)
                    TextButton(onClick = { graph.engine.unlockScreenPlane() }) { Text("Unlock") }
            }
        }
    }
}
