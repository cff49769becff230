package com.aldeto.screencheck.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldeto.screencheck.core.Framing
import com.aldeto.screencheck.core.LightCount
import com.aldeto.screencheck.core.MeasurementSystem
import com.aldeto.screencheck.core.SC
import com.aldeto.screencheck.core.ScreenCheckState
import com.aldeto.screencheck.core.ScreenMaterial
import com.aldeto.screencheck.core.SensorFormat
import kotlin.math.roundToInt

/**
 * Each control hands `update` a transform instead of a finished state, so the change is applied to
 * whatever state `update` passes in rather than to the `state` captured at composition time.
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
            PlanPicker(MeasurementSystem.entries, units, { it.title }) {
                // The lambda's own `state` parameter shadows the outer one, so the copy is built
                // from the state supplied by `update`.
                update { state -> state.copy(units = it) }
            }
            // The label keeps only the text before the first space; a title with no space is shown
            // whole.
            PlanPicker(SensorFormat.entries, state.sensorFormat, { it.title.substringBefore(' ') }) {
                update { state -> state.copy(sensorFormat = it) }
            }
            // The custom gate sliders appear only for CUSTOM, but their values stay in state while
            // another format is picked.
            if (state.sensorFormat == SensorFormat.CUSTOM) {
                PlanSlider("Gate width", state.customSensorWidth, 4.0..60.0, "${SC.fmt(state.customSensorWidth, 2)} mm") {
                    update { s -> s.copy(customSensorWidth = it) }
                }
                PlanSlider("Gate height", state.customSensorHeight, 3.0..40.0, "${SC.fmt(state.customSensorHeight, 2)} mm") {
                    update { s -> s.copy(customSensorHeight = it) }
                }
            }
            // Only the label is rounded; the stored focal length keeps its fractional value.
            PlanSlider("Focal length", state.focalLength, 8.0..200.0, "${state.focalLength.roundToInt()} mm") {
                update { s -> s.copy(focalLength = it) }
            }
            PlanPicker(Framing.entries, state.framing, { it.title }) { update { s -> s.copy(framing = it) } }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Set camera distance directly", Modifier.weight(1f), fontSize = 13.sp)
                Switch(state.usesManualCameraDistance, { update { s -> s.copy(usesManualCameraDistance = it) } })
            }
            // Turning the switch off hides the slider but keeps the last manual distance in state.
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
            // The range starts at 0.0, so a performer who stays in one place is allowed.
            PlanSlider("Movement width", state.movementWidth, 0.0..6.0, units.distance(state.movementWidth)) { update { s -> s.copy(movementWidth = it) } }

            Text("Screen lights", Modifier.padding(top = 10.dp), fontWeight = FontWeight.SemiBold)
            PlanPicker(LightCount.entries, state.lightCount, { "${it.title} lights" }) { update { s -> s.copy(lightCount = it) } }
            PlanSlider("Light distance", state.lightDistance, 0.5..8.0, units.distance(state.lightDistance)) { update { s -> s.copy(lightDistance = it) } }
            // The range runs from 3 stops under to 1 stop over, shown with one decimal, e.g. -1.5
            // stops.
            PlanSlider("Screen exposure vs key", state.screenExposureStops, -3.0..1.0, "${SC.fmt(state.screenExposureStops, 1)} stops") {
                update { s -> s.copy(screenExposureStops = it) }
            }
        }
    }
}
