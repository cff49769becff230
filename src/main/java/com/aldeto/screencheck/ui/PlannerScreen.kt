package com.aldeto.screencheck.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.aldeto.screencheck.core.SC
import com.aldeto.screencheck.session.ScreenCheckSession

@Composable
fun PlannerScreen(
    session: ScreenCheckSession,
) {
    // These collectors stop while the lifecycle is below STARTED and resume with the latest value.
    val state by session.state.collectAsStateWithLifecycle()
    val engineState by session.engineState.collectAsStateWithLifecycle()
    val units = session.units.collectAsStateWithLifecycle().value
    val analysis = session.analysis
    val context = LocalContext.current
    // Plain remember rather than rememberSaveable, so an open menu or dialog is lost on
    // configuration change.
    var menu by remember { mutableStateOf(false) }
    var showSave by remember { mutableStateOf(false) }
    val setups by session.setups.collectAsStateWithLifecycle()
    // The background sits on the outer Box, so it still fills behind system bars that the inner
    // Column is padded away from.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // Insets are applied before verticalScroll, so the safe area stays fixed and only the
        // content inside it scrolls. The padding after the scroll belongs to the scrolled content.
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
                    IconButton(onClick = { menu = true }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = "More")
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(
                            text = { Text("Save setup…") },
                            onClick = { menu = false; showSave = true },
                        )
                        // The divider appears only when setups exist, so a menu holding just "Save
                        // setup…" has no trailing line.
                        if (setups.isNotEmpty()) HorizontalDivider()
                        // Each saved setup adds two entries, Load and Delete. Both run the session
                        // action first and then close the menu.
                        setups.forEach { setup ->
                            DropdownMenuItem(
                                text = { Text("Load " + setup.name) },
                                onClick = {
                                    session.load(setup); menu = false
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("Delete " + setup.name) },
                                onClick = {
                                    session.delete(setup)
                                    menu = false
                                },
                            )
                        }
                    }
                }
                IconButton(onClick = {
                    session.share(context)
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
                    // A 10 dp square with a 5 dp corner radius draws as a circle coloured by the
                    // verdict tone.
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
                        text = "Photosensitivity caution · ${engineState.label}",
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = engineState.detail,
                        color = MaterialTheme.colorScheme.secondary,
                        fontSize = 12.sp,
                    )
                }
            }

            Card {
                Column(Modifier.padding(14.dp)) {
                    Text(
                        text = "Back spill",
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = analysis.backSpill.severity.summary,
                        color = severityColor(analysis.backSpill.severity),
                        fontSize = 12.sp,
                    )
                }
            }

            // Edits go back through session.update. The new state comes back through the collected
            // flows rather than being held here.
            Controls(state, session::update)

            Card {
                Column(Modifier.padding(14.dp)) {
                    Text(
                        "Through the lens",
                        fontWeight = FontWeight.SemiBold,
                    )
                    ThroughLens(
                        state,
                        Modifier.fillMaxWidth().height(200.dp),
                    )
                }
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
                    EvennessMap(analysis, modifier = Modifier.fillMaxWidth().height(180.dp))
                }
            }

            // Every number the plan produces, in one column.
            Card {
                Column(Modifier.padding(14.dp)) {
                    val c = analysis.calculator
                    Readout("Camera to performer", units.distance(c.cameraToSubject))
                    // Framed width is taken at the camera-to-screen distance, not at the
                    // performer, because the screen must fill the frame at its own depth.
                    Readout("Framed width at screen", units.distance(c.framedWidth(c.cameraToScreen)))
                    Readout("Spare screen per side", units.distance(analysis.horizontalSlack))
                    Readout(
                        "Screen holds frame to",
                        "${units.distance(analysis.cameraLimit)} (${analysis.bindingDimension})",
                    )
                    // Ratio is a fraction, scaled by 100 to read as a percentage, so 0.034 shows
                    // as 3.4%.
                    Readout(
                        "Back spill",
                        "${SC.fmt(analysis.backSpill.ratio * 100.0, 1)}% · ${analysis.backSpill.severity.summary}",
                    )
                    Readout(
                        "Side spill",
                        "${SC.fmt(analysis.sideSpill.ratio * 100.0, 1)}%",
                    )
                    // A non-finite stand-off is shown as fixed text. This label is not passed
                    // through units, so it reads in metres whatever unit is selected.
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

            Text(
                text = "Spill is a one-bounce estimate and should be read as a floor, not a ceiling. " +
                    "Floor, ceiling, wardrobe, softbox shape and flags can all change the real result.",
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 12.sp,
            )
            // Extra space at the end keeps the last note clear of the bottom edge when scrolled
            // fully down.
            Spacer(Modifier.height(24.dp))
        }
    }

    if (showSave) {
        // Remembered inside the if, so the typed name is dropped when the dialog closes and starts
        // blank on every open.
        var name by remember { mutableStateOf("") }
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
                TextButton(onClick = { session.save(name); showSave = false }) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = { showSave = false }) { Text("Cancel") }
            },
        )
    }

}
