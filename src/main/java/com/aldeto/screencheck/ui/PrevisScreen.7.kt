package com.aldeto.screencheck.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.core.FalseColorScale
import com.aldeto.screencheck.core.KeyCheckIssue
import com.aldeto.screencheck.core.WaveformData
import com.aldeto.screencheck.core.WaveformMode
import com.aldeto.screencheck.export.Exports
import kotlin.math.roundToInt

@Composable
fun Waveform(data: WaveformData, modifier: Modifier) {
    Canvas(modifier) {
        // Five horizontal reference lines, the middle one brighter.
        for (level in 0..4) {
            // Level 0 lies on the bottom edge and level 4 on the top edge, so level 2 is the
            // middle line.
            val y = size.height * (1f - level / 4f)
            drawLine(
                Color.White.copy(alpha = if (level == 2) 0.22f else 0.12f),
                Offset(0f, y),
                Offset(size.width, y),
                strokeWidth = 1f,
            )
        }
        // The guide lines are drawn first so they still show when the waveform is empty; this
        // return also prevents division by zero below.
        if (data.columns == 0 || data.bins == 0) return@Canvas
        val columnWidth = size.width / data.columns.toFloat()
        val binHeight = size.height / data.bins.toFloat()
        val tint = if (data.mode == WaveformMode.LUMA) Color(0xFF8CFF9E) else Color.White
        for (column in 0 until data.columns) {
            for (bin in 0 until data.bins) {
                // Intensities are stored column by column, with all bins of one column next to
                // each other: with 64 bins, column 3 bin 5 is index 3 * 64 + 5 = 197.
                val intensity = data.intensities[column * data.bins + bin]
                // Cells at or below 0.02 are skipped and get no draw call.
                if (intensity <= 0.02f) continue
                drawRect(
                    tint.copy(alpha = intensity),
                    topLeft = Offset(column * columnWidth, size.height - (bin + 1) * binHeight),
                    size = Size(columnWidth + 0.4f, binHeight + 0.4f),
                )
            }
        }
    }
}

@Composable
fun FalseColorLegend() {
    Row(glass(Modifier.fillMaxWidth(), RoundedCornerShape(6.dp)), horizontalArrangement = Arrangement.Start) {
        for (band in FalseColorScale.bands) {
            Text(
                band.range,
                modifier = Modifier
                    .weight(1f)
                    .background(Color(band.red.toFloat(), band.green.toFloat(), band.blue.toFloat()))
                    .padding(vertical = 3.dp),
                color = if (band.usesDarkText) Color.Black else Color.White,
                fontSize = 8.sp,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}

private fun makeTakeReport(context: Context, graph: AppGraph, issues: List<KeyCheckIssue>, toast: (String) -> Unit) {
    graph.engine.captureKeySnapshot { result ->
        result.onSuccess { snapshot ->
            Thread {
                val s = graph.session.settings
                val slate = graph.session.slate.value
                val settingsText = listOf(
                    "Strength ${"%.2f".format(s.keyStrength)} · Edge ${"%.2f".format(s.edgeSoftness)} · Despill ${"%.2f".format(s.despill)}",
                    "Plate ${graph.session.currentScene.plate.title} · ${s.backgroundTracking.title} · ${s.lens.summary}",
                )
                val statsText = graph.engine.state.value.let { listOf(
                    "Coverage ${(it.coverage * 100.0).roundToInt()}%",
                    "Preview ${it.framesPerSecond.roundToInt()} fps",
                    it.measuredScreenDistance?.let { distance -> "Depth screen distance ${"%.2f".format(distance)} m" },
                ).filterNotNull() }
                val file = Exports.takeReport(
                    context,
                    snapshot.preview,
                    snapshot.alphaHint,
                    slate.scene,
                    slate.take,
                    s.matteMode.accessibilityTitle,
                    graph.engine.capabilities.preferredMode.title,
                    settingsText,
                    issues,
                    statsText,
                    graph.session.report(),
                )
                // Sharing is posted to the main looper so it runs on the main thread, not on the
                // worker.
                Handler(Looper.getMainLooper()).post { Exports.share(context, file, "application/pdf", "Take report") }
            }.start()
        }.onFailure { error ->
            toast(error.message ?: "The report could not be made.")
        }
    }
}
