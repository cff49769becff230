package com.aldeto.screencheck.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.core.CinemaLensSettings
import com.aldeto.screencheck.core.DepthOfFieldMath
import com.aldeto.screencheck.core.LivePrevisSettings
import com.aldeto.screencheck.core.SC
import com.aldeto.screencheck.core.ScreenCheckCalculator
import com.aldeto.screencheck.core.SensorFormat
import com.aldeto.screencheck.core.ShotList
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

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
    // Recomposes whenever the session planner emits, so the plan button text stays current.
    val planner by graph.session.planner.collectAsState()
    val lens = s.lens
    // Replaces only the lens field and keeps the rest of the settings as they are.
    fun setLens(change: (CinemaLensSettings) -> CinemaLensSettings) =
        update { it.copy(lens = change(it.lens)) }

    SectionTitle("Cinema camera", lens.summary.uppercase())

    // Cine sensor, not phone-equivalent.
    Segmented(
        SensorFormat.entries.filter {
            it != SensorFormat.PHONE_EQUIVALENT
        },
        sensor =
            lens.sensor,
        label = { it.title.substringBefore(' ') },
        accent = accent,
        modifier = Modifier
            .fillMaxWidth(),
    ) { v -> setLens { it.copy(sensor = v) } }

    SliderRow(
        "Focal length", lens.focalLength, 8.0..200.0, accent,
        "${lens.focalLength.roundToInt()} mm",
    ) { v -> setLens { it.copy(focalLength = v) } }

    // T-stops in whole-stop steps.
    val stops = CinemaLensSettings.wholeStops
    // The slider moves through stop indices rather than T values, so the current T-stop snaps to
    // the nearest whole stop; the fallback 3 applies only when the list is empty.
    val index = stops.indices.minByOrNull {
        kotlin.math.abs(
            stops[it] - lens.tStop,
        )
    } ?: 3
    // A fractional slider position is rounded and clamped to 0..size-1 before indexing, so any
    // drag lands on a listed stop.
    SliderRow(
        "T-stop", index.toDouble(), 0.0..(stops.size - 1).toDouble(), accent,
        "T${SC.fmt(lens.tStop, 1)}",
    ) { v -> setLens { it.copy(tStop = stops[v.roundToInt().coerceIn(0, stops.size - 1)]) } }

    SliderRow(
        "Focus distance", lens.focusDistance, 0.5..15.0, accent,
        "${SC.fmt(lens.focusDistance, 2)} m",
    ) { v -> setLens { it.copy(focusDistance = v) } }

    TextButton(onClick = {
        val c = ScreenCheckCalculator(planner)
        setLens {
            // Phone-equivalent is not offered in the sensor picker, so a plan using it falls back
            // to full frame. Focus takes the calculator's camera-to-subject distance for the
            // current planner.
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
        hint = "What the cinema camera will frame, against this phone's field of view.",
    ) { v -> setLens { it.copy(showFrameLines = v) } }
    ToggleRow(
        "Match depth of field", lens.matchDepthOfField, accent,
        hint = "Blurs the plate by the lens's circle of confusion at the plate distance.",
    ) { v -> setLens { it.copy(matchDepthOfField = v) } }

    // A reading, not a control.
    val dof = DepthOfFieldMath.reading(lens, s.plateDistance)
    // An infinite far limit prints as ∞. Blur is a frame fraction shown as a percent, so 0.0123
    // reads "1.23% of frame".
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

    TextButton(onClick = onPlan) { Text("Screen Check · Frame the shot") }
}
