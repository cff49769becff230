package com.aldeto.screencheck.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.core.LightingGel
import com.aldeto.screencheck.core.LivePrevisSettings
import com.aldeto.screencheck.core.SC
import kotlin.math.exp
import kotlin.math.ln

/**
 * The tab indices depend on isAr. In AR mode they are 0 Camera, 1 Studio, 2 Set, 3 Key and 4
 * System. Otherwise they are 0 Camera, 1 Key and 2 System. defaultTab is read against whichever
 * layout applies.
 */
@Composable
fun Inspector(graph: AppGraph, accent: Color, defaultTab: Int = 0, isAr: Boolean = false) {
    // remember has no key, so defaultTab only seeds the first composition and later changes to it
    // do not move the selected tab.
    var tab by remember { mutableStateOf(defaultTab) }
    Card(
        modifier = Modifier
            .padding(10.dp)
            .semantics { contentDescription = "CAM_DIAGNOSTICS_SHEET" },
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = HudColors.panel)
    ) {
        // The height cap of 560 dp makes the sheet scroll instead of growing. The 60 dp bottom
        // padding lets the last rows scroll clear of whatever covers the lower edge.
        Column(Modifier.sizeIn(maxHeight = 560.dp).verticalScroll(rememberScrollState()).padding(bottom = 60.dp)) {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("CAM", color = accent, fontSize = 12.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { graph.state.showingInspector = false }) { Text("Done", color = HudColors.ink, fontSize = 13.sp) }
            }
            // Every pill gets weight 1, so three or five pills split the row evenly.
            Row(Modifier.padding(horizontal = 12.dp).padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TabPill("Camera", 0, accent, tab) { tab = it }
                if (isAr) {
                    TabPill("Studio", 1, accent, tab) { tab = it }
                    TabPill("Set", 2, accent, tab) { tab = it }
                    TabPill("Key", 3, accent, tab) { tab = it }
                } else {
                    TabPill("Key", 1, accent, tab) { tab = it }
                }
                // System is always the last pill, so its index follows the tab count: 4 with five
                // tabs, 2 with three.
                TabPill("System", if (isAr) 4 else 2, accent, tab) { tab = it }
            }
            // These branches must match the pill indices above. Index 1 and index 2 each resolve
            // differently depending on isAr.
            when (tab) { 0 -> CameraTab(graph, accent)
                1 -> if (isAr) StudioTab(graph, accent) else KeyTab(graph)
                2 -> if (isAr) SetMakerTab(graph, accent) else SystemTab(graph)
                3 -> KeyTab(graph)
                4 -> SystemTab(graph) }
        }
    }
}

@Composable private fun RowScope.TabPill(title: String, index: Int, accent: Color, tab: Int, onSelect: (Int) -> Unit) {
    val on = tab == index
    val bg = if (on) accent.copy(alpha = 0.85f) else HudColors.chip
    val fg = if (on) Color.Black else HudColors.inkDim
    Text(title,
        modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(bg).clickable { onSelect(index) }
            .padding(vertical = 8.dp), textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        fontSize = 11.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold, color = fg)
}

// ───────── Camera tab ─────────

@Composable private fun CameraTab(graph: AppGraph, accent: Color) {
    val eng by graph.engine.state.collectAsState()
    SectionTitle("Exposure · iso 500 mode")
    SliderRow("ISO", eng.iso.toDouble(), 100.0..3200.0, accent, format = "%.0f") { graph.engine.setIso(it.toInt()) }
    // The slider runs on ln(seconds), from about -8.99 (1/8000 s) to -0.69 (0.5 s). This spreads
    // the fast speeds across the track.
    SliderRow("Shutter", ln(eng.exposureTimeSeconds), ln(1.0 / 8000)..ln(0.5), accent,
        format = "1/%.0f s",
        previewLabel = { "1/${(1.0 / (0.0019155 * exp(2.41916 * it)).coerceIn(1.0 / 8000, 0.5)).toInt()} s" }) {
        // The value sent to the engine is clamped to 1/8000..0.5 s, so the slider can never push
        // exposure outside that window.
        graph.engine.setShutter((0.0019155 * exp(2.41916 * it)).coerceIn(1.0 / 8000, 0.5))
    }
    Text("Shutter hunts in log space so 1/60→1/8000 gets thumb resolution, not the top quarter.",
        color = HudColors.inkFaint, fontSize = 10.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(top = 2.dp))
    // A step of 1/6 EV over -3..+3 gives 36 detents.
    SliderRow("Exp comp", eng.exposureCompensationEV.toDouble(), -3.0..3.0, accent, step = 1.0 / 6.0,
        format = "%+.1f EV (1/6)") { graph.engine.setExposureCompensation(it) }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 6.dp)) {
        Text("Lock", modifier = Modifier.width(120.dp), color = HudColors.inkDim, fontSize = 13.sp)
        Checkbox(eng.locked, { graph.engine.setLocked(it) }, colors = CheckboxDefaults.colors(checkedColor = accent))
    }
    Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("WB", modifier = Modifier.width(96.dp), color = HudColors.inkDim, fontSize = 13.sp)
        Row(Modifier.clip(RoundedCornerShape(8.dp)).background(HudColors.chip)) {
            // awbLockIndex of -1 means AUTO. Values 0..5 are positions in the kelvin list below.
            val active: (Int) -> Color = { j -> if (j == eng.awbLockIndex) accent.copy(alpha = 0.6f) else Color.Transparent }
            Text("AUTO", Modifier.clickable { graph.engine.lockWB(-1) }.driver().padding(8.dp, 24.dp).background(active(-1)), color = if (eng.awbLockIndex < 0) Color.Black else HudColors.inkDim, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            // lockWB receives the list position, not the kelvin value, so reordering these labels
            // changes what each tap locks.
            listOf("7000K", "6000K", "5200K", "4000K", "3200K", "2800K").forEachIndexed { i, k ->
                Text(k, Modifier.clickable { graph.engine.lockWB(i) }.driver().padding(8.dp, 24.dp).background(active(i)), color = if (eng.awbLockIndex == i) Color.Black else HudColors.inkDim, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            }
        }
    }
    SectionTitle("Focus Assist")
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Peaking", modifier = Modifier.width(120.dp), color = HudColors.inkDim, fontSize = 13.sp)
        Checkbox(graph.engine.focusPeaking, { graph.engine.setFocusPeaking(it) }, colors = CheckboxDefaults.colors(checkedColor = accent))
    }
    // The threshold row appears only while peaking is on.
    if (graph.engine.focusPeaking) SliderRow("Threshold", graph.engine.peakingThreshold.toDouble(), 0.04..0.40, accent, format = "%.2f") { graph.engine.setPeakingThreshold(it.toFloat()) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Zebras", modifier = Modifier.width(120.dp), color = HudColors.inkDim, fontSize = 13.sp)
        Checkbox(graph.engine.zebras, { graph.engine.setZebras(it) }, colors = CheckboxDefaults.colors(checkedColor = accent))
    }
    SectionTitle("Orientation")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        OrientationRow(graph, accent)
    }
    SectionTitle("Stabilization")
    SliderRow("Smooth", eng.smoothHandheld.toDouble(), 0.0..1.0, accent) { graph.engine.setSmoothHandheld(it.toFloat()) }
}

@Composable private fun androidx.compose.foundation.layout.RowScope.OrientationRow(graph: AppGraph, accent: Color) {
    val eng by graph.engine.state.collectAsState()
    // The position in this list (0..3) is both the value sent to setOrientation and the value
    // compared with orientationLock, so the order must stay fixed. The semantics tag is built from
    // the label, for example ORIENTATION_LAND-L.
    listOf("AUTO", "PORT", "LAND-L", "LAND-R").forEachIndexed { i, label ->
        val on = eng.orientationLock == i
        Text(label, modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
            .background(if (on) accent.copy(alpha = 0.3f) else HudColors.chip)
            .clickable { graph.engine.setOrientation(i) }
            .semantics { contentDescription = "ORIENTATION_$label" }
            .padding(vertical = 8.dp), textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            fontSize = 11.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold,
            color = if (on) accent else HudColors.inkDim)
    }
}

// ───────── Key tab ─────────

@Composable private fun KeyTab(graph: AppGraph) {
    val s by graph.settings.state.collectAsState()
    val u = graph.settings::update
    val engineState by graph.engine.state.collectAsState()
    // The accent here comes from settings, not from the caller's accent.
    val accent = Color(s.accentColor)
    // With no metered subject, the header falls back to the grey-slate label, the button reads
    // Measure, and fill rows show rig/gel text.
    val subject = engineState.lightMatch?.subject
    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionTitle("Subject exposure")
        Text(
            if (subject == null) " → slate 50% grey" else " → ${subject.targetEv} AE",
            color = if (subject != null) accent else HudColors.inkFaint, fontSize = 9.sp,
            fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f)
        )
        TextButton({ graph.engine.meterKey() }) {
            Text(if (subject == null) "Measure" else "Re-meter", color = accent, fontSize = 11.sp)
        }
    }
    ToggleRow("Key lighting driver", s.driveKeyLighting, accent) { u { c -> c.copy(driveKeyLighting = it) } }
    SliderRow("Priority", s.keyMatchPriority, 0.0..1.0, accent) {
        u { c -> c.copy(keyMatchPriority = it) }
    }
    Text(
        "0 = your taste · 1 = key & plate luma agree",
        color = HudColors.inkFaint, fontSize = 10.sp, fontFamily = FontFamily.Monospace
    )

    SectionTitle("Direction")
    SliderRow("Elevation", s.autoElevation.toDouble(), 15.0..70.0, accent, format = "%.0f°", step = 1.0) {
        u { c -> c.copy(autoElevation = it.toFloat()) }
    }
    SliderRow("Azimuth", s.autoAzimuth.toDouble(), -0.75..0.75, accent, format = "%+.2f") {
        u { c -> c.copy(autoAzimuth = it.toFloat()) }
    }

    SectionTitle("Fill ratio")
    LightingGel.entries.forEach { gel ->
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp)
        ) {
            // Selection is plain equality between fillRatio and the gel value, so at most one row
            // shows as filled for any stored value.
            val on = s.fillRatio == gel.value
            Text(
                "${if (on) "●" else "○"} ${gel.title}",
                modifier = Modifier.weight(1f).clickable { u { c -> c.copy(fillRatio = gel.value) } },
                color = if (on) accent else HudColors.inkDim,
                fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                fontWeight = if (on) FontWeight.Bold else FontWeight.Medium
            )
            // With a subject, each row shows the EV matched for that gel. Without one, it shows
            // the rig name and the raw gel value.
            Text(
                subject?.matchedFill(gel.value)?.asEv ?: "${s.rig.name}/${gel.value}",
                color = if (on) accent else HudColors.inkFaint,
                fontSize = 10.sp, fontFamily = FontFamily.Monospace
            )
        }
    }
}

@Composable private fun KeyTabRestart(graph: AppGraph, s: LivePrevisSettings, accent: Color,
                                      u: ((LivePrevisSettings) -> LivePrevisSettings) -> Unit) {
    var show by remember { mutableStateOf(false) }
    if (show) {
        Dialog({ show = false }) {
            Surface(shape = RoundedCornerShape(16.dp), color = HudColors.panelStrong) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Add light", color = HudColors.inkDim, fontFamily = FontFamily.Monospace, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text("varicu: powers via HDMI CEC", color = HudColors.inkFaint, fontSize = 10.sp)
                    // This extra light is appended after the stored presets on every composition,
                    // so it always sits last in the dialog.
                    val key = LiveLight(0.90, 4.478, 0.33, 5600)
                    (s.lightPresets + key).forEach { preset ->
                        val on = s.keyLight == preset
                        Text("${if (on) "✓ " else ""}${preset.name}",
                            modifier = Modifier.fillMaxWidth().clickable {
                                // The highlight flashes before the setting is written and the
                                // dialog is closed.
                                graph.highlight.flash(preset)
                                u { it.copy(keyLight = preset) }; show = false
                            }.padding(8.dp),
                            color = if (on) accent else HudColors.ink, fontSize = 14.sp)
                    }
                    Spacer(Modifier.height(4.dp))
                    Button({ show = false }) { Text("Done", color = accent) }
                }
            }
        }
    }
    ToggleRow("Print lighting report", s.printLightingReport, accent) { u { c -> c.copy(printLightingReport = it) } }
}

// ───────── Light tab ─────────

@Composable private fun LightTab(graph: AppGraph, s: LivePrevisSettings, accent: Color,
                                 update: ((LivePrevisSettings) -> LivePrevisSettings) -> Unit) {
    val state by graph.engine.state.collectAsState()
    // The header reads MEASURING until the engine produces a lightMatch.
    SectionTitle("Light match", if (state.lightMatch == null) "MEASURING" else "LIVE")
    // Kelvin values are rounded to the nearest 100. For example, 5640 shows as 5600 K.
    state.lightMatch?.let { lightMatch ->
        Text(
            "Performer ≈ ${SC.roundedToNearest(lightMatch.subject.kelvin, 100.0).toInt()} K · plate ≈ " +
                "${SC.roundedToNearest(lightMatch.plate.kelvin, 100.0).toInt()} K (" +
                "${SC.fmtSigned(lightMatch.miredShift, 0)} mired)",
            color = HudColors.ink, fontSize = 13.sp
        )
        // The black-level difference is a fraction shown as a percent, so 0.034 displays as +3%.
        Text(
            "Exposure ${SC.fmtSigned(lightMatch.exposureDifferenceStops, 1)} stops · blacks " +
                "${SC.fmtSigned(lightMatch.blackLevelDifference * 100.0, 0)}%",
            color = HudColors.inkDim, fontSize = 12.sp
        )
        // a gel is only suggested while the colours still disagree
        lightMatch.suggestedGel?.takeIf { !lightMatch.colorMatches }?.let { suggestedGel ->
            Text("Suggested: ${suggestedGel.title} on the key and fill", color = HudColors.warning, fontSize = 13.sp)
        }
        // The estimate line appears only when setKelvin is non-null.
        lightMatch.setKelvin?.let { setKelvin ->
            Text("ARCore estimates the set at ≈ ${SC.roundedToNearest(setKelvin, 100.0).toInt()} K",
                color = HudColors.inkFaint, fontSize = 11.sp)
        }
    }
    ToggleRow("Light match check", s.lightMatchCheck, accent) { update { c -> c.copy(lightMatchCheck = it) } }
    SectionTitle("Blend")
    SliderRow("Light wrap", s.lightWrap, 0.0..1.0, accent) { update { c -> c.copy(lightWrap = it) } }
    SliderRow("Colour match", s.colorMatch, 0.0..1.0, accent) { update { c -> c.copy(colorMatch = it) } }
    SliderRow("Plate grain", s.plateGrain, 0.0..1.0, accent) { update { c -> c.copy(plateGrain = it) } }
}

// ───────── System tab ─────────

@Composable private fun SystemTab(graph: AppGraph) {
    val s by graph.settings.state.collectAsState()
    val u = graph.settings::update
    val accent = Color(s.accentColor)
    SectionTitle("LiveLink Output")
    Text("Selector", color = HudColors.inkDim, fontSize = 13.sp)
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        val ctx = androidx.compose.ui.platform.LocalContext.current
        Text(s.outputMode.title, modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(HudColors.chip)
            .clickable {
                // The dialog items come from OutputMode.entries in order, so the tapped index i
                // maps straight back to the same entry.
                androidx.appcompat.app.AlertDialog.Builder(ctx).setTitle("LiveLink Studio transport")
                    .setItems(OutputMode.entries.map { it.title }.toTypedArray()) { _, i ->
                        graph.settings.update { it.copy(outputMode = OutputMode.entries[i]) }
                    }.show()
            }.padding(8.dp, 64.dp), color = HudColors.ink, fontSize = 13.sp)
    }
    SliderRow("Fader", s.channelFader, 0.0..1.0, accent) { u { c -> c.copy(channelFader = it) } }
    ToggleRow("Isolate (Solo/Mute)", false, accent) {}
    SectionTitle("Follow")
    var channel by remember { mutableStateOf(-1) }
    // key is the note number used with noteOn/noteOff on channel 10 by the Fog and Bolus buttons.
    // It stays at 255 for the life of this composition.
    var key by remember { mutableStateOf(255) }
    ToggleRow("Follow focal length", s.followZoom, accent) { u { c -> c.copy(followZoom = it) } }
    SectionTitle("CO2")
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Scene", color = HudColors.inkDim, fontSize = 13.sp, modifier = Modifier.width(56.dp))
        Row(Modifier.clip(RoundedCornerShape(6.dp)).background(HudColors.chip)) {
            // Each preset is a 0..255 level written as v/255. For example, 127 becomes about
            // 0.498.
            listOf("0" to 0, "50%" to 127, "Full" to 255).forEach { (name, v) ->
                val on = graph.riff.channelFader.coerceIn(0.0, 1.0) == (if (v / 255.0 <0.25) 0.0 else 1.0) &&
                        (graph.riff.channelFader * 255).toInt().let { kotlin.math.abs(it - v) <= 64 }
                // The level is written both to graph.riff and to settings, so the two stay in step
                // after a tap.
                Text(name, Modifier.clickable { graph.riff.channelFader = v / 255.0; graph.settings.update { c -> c.copy(channelFader = v / 255.0) } }
                    .padding(8.dp, 6.dp).background(if (on) accent.copy(alpha = 0.3f) else Color.Transparent),
                    color = if (on) accent else HudColors.inkDim, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Fog FX", color = HudColors.inkDim, fontSize = 13.sp, modifier = Modifier.width(56.dp))
        // Fog counts as on when either slot of effects[8] is above 30. This value is captured at
        // composition, not at click time.
        val fogOn = Math.max(graph.riff.effects[8][0], graph.riff.effects[8][1]) > 30
        Button({
            // The two slots toggle independently: any slot above 30 drops to 0 and any other slot
            // goes to 255.
            val fb = graph.riff.effects[8][0]; val rf = graph.riff.effects[8][1]
            graph.riff.effects[8][0] = if (fb > 30) 0 else 255
            graph.riff.effects[8][1] = if (rf > 30) 0 else 255
            // If effects[9][0] is above 50, the note is released before it is struck again at
            // velocity 0.85.
            val note = graph.riff.effects[9][0] > 50; if (note) graph.riff.noteOff(10, key); graph.riff.noteOn(10, key, 0.85)
            // This branch uses fogOn from composition, before the toggle above, so it reflects the
            // state the user saw.
            if (fogOn) { graph.riff.exitFog() } else { graph.riff.mistCO2() }
        }, colors = ButtonDefaults.buttonColors(containerColor = if (fogOn) accent else HudColors.chip,
            contentColor = if (fogOn) Color.Black else HudColors.ink)) { Text("Fog FX") }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Button({
            val note = graph.riff.effects[9][0] > 50; if (note) graph.riff.noteOff(10, key); graph.riff.noteOn(10, key, 0.85)
            // The full surge fires only when effects[9][0] was 50 or below, that is, when no note
            // needed releasing first.
            if (!note) graph.riff.surgeCO2Full()
        }, colors = ButtonDefaults.buttonColors(containerColor = HudColors.chip, contentColor = HudColors.ink)) { Text("Bolus") }
        Button({ graph.riff.killCO2() }, colors = ButtonDefaults.buttonColors(containerColor = HudColors.chip, contentColor = HudColors.ink)) { Text("Kill CO₂") }
        Button({ graph.riff.killAll() }, colors = ButtonDefaults.buttonColors(containerColor = HudColors.chip, contentColor = HudColors.ink)) { Text("Kill ALL") }
    }
}

// ───────── Studio tab (AR) ─────────

@Composable private fun StudioTab(graph: AppGraph, accent: Color) {
    val s by graph.settings.state.collectAsState()
    val u = graph.settings::update
    val eng by graph.engine.state.collectAsState()
    SectionTitle("Model")
    SliderRow("Opacity", s.modelOpacity, 0.0..1.0, accent) { u { c -> c.copy(modelOpacity = it) } }
    // The scale range is 0.1..5.0, shown as a multiplier with one decimal, for example ×1.5.
    SliderRow("Scale", s.modelScale, 0.1..5.0, accent, format = "×%.1f") { u { c -> c.copy(modelScale = it) } }
    SectionTitle("Light")
    // This row mirrors eng.probeReady. Its handler is empty, so tapping it changes nothing.
    ToggleRow("ARCore probes", eng.probeReady, accent) {}
    Text(eng.lightReading.summaryLine, color = HudColors.inkFaint, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
}
