package com.aldeto.screencheck.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import com.aldeto.screencheck.core.CinemaFrameLines
import com.aldeto.screencheck.core.DeviceFieldOfView
import com.aldeto.screencheck.core.LivePrevisSettings
import com.aldeto.screencheck.core.SizeD

// Draws the framing guides on the preview: frame lines, the mask outside the
// framing box, thirds grid and centre marker.
@Composable
private fun GuidesOverlay(
    settings: LivePrevisSettings,
    fov: DeviceFieldOfView?,
    image: SizeD,
    view: SizeD
) {
    Canvas(Modifier.fillMaxSize()) {
        // Cinema frame lines.
        val lens = settings.lens
        if (lens.showFrameLines && fov != null) {
            // When make returns null, no frame lines are drawn.
            CinemaFrameLines.make(lens, fov.horizontal, fov.vertical)?.let { frame ->
                val rect = CinemaFrameLines.viewRect(frame.normalizedRect, image, view)
                // A frame wider than the device view gets a dashed border and no dimming.
                val dash = if (frame.exceedsDeviceView) PathEffect.dashPathEffect(floatArrayOf(18f, 12f)) else null
                // Darken outside the frame when it fits within the device view.
                if (!frame.exceedsDeviceView) {
                    val dim = Color.Black.copy(alpha = 0.45f)
                    val l = rect.minX.toFloat(); val t = rect.minY.toFloat()
                    val r = rect.maxX.toFloat(); val b = rect.maxY.toFloat()
                    drawRect(dim, topLeft = Offset.Zero, size = Size(size.width, t.coerceAtLeast(0f)))
                    drawRect(dim, topLeft = Offset(0f, b), size = Size(size.width, (size.height - b).coerceAtLeast(0f)))
                    // Top and bottom bands span the full width and the side bands only the frame
                    // height, so no area is darkened twice. The clamps keep sizes non-negative
                    // where the frame reaches past the canvas edge.
                    drawRect(dim, topLeft = Offset(0f, t), size = Size(l.coerceAtLeast(0f), rect.height.toFloat()))
                    drawRect(dim, topLeft = Offset(r, t), size = Size((size.width - r).coerceAtLeast(0f), rect.height.toFloat()))
                }
                drawRect(
                    color = Color.White,
                    topLeft = Offset(rect.minX.toFloat(), rect.minY.toFloat()),
                    size = Size(rect.width.toFloat(), rect.height.toFloat()),
                    style = Stroke(width = 2f, pathEffect = dash)
                )
            }
        }

        // Framing guide: dim the area outside the target aspect and draw its border.
        settings.framingGuide.aspectRatio?.let { target ->
            val canvasRatio = size.width / size.height
            val guideW: Float; val guideH: Float
            // A target wider than the canvas fills the width, otherwise the height. For example, a
            // 1080×1920 canvas (ratio 0.5625) with target 2.39 gives a 1080×452 box centred
            // vertically.
            if (target > canvasRatio) { guideW = size.width; guideH = (size.width / target).toFloat() }
            else { guideH = size.height; guideW = (size.height * target).toFloat() }
            val left = (size.width - guideW) / 2f
            val top = (size.height - guideH) / 2f
            val mask = Color.Black.copy(alpha = settings.framingMaskOpacity.toFloat())
            // The guide is fitted inside the canvas, so left and top are never negative. One of
            // them is zero, which makes that pair of bands empty.
            drawRect(mask, topLeft = Offset.Zero, size = Size(size.width, top))
            drawRect(mask, topLeft = Offset(0f, top + guideH), size = Size(size.width, size.height - top - guideH))
            drawRect(mask, topLeft = Offset(0f, top), size = Size(left, guideH))
            drawRect(mask, topLeft = Offset(left + guideW, top), size = Size(size.width - left - guideW, guideH))
            drawRect(Color.White.copy(alpha = 0.7f), topLeft = Offset(left, top), size = Size(guideW, guideH), style = Stroke(1.5f))
        }

        if (settings.showThirdsGrid) {
            for (i in 1..2) {
                drawLine(Color.White.copy(alpha = 0.35f), Offset(size.width * i / 3f, 0f), Offset(size.width * i / 3f, size.height), 1f)
                drawLine(Color.White.copy(alpha = 0.35f), Offset(0f, size.height * i / 3f), Offset(size.width, size.height * i / 3f), 1f)
            }
        }
        if (settings.showCenterMarker) {
            val c = Offset(size.width / 2f, size.height / 2f)
            // The arms are 18 pixels each way, so the marker's size on screen depends on pixel
            // density.
            drawLine(Color.White, c.copy(x = c.x - 18f), c.copy(x = c.x + 18f), strokeWidth = 2f)
            drawLine(Color.White, c.copy(y = c.y - 18f), c.copy(y = c.y + 18f), strokeWidth = 2f)
        }
    }
}

@Composable
private fun LockChip(label: String, locked: Boolean, onClick: () -> Unit) {
    // The label ends in "L" when locked and "A" otherwise.
    AssistChip(
        onClick = onClick,
        label = { Text(if (locked) "$label L" else "$label A", fontWeight = FontWeight.Black) },
        colors = AssistChipDefaults.assistChipColors(
            containerColor = if (locked) MaterialTheme.colorScheme.tertiaryContainer else MaterialTheme.colorScheme.surfaceContainerHighest
        )
    )
}

/**
 * Formats with the default locale, so the decimal separator follows it.
 */
private fun fmtF(v: Double) = String.format("%.1f", v)
