package com.aldeto.screencheck.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldeto.screencheck.core.DashboardAnalysis
import com.aldeto.screencheck.core.MeasurementSystem
import com.aldeto.screencheck.core.NamedScreenCheckSetup
import com.aldeto.screencheck.core.SC
import com.aldeto.screencheck.core.ScreenCheckState
import com.aldeto.screencheck.export.Exports
import com.aldeto.screencheck.session.ScreenCheckSession
import kotlin.math.roundToInt

private fun loadSetupAndCloseMenu(session: ScreenCheckSession, setup: NamedScreenCheckSetup, menuDelegate: MutableState<Boolean>) {
    // The menu flag is cleared before loading, so the menu closes even if load throws.
    menuDelegate.value = false
    session.load(setup)
}

/**
 * Same order as loading: the menu closes first, even if delete throws.
 */
private fun deleteSetupAndCloseMenu(session: ScreenCheckSession, setup: NamedScreenCheckSetup, menuDelegate: MutableState<Boolean>) {
    menuDelegate.value = false
    session.delete(setup)
}

private fun shareReport(context: Context, session: ScreenCheckSession) {
    Exports.shareText(context, session.report(), "Share setup report")
}

@Composable
private fun ColumnScope.RealityCheckCardContent(
    analysis: DashboardAnalysis,
    units: MeasurementSystem,
    session: ScreenCheckSession,
    engineStateDelegate: State<EngineState>,
) {
    // Reading the state through the delegate here makes this card recompose when the engine state
    // changes.
    val engineState by engineStateDelegate
    Column(Modifier.padding(14.dp)) {
        Text("Reality check", fontWeight = FontWeight.SemiBold)
        val calculator = analysis.calculator
        Readout("Expected camera to screen", units.distance(calculator.cameraToScreen))
        // With no depth measurement yet, the row shows how to get one instead of a distance.
        Readout("Depth-measured screen distance", engineState.measuredScreenDistance?.let { units.distance(it, true) } ?: "Calibrate in Previs › Key")
        // Coverage is scaled by 100 and rounded, e.g. 0.426 shows as 43%. Zero or below shows a
        // dash, so a zero reading looks the same as no reading.
        Readout("Live screen coverage", if (engineState.coverage > 0.0) "${(engineState.coverage * 100.0).roundToInt()}%" else "—")
        // A rate of zero or below shows a dash rather than "0 fps".
        Readout("Sustained preview", if (engineState.framesPerSecond > 0.0) "${engineState.framesPerSecond.roundToInt()} fps" else "—")
        // This row appears only after an evenness measurement exists in the session.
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

@Composable
private fun ColumnScope.SpillMapCardContent(analysis: DashboardAnalysis, stateDelegate: State<ScreenCheckState>) {
    // Reading the state through the delegate makes the spill plan redraw when the state changes.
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
