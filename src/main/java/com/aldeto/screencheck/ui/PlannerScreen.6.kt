package com.aldeto.screencheck.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.aldeto.screencheck.core.DashboardAnalysis
import com.aldeto.screencheck.core.ScreenCheckState
import com.aldeto.screencheck.core.SpillSeverity
import com.aldeto.screencheck.core.Vec3
import kotlin.math.min

// Draws the spill plan canvas: a grid coloured by spill severity, the light positions,
// the performer's movement range and the camera lines.
@Composable
private fun SpillPlan(state: ScreenCheckState, analysis: DashboardAnalysis, modifier: Modifier) {
    val calculator = analysis.calculator
    // Rebuilt only when calculator or state changes; size is read inside at draw time, so a resize
    // still redraws correctly.
    val draw: DrawScope.() -> Unit = remember(calculator, state) {
        {
            // At least 4 m deep and 0.8 m past the camera so the camera fits: cameraToScreen 2.5
            // gives 4.0, 4.0 gives 4.8.
            val depth = maxOf(calculator.cameraToScreen + 0.8, 4.0)
            val frontWidth = calculator.framedWidth(calculator.cameraToScreen)
            // Leaves 1 m beside the screen, or 0.5 m beyond each framed edge, whichever is wider.
            val planWidth = maxOf(state.screenWidth + 2.0, frontWidth + 1.0)

            fun canvasX(m: Double): Float {
                val sx = size.width / planWidth
                // Metre 0 maps to the canvas centre, so canvasX(-planWidth / 2) is 0.
                return (size.width / 2f + m * sx).toFloat()
            }
            fun canvasZ(m: Double): Float {
                val sz = size.height / depth
                return (m * sz).toFloat()
            }

            // Spill heatmap
            val cols = 28
            val rows = 28
            for (ix in 0 until cols) {
                for (iz in 0 until rows) {
                    val mx = -planWidth / 2 + (ix + 0.5) / cols * planWidth
                    val mz = (iz + 0.5) / rows * depth
                    // Sampled at 0.65 of performer height facing the screen; world z in front of
                    // the screen is negative, hence -mz.
                    val spill = calculator.spill(Vec3(mx, state.performerHeight * 0.65, -mz), Vec3(0.0, 0.0, 1.0))
                    val color = severityColor(SpillSeverity.forRatio(spill.ratio)).copy(alpha = 0.35f)
                    // The extra 1f overlaps neighbouring cells so rounding leaves no hairline
                    // gaps.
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
            drawLine(color = Color.White.copy(alpha = 0.6f), start = androidx.compose.ui.geometry.Offset(canvasX(-state.movementWidth / 2), pz), end = androidx.compose.ui.geometry.Offset(canvasX(state.movementWidth / 2), pz), strokeWidth = 3f)
            drawCircle(color = Color.White, radius = 9f, center = androidx.compose.ui.geometry.Offset(canvasX(0.0), pz))

            // Camera + FOV lines
            val camZ = canvasZ(calculator.cameraToScreen)
            val half = frontWidth / 2
            // Frustum edges meet the screen plane at half the framed width.
            drawLine(color = Color(0xFF0A84FF), start = androidx.compose.ui.geometry.Offset(canvasX(0.0), camZ), end = androidx.compose.ui.geometry.Offset(canvasX(-half), 0f), strokeWidth = 2f)
            drawLine(color = Color(0xFF0A84FF), start = androidx.compose.ui.geometry.Offset(canvasX(0.0), camZ), end = androidx.compose.ui.geometry.Offset(canvasX(half), 0f), strokeWidth = 2f)
            // Clamped so the 8f marker stays inside the canvas.
            drawCircle(color = Color(0xFF0A84FF), radius = 8f, center = androidx.compose.ui.geometry.Offset(canvasX(0.0), min(camZ, size.height - 8f)))
        }
    }
    Canvas(modifier = modifier, onDraw = draw)
}
