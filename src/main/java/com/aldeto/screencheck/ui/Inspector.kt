package com.aldeto.screencheck.ui

import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.core.LivePreviewInspection
import com.aldeto.screencheck.core.LivePrevisSettings

@Composable
fun InspectorSheet(
    graph: AppGraph,
    onDismiss: () -> Unit,
    onTapMode: (TapMode) -> Unit,
    onPickPhoto: () -> Unit,
    onPickVideo: () -> Unit,
    onScenes: () -> Unit,
    onPlan: () -> Unit,
) {
    // Selected tab survives recreation because it is saveable state.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val live by graph.session.live.collectAsState()
    val s = live.settings

    val accent = HudColors.accent(s.matteMode)
    // While a key control is dragged, show the matte inspection, then restore the previous one.
    val savedInspection = remember { mutableStateOf<LivePreviewInspection?>(null) }
    // Rebuilt whenever settings change, so it reads the latest inspection; the saved value is kept
    // outside the lambda and survives those rebuilds.
    val onKeyDrag: (Boolean) -> Unit = remember(s, graph) {
        { dragging ->
            if (dragging && savedInspection.value == null) {
                savedInspection.value = s.inspection
                graph.session.updateSettings { it.copy(inspection = LivePreviewInspection.MATTE) }
            } else if (!dragging) {
                // A release with nothing saved changes nothing.
                savedInspection.value?.let { prior -> graph.session.updateSettings { it.copy(inspection = prior) } }
                savedInspection.value = null
            }
        }
    }

    fun update(change: (LivePrevisSettings) -> LivePrevisSettings) = graph.session.updateSettings(change)

    PrevisTheme {
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            containerColor = HudColors.glassStrong,
            scrimColor = Color.Transparent,
        ) {
        }
    }
}
