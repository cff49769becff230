package com.aldeto.screencheck.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldeto.screencheck.core.CleanPlateStatus
import com.aldeto.screencheck.core.LiveMatteMode
import com.aldeto.screencheck.core.LiveSessionState
import com.aldeto.screencheck.engine.EngineState
import com.aldeto.screencheck.engine.LivePrevisEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

private fun pickVideoClick(
    pickVideo: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    backgroundMenu: MutableState<Boolean>
) {
    // The menu is closed first so it is not left open behind the picker.
    backgroundMenu.value = false
    pickVideo.launch(
        PickVisualMediaRequest(
            ActivityResultContracts.PickVisualMedia.VideoOnly
        )
    )
}

private fun cleanPlateToggle(engine: LivePrevisEngine, stateDelegate: State<EngineState>, context: Context) {
    val state = stateDelegate.value
    if (state.cleanPlate.exists) {
        engine.clearCleanPlate()
    } else {
        // Only success is reported; a failed capture shows no toast.
        engine.captureCleanPlate { result ->
            if (result.isSuccess) {
                toast(context, "Clean plate captured")
            }
        }
    }
}

private fun stillCapture(
    engine: LivePrevisEngine,
    scope: CoroutineScope,
    context: Context,
    slateDelegate: State<*>
) {
    engine.captureStill { result ->
        if (result.isSuccess) {
            val bitmap: Bitmap = result.getOrThrow()
            // The save is launched on the given scope rather than run inside the capture callback.
            scope.launch {
                context.saveSlateImage(bitmap, slateDelegate.value)
            }
        }
        // Any failure is toasted, with empty text when the exception has no message.
        result.exceptionOrNull()?.let { e ->
            toast(context, e.message ?: "")
        }
    }
}

private fun cleanPlateLabel(status: CleanPlateStatus): String = when (val s = status.state) {
    is CleanPlateStatus.State.Capturing -> "PLATE ${(s.progress * 100.0).roundToInt()}%"
    CleanPlateStatus.State.Ready -> "PLATE ✓"
    CleanPlateStatus.State.CameraMoved ->
        "PLATE · CAMERA MOVED ${String.format("%.1f", status.driftDegrees)}°"

    // No plate gives an empty label.
    CleanPlateStatus.State.None -> ""
}

@Composable
private fun StatusIcon(
    visible: Boolean,
    icon: ImageVector,
    description: String,
    tint: Color = HudColors.inkDim
) {
    // When hidden, nothing is emitted, so no padded space is kept for the icon.
    if (!visible) return
    Icon(
        imageVector = icon,
        contentDescription = description,
        modifier = Modifier
            .padding(horizontal = 3.dp)
            .size(16.dp),
        tint = tint
    )
}

private fun statusText(state: EngineState, mode: LiveMatteMode): String {
    // Coverage is a fraction, so 0.5 gives " · 50%". It is added only for running and demo
    // sessions.
    val coverage = " · ${(state.coverage * 100.0).roundToInt()}%"
    return when (val s = state.session) {
        LiveSessionState.Running, LiveSessionState.Demo -> {
            val prefix = if (s == LiveSessionState.Demo) "DEMO FRAME · " else ""
            // Chroma mode is checked before matteReady, so a ready matte reads "SUBJECT ISOLATED"
            // only outside chroma mode.
            val label = when {
                mode.isChroma && state.matteReady -> "SCREEN LOCKED"
                mode.isChroma -> "FINDING SCREEN"
                state.matteReady -> "SUBJECT ISOLATED"
                else -> "FINDING SUBJECT"
            }
            prefix + label + coverage
        }

        is LiveSessionState.Failed -> "CAMERA ERROR · ${s.message}"
        else -> s.title.uppercase()
    }
}

@Composable
private fun MenuItem(title: String, icon: ImageVector, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(title) },
        onClick = onClick,
        leadingIcon = { Icon(icon, contentDescription = null) }
    )
}

@Composable
private fun BarButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(4.dp)
            .widthIn(max = 76.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label also serves as the content description. The text below is cut to one line
        // within the 76 dp width.
        Icon(icon, contentDescription = label, modifier = Modifier.size(22.dp), tint = HudColors.ink)
        Text(label, color = HudColors.inkDim, fontSize = 10.sp, maxLines = 1)
    }
}
