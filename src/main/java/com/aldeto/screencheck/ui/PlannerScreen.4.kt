package com.aldeto.screencheck.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldeto.screencheck.core.MeasurementSystem
import com.aldeto.screencheck.core.ScreenCheckState
import kotlin.ranges.ClosedFloatingPointRange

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
            // The weight gives the title the spare width and pushes the value text to the right
            // edge.
            Text(title, Modifier.weight(1f), fontSize = 13.sp)
            Text(display, color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
        }
        Slider(
            value = value.toFloat().coerceIn(range.start.toFloat(), range.endInclusive.toFloat()),
            onValueChange = { onChange(it.toDouble()) },
            valueRange = range.start.toFloat()..range.endInclusive.toFloat(),
        )
    }
}

@Composable
private fun <T> PlanPicker(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    val colors = MaterialTheme.colorScheme
    // These arguments are positional, so their order must match Segmented's parameters.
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

/** Card with the planner controls. */
@Composable
private fun Controls(state: ScreenCheckState, update: ((ScreenCheckState.() -> ScreenCheckState) -> Unit)) {
    val units = state.measurementSystem
    Card {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Segmented(MeasurementSystem.entries.toList(), units, { it.shortLabel },
                MaterialTheme.colorScheme.primary, onSelect = { s -> update { copy(measurementSystem = s) } })
            Spacer(Modifier.height(8.dp))
            PlanPicker(
                options = PlanningDetector.KnownScreen.entries.toList(),
                selected = state.detectedScreen,
                label = { s -> "${s.model} (${String.format("%.2f", s.diagonalInches)}″)" },
                onSelect = { s -> update { copy(detectedScreen = s) } },
            )
            Spacer(Modifier.height(8.dp))
            // Each slider's callback copies the list and swaps only the line at idx, so the state
            // is never mutated in place and update always receives a fresh list.
            state.planLines.forEachIndexed { idx, line ->
                PlanSlider(
                    title = line.title,
                    value = line.startValue,
                    range = line.range,
                    display = line.displayStart(),
                    onChange = { v -> update { copy(planLines = planLines.toMutableList().also { it[idx] = it[idx].copy(startValue = v) }) } },
                )
                // The end slider shares the start slider's range; its title falls back to "End"
                // when endTitle is null.
                PlanSlider(
                    title = line.endTitle ?: "End",
                    value = line.endValue,
                    range = line.range,
                    display = line.displayEnd(),
                    onChange = { v -> update { copy(planLines = planLines.toMutableList().also { it[idx] = it[idx].copy(endValue = v) }) } },
                )
                Spacer(Modifier.height(4.dp))
            }
            Text(state.statusMessage, color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
        }
    }
}
