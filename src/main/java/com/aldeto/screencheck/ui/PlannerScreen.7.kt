package com.aldeto.screencheck.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import com.aldeto.screencheck.core.DashboardAnalysis
import com.aldeto.screencheck.core.ScreenCheckCalculator
import com.aldeto.screencheck.core.ScreenCheckState
import kotlin.math.min

// Draws the camera frame to scale, with the screen and the performer inside it.
@Composable
private fun ThroughLens(state: ScreenCheckState, modifier: Modifier) {
    val calculator = ScreenCheckCalculator(state)
    Canvas(modifier = modifier) {
        val cameraScreenDistance = calculator.cameraToScreen

        val frameWidth = calculator.framedWidth(cameraScreenDistance)
        val frameHeight = calculator.framedHeight(cameraScreenDistance)

        // Fit the whole frame in the canvas without changing its aspect ratio. For a 400×300
        // canvas and a 4×2 frame, scale is min(100, 150) = 100, giving a 400×200 frame centred at
        // y = 50.
        val scale = min(size.width / frameWidth, size.height / frameHeight).toFloat()
        val drawWidth = (frameWidth * scale).toFloat()
        val drawHeight = (frameHeight * scale).toFloat()
        val topLeft = Offset((size.width - drawWidth) / 2f, (size.height - drawHeight) / 2f)

        drawRect(
            color = Color(0xFF3A3A3C),
            topLeft = topLeft,
            size = Size(drawWidth, drawHeight),
        )

        val screenRectW = (state.screenWidth * scale).toFloat()
        val screenRectH = (state.screenHeight * scale).toFloat()
        // Shared baseline half a performer height below the frame centre; the screen and performer
        // both stand on it.
        val subjectY = topLeft.y + drawHeight / 2f + (scale * (state.performerHeight * 0.5)).toFloat()
        drawRect(
            color = Color(0xFF30D158),
            topLeft = Offset(size.width / 2f - screenRectW / 2f, subjectY - screenRectH),
            size = Size(screenRectW, screenRectH),
        )

        // Perspective: the performer stands at cameraToSubject, not at the screen distance the
        // frame was sized for. A 1.8 performer at 2 with the screen at 3 draws as 1.8 × 3 / 2 =
        // 2.7 frame units.
        val performerHeightPx = (state.performerHeight * scale * cameraScreenDistance /
                calculator.cameraToSubject).toFloat()
        drawRect(
            color = Color(0xFFE5C3A8),
            topLeft = Offset(size.width / 2f - performerHeightPx * 0.12f, subjectY - performerHeightPx),
            size = Size(performerHeightPx * 0.24f, performerHeightPx),
        )

        // The outline is drawn last so the screen and performer never cover it.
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
    val evenness = analysis.evenness
    Canvas(modifier = modifier) {
        // Columns also use grid.size, so the grid is treated as square.
        val size2 = evenness.grid.size
        if (size2 == 0) return@Canvas
        val cellW = size.width / size2
        val cellH = size.height / size2
        for (row in 0 until size2) {
            for (col in 0 until size2) {
                val value = evenness.grid[row][col]
                // A flat grid has no range to divide by, so every cell takes the brightest colour.
                val norm = if (evenness.maximum > evenness.minimum)
                    ((value - evenness.minimum) / (evenness.maximum - evenness.minimum))
                        .toFloat()
                else 1f
                // Higher values are drawn brighter.
                val color = Color(0.15f + 0.6f * norm, 0.35f + 0.6f * norm, 0.2f)
                // The extra pixel overlaps neighbouring cells so fractional sizes leave no
                // hairline gaps.
                drawRect(
                    color = color,
                    topLeft = Offset(col * cellW, size.height - (row + 1) * cellH),
                    size = Size(cellW + 1f, cellH + 1f),
                )
            }
        }
    }
}
