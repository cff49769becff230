/*
 * Builds the planning dashboard for a screen setup with Compose. It collects the session's planner
 * state, depth-engine state and saved setups, and derives a DashboardAnalysis from the planner
 * state. The screen shows a verdict, the input controls, three canvases and several cards of
 * readouts. Edits from the controls go through SessionPlannerUpdate to session.updatePlanner. The
 * new state comes back through the planner flow and triggers a fresh analysis, so nothing edited
 * is stored locally. The menu and save-dialog flags are remembered MutableState objects, so the
 * private helpers can close them after calling the session.
 */
package com.aldeto.screencheck.ui

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.aldeto.screencheck.core.DashboardAnalysis
import com.aldeto.screencheck.core.Framing
import com.aldeto.screencheck.core.LightCount
import com.aldeto.screencheck.core.MeasurementSystem
import com.aldeto.screencheck.core.NamedScreenCheckSetup
import com.aldeto.screencheck.core.SC
import com.aldeto.screencheck.core.ScreenCheckCalculator
import com.aldeto.screencheck.core.ScreenCheckState
import com.aldeto.screencheck.core.ScreenMaterial
import com.aldeto.screencheck.core.SensorFormat
import com.aldeto.screencheck.core.SpillSeverity
import com.aldeto.screencheck.core.Vec3
import com.aldeto.screencheck.engine.EngineState
import com.aldeto.screencheck.export.Exports
import com.aldeto.screencheck.session.ScreenCheckSession
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Root composable. It reads three session flows with lifecycle awareness, so collection pauses
 * while the lifecycle is below started. It lays out every card in one scrolling column and shows
 * the save dialog on top when showSave is set.
 */
@Composable
fun PlannerScreen(
    session: ScreenCheckSession,
) {
    // The State object is kept as well as the delegated value, because SpillMapCardContent takes
    // the State itself and reads it there.
    val plannerState = session.planner.collectAsStateWithLifecycle()
    val state by plannerState
    // Left undelegated, so the engine values are only read inside RealityCheckCardContent and not
    // in this function's body.
    val engineState = session.engine.state.collectAsStateWithLifecycle()
    val units = state.measurementSystem
    // Keyed on the whole planner state, so the analysis is rebuilt only when the collected state
    // is not equal to the previous one, and not on every recomposition.
    val analysis = remember(state) { DashboardAnalysis(state) }
    val context = LocalContext.current
    // Held as MutableState rather than only as a delegate, so the load and delete helpers can
    // clear it directly.
    val menuState = remember { mutableStateOf(false) }
    var menu by menuState
    val showSaveState = remember { mutableStateOf(false) }
    var showSave by showSaveState
    val setups by session.namedSetups.collectAsStateWithLifecycle()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // safeDrawingPadding comes before verticalScroll, so the insets stay fixed around the
        // viewport instead of scrolling away with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "SCREEN CHECK",
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.4.sp,
                    modifier = Modifier.weight(1f),
                )
                // Save / load / delete live under a menu rather than separate header icons.
                Box {
                    // Opening only sets the flag. The DropdownMenu below reads it, and tapping
                    // outside clears it through onDismissRequest.
                    IconButton(onClick = { menu = true }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = "More")
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(
                            text = { Text("Save setup…") },
                            onClick = { menu = false; showSave = true },
                        )
                        // The divider separates "Save setup…" from the per-setup entries and is
                        // left out when there are no saved setups.
                        if (setups.isNotEmpty()) HorizontalDivider()
                        // Each saved setup adds two entries, Load and Delete. Both close the menu
                        // first and then run the session action.
                        setups.forEach { setup ->
                            DropdownMenuItem(
                                text = { Text("Load " + setup.name) },
                                onClick = {
                                    loadSetupAndCloseMenu(session, setup, menuState)
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("Delete " + setup.name) },
                                onClick = {
                                    deleteSetupAndCloseMenu(session, setup, menuState)
                                },
                            )
                        }
                    }
                }
                // The report is built when the button is pressed, so it reflects the planner state
                // at that moment.
                IconButton(onClick = {
                    shareReport(context, session)
                }) {
                    Icon(Icons.Outlined.Share, contentDescription = "Share")
                }
            }

            Text(
                text = "Plan the screen, the performer and the lights before the set is built. " +
                    "Figures update as you change the plan; Previs uses the expected screen distance.",
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 13.sp,
            )

            // The verdict: one sentence, tone-coloured.
            Card {
                Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
                    // A 10 dp square with 5 dp corners, which draws as a circle, coloured by the
                    // verdict tone through severityColor.
                    Box(
                        Modifier
                            .padding(top = 4.dp)
                            .width(10.dp)
                            .height(10.dp)
                            .background(
                                severityColor(analysis.verdict.tone),
                                RoundedCornerShape(5.dp),
                            ),
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(analysis.verdict.text, fontSize = 15.sp)
                }
            }

            Card {
                Column(Modifier.padding(14.dp)) {
                    Text(
                        text = "Back spill",
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The summary text takes the same severity colour as the spill map uses for
                    // that bucket.
                    Text(
                        text = analysis.backSpill.severity.summary,
                        color = severityColor(analysis.backSpill.severity),
                        fontSize = 12.sp,
                    )
                }
            }

            // Edits go back through session.updatePlanner. The new state comes back through the
            // collected flows rather than being held here.
            Controls(state, SessionPlannerUpdate(session), units)

            Card {
                Column(Modifier.padding(14.dp)) {
                    Text(
                        "Through the lens",
                        fontWeight = FontWeight.SemiBold,
                    )
                    // ThroughLens gets the raw state, not the shared analysis, and builds its own
                    // calculator from it.
                    ThroughLens(
                        state,
                        Modifier.fillMaxWidth().height(200.dp),
                    )
                }
            }

            Card {
                // Passes the State object rather than the value, so the spill map card reads the
                // planner state in its own scope.
                SpillMapCardContent(analysis, plannerState)
            }

            Card {
                Column(Modifier.padding(14.dp)) {
                    Text(
                        text = "Screen lighting evenness · ${SC.fmt(analysis.evenness.stops, 1)} stops",
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = analysis.evenness.tone.summary,
                        color = MaterialTheme.colorScheme.secondary,
                        fontSize = 12.sp,
                    )
                    // The map and the heading above both read the same analysis.evenness, so the
                    // stops figure matches what is drawn.
                    EvennessMap(analysis, modifier = Modifier.fillMaxWidth().height(180.dp))
                }
            }

            // Every number the plan produces, in one column.
            Card {
                Column(Modifier.padding(14.dp)) {
                    // The calculator comes from the remembered analysis, so these readouts share
                    // the one calculation per state.
                    val c = analysis.calculator
                    Readout("Camera to performer", units.distance(c.cameraToSubject))
                    // Framed width is evaluated at the camera-to-screen distance, which gives how
                    // much of the screen plane the frame spans.
                    Readout("Framed width at screen", units.distance(c.framedWidth(c.cameraToScreen)))
                    Readout("Spare screen per side", units.distance(analysis.horizontalSlack))
                    Readout(
                        "Screen holds frame to",
                        "${units.distance(analysis.cameraLimit)} (${analysis.bindingDimension})",
                    )
                    Readout(
                        "Back spill",
                        "${SC.fmt(analysis.backSpill.ratio * 100.0, 1)}% · ${analysis.backSpill.severity.summary}",
                    )
                    Readout(
                        "Side spill",
                        "${SC.fmt(analysis.sideSpill.ratio * 100.0, 1)}%",
                    )
                    // Non-finite separations, such as infinity, are shown as fixed text instead of
                    // being passed to units.distance.
                    Readout(
                        "Clean-key stand-off",
                        if (analysis.cleanSeparation.isFinite()) units.distance(analysis.cleanSeparation) else "beyond 40 m",
                    )
                    Readout(
                        "Workable stand-off",
                        if (analysis.workableSeparation.isFinite()) units.distance(analysis.workableSeparation) else "beyond 40 m",
                    )
                    Readout("Recommended light distance", units.distance(c.recommendedLightDistance))
                }
            }

            Card {
                // Engine state is handed over as State, so the live coverage and frame rate are
                // read inside that card.
                RealityCheckCardContent(analysis, units, session, engineState)
            }

            Text(
                text = "Spill is a one-bounce estimate and should be read as a floor, not a ceiling. " +
                    "Floor, ceiling, wardrobe, softbox shape and flags can all change the real result.",
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(24.dp))
        }
    }

    // The dialog is part of the composition only while showSave is true. Closing it drops
    // everything remembered inside this block.
    if (showSave) {
        // Because this remember sits inside the showSave branch, the name field starts empty each
        // time the dialog opens.
        val nameState = remember { mutableStateOf("") }
        var name by nameState
        // Dismissing by tapping outside or by Cancel only hides the dialog. Only Save calls the
        // session.
        AlertDialog(
            onDismissRequest = { showSave = false },
            title = { Text("Save setup") },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                )
            },
            confirmButton = {
                TextButton(onClick = { saveSetupAndHide(session, nameState, showSaveState) }) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = { showSave = false }) { Text("Cancel") }
            },
        )
    }

}

/**
 * Takes the remembered MutableState itself, so this plain function can close the menu from a click
 * handler before asking the session to load the setup.
 */
private fun loadSetupAndCloseMenu(session: ScreenCheckSession, setup: NamedScreenCheckSetup, menuState: MutableState<Boolean>) {
    menuState.value = false
    session.load(setup)
}

/**
 * Same pattern as loading: the menu flag is cleared, then the session deletes the chosen setup.
 */
private fun deleteSetupAndCloseMenu(session: ScreenCheckSession, setup: NamedScreenCheckSetup, menuState: MutableState<Boolean>) {
    menuState.value = false
    session.delete(setup)
}

/**
 * Hands the session's text report to Exports.shareText, with "Share setup report" as the title for
 * the share prompt.
 */
private fun shareReport(context: Context, session: ScreenCheckSession) {
    Exports.shareText(context, session.report(), "Share setup report")
}

/**
 * Fills the reality-check card. It sets the planned camera-to-screen distance beside live
 * depth-engine readings, and offers to copy a measured distance into the plan.
 */
@Composable
private fun ColumnScope.RealityCheckCardContent(
    analysis: DashboardAnalysis,
    units: MeasurementSystem,
    session: ScreenCheckSession,
    engineStateDelegate: State<EngineState>,
) {
    val engineState by engineStateDelegate
    Column(Modifier.padding(14.dp)) {
        Text("Reality check", fontWeight = FontWeight.SemiBold)
        val calculator = analysis.calculator
        Readout("Expected camera to screen", units.distance(calculator.cameraToScreen))
        // With no measured distance yet, the row shows a calibration prompt instead of a number.
        Readout("Depth-measured screen distance", engineState.measuredScreenDistance?.let { units.distance(it, true) } ?: "Calibrate in Previs › Key")
        // A coverage of zero or less shows a dash. Otherwise the fraction is shown as a whole
        // percentage, so 0.874 becomes "87%".
        Readout("Live screen coverage", if (engineState.coverage > 0.0) "${(engineState.coverage * 100.0).roundToInt()}%" else "—")
        // Frame rate is rounded to a whole number, and zero or less shows a dash.
        Readout("Sustained preview", if (engineState.framesPerSecond > 0.0) "${engineState.framesPerSecond.roundToInt()} fps" else "—")
        // The row appears only when the session has a lastEvenness value. It shows the spread in
        // code values and the stops to two decimals.
        session.lastEvenness?.let {
            Readout("Measured evenness", "${it.spreadCodeValues} code values · ${SC.fmt(it.stops, 2)} stops")
        }
        // Only offered once the depth engine has measured the screen distance
        engineState.measuredScreenDistance?.let { distance ->
            TextButton(
                onClick = { session.applyMeasuredDistanceToPlan(distance) },
                content = { Text("Use measured screen distance") },
            )
        }
    }
}

/**
 * Wraps SpillPlan with its heading and caption. The planner state is delegated from the State
 * passed in by PlannerScreen.
 */
@Composable
private fun ColumnScope.SpillMapCardContent(analysis: DashboardAnalysis, stateDelegate: State<ScreenCheckState>) {
    val state by stateDelegate
    Column(Modifier.padding(14.dp)) {
        Text("Floor plan — spill map", fontWeight = FontWeight.SemiBold)
        Text(
            "Looking down; cool floor is clean",
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 11.sp,
        )
        SpillPlan(
            state = state,
            analysis = analysis,
            modifier = Modifier
                .fillMaxWidth()
                .height(265.dp),
        )
    }
}

// Saves the current setup under the entered name and closes the save dialog.
private fun saveSetupAndHide(
    session: ScreenCheckSession,
    name: MutableState<String>,
    showSave: MutableState<Boolean>,
) {
    // The entered text is saved as is. No trimming or empty check is done here before the session
    // call.
    session.saveCurrentSetup(name.value)
    showSave.value = false
}

/**
 * One label/value line. The title takes all leftover width through weight(1f), which pushes the
 * value to the right edge.
 */
@Composable
private fun Readout(title: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            title,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 13.sp,
        )
        Text(
            value,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** Labelled slider; the value is clamped to [range] before it is shown. */
@Composable
private fun PlanSlider(
    title: String,
    value: Double,
    range: ClosedFloatingPointRange<Double>,
    display: String,
    onChange: (Double) -> Unit,
) {
    Column {
        Row {
            Text(title, Modifier.weight(1f), fontSize = 13.sp)
            Text(display, color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
        }
        // The slider reports values inside range, so onChange never receives an out-of-range
        // value. A stored value outside range, such as a 250 mm focal length on 8..200, puts the
        // thumb at 200 while the display text still shows 250, until the user drags.
        Slider(
            value = value.toFloat().coerceIn(range.start.toFloat(), range.endInclusive.toFloat()),
            onValueChange = { onChange(it.toDouble()) },
            valueRange = range.start.toFloat()..range.endInclusive.toFloat(),
        )
    }
}

/**
 * Generic picker that forwards the options, the selection and the label function to Segmented. It
 * adds theme colours, including onSurface at 8% alpha, and full-width padding.
 */
@Composable
private fun <T> PlanPicker(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    val colors = MaterialTheme.colorScheme
    Segmented(
        options,
        selected,
        label,
        colors.primary,
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        colors.onSurface,
        colors.onSurface.copy(alpha = 0.08f),
        colors.onPrimary,
        onSelect,
    )
}

/**
 * Builds the camera, screen, performer and light controls. Each control sends a transform that
 * copies one field of the state handed to it, so edits go back through update and never change the
 * state passed in here.
 */
@Composable
private fun ColumnScope.Controls(
    state: ScreenCheckState,
    update: ((ScreenCheckState) -> ScreenCheckState) -> Unit,
    units: MeasurementSystem,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text("Camera", fontWeight = FontWeight.SemiBold)
            // The lambda parameter named state shadows the function's state, so the copy is made
            // from the value updatePlanner supplies, not from the rendered snapshot.
            PlanPicker(MeasurementSystem.entries, units, { it.title }) {
                update { state -> state.copy(measurementSystem = it) }
            }
            // Labels use the title up to its first space. A title with no space is shown in full.
            PlanPicker(SensorFormat.entries, state.sensorFormat, { it.title.substringBefore(' ') }) {
                update { state -> state.copy(sensorFormat = it) }
            }
            // Gate sliders only appear for CUSTOM. Choosing another format leaves the custom width
            // and height in the state, so they come back if CUSTOM is picked again.
            if (state.sensorFormat == SensorFormat.CUSTOM) {
                PlanSlider("Gate width", state.customSensorWidth, 4.0..60.0, "${SC.fmt(state.customSensorWidth, 2)} mm") {
                    update { s -> s.copy(customSensorWidth = it) }
                }
                PlanSlider("Gate height", state.customSensorHeight, 3.0..40.0, "${SC.fmt(state.customSensorHeight, 2)} mm") {
                    update { s -> s.copy(customSensorHeight = it) }
                }
            }
            PlanSlider("Focal length", state.focalLength, 8.0..200.0, "${state.focalLength.roundToInt()} mm") {
                update { s -> s.copy(focalLength = it) }
            }
            PlanPicker(Framing.entries, state.framing, { it.title }) { update { s -> s.copy(framing = it) } }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Set camera distance directly", Modifier.weight(1f), fontSize = 13.sp)
                // Switch(checked, onCheckedChange) by position. Toggling writes
                // usesManualCameraDistance through the same update path.
                Switch(state.usesManualCameraDistance, { update { s -> s.copy(usesManualCameraDistance = it) } })
            }
            // The distance slider is hidden while the switch is off, but cameraToSubjectDistance
            // keeps its last value in the state.
            if (state.usesManualCameraDistance) {
                PlanSlider("Camera to performer", state.cameraToSubjectDistance, 0.5..20.0, units.distance(state.cameraToSubjectDistance)) {
                    update { s -> s.copy(cameraToSubjectDistance = it) }
                }
            }

            Text("Screen", Modifier.padding(top = 10.dp), fontWeight = FontWeight.SemiBold)
            PlanSlider("Width", state.screenWidth, 1.0..12.0, units.distance(state.screenWidth)) { update { s -> s.copy(screenWidth = it) } }
            PlanSlider("Height", state.screenHeight, 1.0..8.0, units.distance(state.screenHeight)) { update { s -> s.copy(screenHeight = it) } }
            PlanPicker(ScreenMaterial.entries, state.material, { it.title }) { update { s -> s.copy(material = it) } }

            Text("Performer", Modifier.padding(top = 10.dp), fontWeight = FontWeight.SemiBold)
            PlanSlider("Height", state.performerHeight, 0.5..2.3, units.distance(state.performerHeight)) { update { s -> s.copy(performerHeight = it) } }
            PlanSlider("Distance from screen", state.separation, 0.2..10.0, units.distance(state.separation)) { update { s -> s.copy(separation = it) } }
            PlanSlider("Movement width", state.movementWidth, 0.0..6.0, units.distance(state.movementWidth)) { update { s -> s.copy(movementWidth = it) } }

            Text("Screen lights", Modifier.padding(top = 10.dp), fontWeight = FontWeight.SemiBold)
            PlanPicker(LightCount.entries, state.lightCount, { "${it.title} lights" }) { update { s -> s.copy(lightCount = it) } }
            PlanSlider("Light distance", state.lightDistance, 0.5..8.0, units.distance(state.lightDistance)) { update { s -> s.copy(lightDistance = it) } }
            // Exposure is shown in stops to one decimal over −3 to +1.
            PlanSlider("Screen exposure vs key", state.screenExposureStops, -3.0..1.0, "${SC.fmt(state.screenExposureStops, 1)} stops") {
                update { s -> s.copy(screenExposureStops = it) }
            }
        }
    }
}

// Draws the spill plan canvas: a grid coloured by spill severity, the light positions,
// the performer's movement range and the camera lines.
@Composable
private fun SpillPlan(state: ScreenCheckState, analysis: DashboardAnalysis, modifier: Modifier) {
    // Draws a top-down plan with the screen along the top edge and depth growing downward. Plan x
    // is centred horizontally.
    val calculator = analysis.calculator
    // The drawing lambda is remembered on calculator and state, so it is only recreated when
    // either changes.
    val draw: DrawScope.() -> Unit = remember(calculator, state) {
        {
            // Plan depth runs from the screen at the top to at least 0.8 m past the camera, and is
            // never less than 4 m. With the camera 5 m from the screen, depth is 5.8. With the
            // camera at 2 m, depth is 4.0.
            val depth = maxOf(calculator.cameraToScreen + 0.8, 4.0)
            val frontWidth = calculator.framedWidth(calculator.cameraToScreen)
            // Plan width is wide enough for the screen plus 2 m, or the framed width at the screen
            // plus 1 m, whichever is larger. A 6 m screen with a 4 m frame gives max(8, 5) = 8.
            val planWidth = maxOf(state.screenWidth + 2.0, frontWidth + 1.0)

            // Maps plan metres across to pixels with zero at the canvas centre. With planWidth 8,
            // −4 maps to the left edge and +4 to the right edge.
            fun canvasX(m: Double): Float {
                val sx = size.width / planWidth
                return (size.width / 2f + m * sx).toFloat()
            }
            // Maps metres of distance from the screen to pixels down from the top edge. Zero is
            // the screen line and depth is the bottom edge.
            fun canvasZ(m: Double): Float {
                val sz = size.height / depth
                return (m * sz).toFloat()
            }

            // Spill heatmap
            val cols = 28
            // A fixed 28 × 28 grid, so 784 spill evaluations run each time the draw lambda
            // executes.
            val rows = 28
            for (ix in 0 until cols) {
                for (iz in 0 until rows) {
                    // Samples each cell at its centre. With planWidth 8, cell 0 sits at −4 +
                    // 0.5/28 × 8 ≈ −3.857 m.
                    val mx = -planWidth / 2 + (ix + 0.5) / cols * planWidth
                    val mz = (iz + 0.5) / rows * depth
                    // The sample point is at 65% of performer height, with z negated. Plan depth
                    // is positive on the canvas, but spill is evaluated at negative z, with a
                    // fixed unit vector along +z.
                    val spill = calculator.spill(Vec3(mx, state.performerHeight * 0.65, -mz), Vec3(0.0, 0.0, 1.0))
                    // The ratio is bucketed by SpillSeverity.forRatio and drawn at 35% alpha over
                    // the card.
                    val color = severityColor(SpillSeverity.forRatio(spill.ratio)).copy(alpha = 0.35f)
                    // Each rect is 1 px larger than its cell, so neighbouring cells overlap and
                    // fractional cell sizes leave no seams.
                    drawRect(
                        color = color,
                        topLeft = androidx.compose.ui.geometry.Offset(
                            ix * size.width / cols,
                            size.height * iz / rows,
                        ),
                        size = androidx.compose.ui.geometry.Size(
                            size.width / cols + 1f,
                            size.height / rows + 1f,
                        ),
                    )
                }
            }

            // Screen wall
            drawLine(color = Color(0xFF30D158), start = androidx.compose.ui.geometry.Offset(canvasX(-state.screenWidth / 2), 2f), end = androidx.compose.ui.geometry.Offset(canvasX(state.screenWidth / 2), 2f), strokeWidth = 6f)

            // Lights
            calculator.lightPositions().forEach { l ->
                drawCircle(color = Color(0xFFFFCC00), radius = 6f, center = androidx.compose.ui.geometry.Offset(canvasX(l.x), canvasZ(-l.z)))
            }

            // Performer movement band + marker
            val pz = canvasZ(state.separation)
            // The movement band is drawn at the performer's distance from the screen, spanning
            // movementWidth centred on zero, with the performer marker at its middle.
            drawLine(color = Color.White.copy(alpha = 0.6f), start = androidx.compose.ui.geometry.Offset(canvasX(-state.movementWidth / 2), pz), end = androidx.compose.ui.geometry.Offset(canvasX(state.movementWidth / 2), pz), strokeWidth = 3f)
            drawCircle(color = Color.White, radius = 9f, center = androidx.compose.ui.geometry.Offset(canvasX(0.0), pz))

            // Camera + FOV lines
            val camZ = canvasZ(calculator.cameraToScreen)
            // Half the framed width at the screen. The two lines below run from the camera to the
            // edges of the frame on the screen line.
            val half = frontWidth / 2
            drawLine(color = Color(0xFF0A84FF), start = androidx.compose.ui.geometry.Offset(canvasX(0.0), camZ), end = androidx.compose.ui.geometry.Offset(canvasX(-half), 0f), strokeWidth = 2f)
            drawLine(color = Color(0xFF0A84FF), start = androidx.compose.ui.geometry.Offset(canvasX(0.0), camZ), end = androidx.compose.ui.geometry.Offset(canvasX(half), 0f), strokeWidth = 2f)
            // The camera dot's centre is clamped to 8 px above the bottom edge, its own radius, so
            // the dot stays inside the canvas. The sight lines still start at the unclamped camZ.
            drawCircle(color = Color(0xFF0A84FF), radius = 8f, center = androidx.compose.ui.geometry.Offset(canvasX(0.0), min(camZ, size.height - 8f)))
        }
    }
    Canvas(modifier = modifier, onDraw = draw)
}

// Draws the camera frame to scale, with the screen and the performer inside it.
@Composable
private fun ThroughLens(state: ScreenCheckState, modifier: Modifier) {
    // A new calculator is built from state on each composition rather than reusing the analysis
    // one.
    val calculator = ScreenCheckCalculator(state)
    Canvas(modifier = modifier) {
        val cameraScreenDistance = calculator.cameraToScreen

        val frameWidth = calculator.framedWidth(cameraScreenDistance)
        val frameHeight = calculator.framedHeight(cameraScreenDistance)

        // One pixels-per-metre scale fits the whole frame inside the canvas and keeps its aspect
        // ratio. A 300 × 200 canvas with a 4 × 2.25 m frame gives min(75, 88.9) = 75 px/m.
        val scale = min(size.width / frameWidth, size.height / frameHeight).toFloat()
        val drawWidth = (frameWidth * scale).toFloat()
        val drawHeight = (frameHeight * scale).toFloat()
        // Centres the scaled frame. With the example above it is 300 × 168.75 px, so the top
        // offset is (200 − 168.75) / 2 ≈ 15.6 px.
        val topLeft = Offset((size.width - drawWidth) / 2f, (size.height - drawHeight) / 2f)

        drawRect(
            color = Color(0xFF3A3A3C),
            topLeft = topLeft,
            size = Size(drawWidth, drawHeight),
        )

        // The screen is drawn at the same scale as the frame, which is the scale at the screen
        // distance.
        val screenRectW = (state.screenWidth * scale).toFloat()
        val screenRectH = (state.screenHeight * scale).toFloat()
        // subjectY is the shared bottom edge for the screen and performer rectangles. It lies
        // below the frame centre by half the performer height at screen scale.
        val subjectY = topLeft.y + drawHeight / 2f + (scale * (state.performerHeight * 0.5)).toFloat()
        drawRect(
            color = Color(0xFF30D158),
            topLeft = Offset(size.width / 2f - screenRectW / 2f, subjectY - screenRectH),
            size = Size(screenRectW, screenRectH),
        )

        // The performer is enlarged by cameraToScreen / cameraToSubject, because they stand nearer
        // than the screen. A 1.8 m performer at 75 px/m, with the screen at 5 m and the performer
        // at 3 m, gives 1.8 × 75 × 5 / 3 = 225 px. The width drawn is 24% of that height.
        val performerHeightPx = (state.performerHeight * scale * cameraScreenDistance /
                calculator.cameraToSubject).toFloat()
        drawRect(
            color = Color(0xFFE5C3A8),
            topLeft = Offset(size.width / 2f - performerHeightPx * 0.12f, subjectY - performerHeightPx),
            size = Size(performerHeightPx * 0.24f, performerHeightPx),
        )

        // The outline is drawn last, so it sits above the screen and performer fills.
        drawRect(
            color = Color.White,
            topLeft = topLeft,
            size = Size(drawWidth, drawHeight),
            style = Stroke(width = 2f),
        )
    }
}

// Paints the evenness grid as a heat map, first row at the bottom.
@Composable
private fun EvennessMap(analysis: DashboardAnalysis, modifier: Modifier) {
    // Heat-maps analysis.evenness by normalising each cell between the grid's minimum and maximum.
    val evenness = analysis.evenness
    Canvas(modifier = modifier) {
        // grid.size is used for both rows and columns, so each row is read for col below
        // grid.size.
        val gridSize = evenness.grid.size
        // An empty grid draws nothing and avoids the division by zero in the cell sizes.
        if (gridSize == 0) return@Canvas
        // Cells stretch to fill the canvas, so they are square only when the canvas is.
        val cellW = size.width / gridSize
        val cellH = size.height / gridSize
        for (row in 0 until gridSize) {
            for (col in 0 until gridSize) {
                val value = evenness.grid[row][col]
                // Normalised to 0..1 over the grid's range. With minimum 100, maximum 140 and
                // value 120, norm is 0.5 and the colour is (0.45, 0.65, 0.2). A flat grid takes
                // the else branch, so every cell gets norm 1.
                val norm = if (evenness.maximum > evenness.minimum)
                    ((value - evenness.minimum) / (evenness.maximum - evenness.minimum))
                        .toFloat()
                else 1f
                // Higher values are drawn brighter.
                val color = Color(0.15f + 0.6f * norm, 0.35f + 0.6f * norm, 0.2f)
                // Rows are laid out from the bottom edge up, and each cell is 1 px oversized to
                // avoid seams.
                drawRect(
                    color = color,
                    topLeft = Offset(col * cellW, size.height - (row + 1) * cellH),
                    size = Size(cellW + 1f, cellH + 1f),
                )
            }
        }
    }
}

/**
 * Passes a ScreenCheckState transform to the session's updatePlanner; visible only in this file.
 */
private class SessionPlannerUpdate(
    private val session: ScreenCheckSession,
) : (ScreenCheckState.() -> ScreenCheckState) -> Unit {
    /**
     * A class that implements the function type, so Controls can call it like a plain update
     * lambda. Each call forwards the transform unchanged.
     */
    override fun invoke(change: (ScreenCheckState.() -> ScreenCheckState)) {
        session.updatePlanner(change)
    }
}

/** Tone of a spill bucket, from cool (clean) to red (move or flag); the spill map and verdict use it. */
private fun severityColor(severity: SpillSeverity): Color = when (severity) {
    // The when has no else branch, so these five arms cover every SpillSeverity entry. Three use
    // HudColors values and two use fixed colours.
    SpillSeverity.NEGLIGIBLE -> Color(0xFF64D2FF)
    SpillSeverity.DESPILLABLE -> HudColors.ready
    SpillSeverity.VISIBLE_EDGES -> HudColors.warning
    SpillSeverity.EDGE_GRADE -> Color(0xFFFF9F0A)
    SpillSeverity.MOVE_OR_FLAG -> HudColors.critical
}
