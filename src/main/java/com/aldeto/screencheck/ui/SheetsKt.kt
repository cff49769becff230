package com.aldeto.screencheck.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.engine.EngineState

private fun setupSheetEngineState(state: State<EngineState>): EngineState = state.value

/**
 * Scenes sheet: the shot list in a bottom sheet, plus a scene editor and a
 * delete confirmation dialog shown on top of it.
 */
@Composable
fun ScenesSheet(graph: AppGraph, recording: Boolean, onDismiss: () -> Unit) {
    val list by graph.session.shotList.collectAsState()
    // Null means no editor is open, and a scene opens the editor for that scene. It is kept in
    // remember so it survives recomposition.
    val editing = remember { mutableStateOf<ShotScene?>(null) }
    // The same rule applies to the delete dialog. The scene held here is the one the confirm
    // button deletes.
    val confirmDelete = remember { mutableStateOf<ShotScene?>(null) }
    PrevisTheme {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = HudColors.glassStrong,
    ) {
        ScenesSheetBody(recording, list, graph, editing, confirmDelete)
    }
    }

    // This sits outside the ModalBottomSheet content, so the editor is its own sheet rather than
    // part of the list.
    sceneOf(editing)?.let { scene ->
        PrevisTheme {
        SceneEditorSheet(scene = scene, graph = graph, editing = editing)
        }
    }

    // Composed after the sheet and the editor, so the dialog draws above both. Every exit path
    // sets the state back to null, which removes it on the next recomposition.
    confirmDeleteScene(confirmDelete)?.let { scene ->
        PrevisTheme {
        AlertDialog(
            onDismissRequest = { setConfirmDeleteScene(confirmDelete, null) },
            title = { Text("Delete ${scene.fullTitle}?") },
            text = { DeleteDialogText() },
            confirmButton = {
                TextButton(onClick = {
                    graph.session.deleteScene(scene.id)
                    setConfirmDeleteScene(confirmDelete, null)
                }) { ConfirmDeleteLabel() }
            },
            dismissButton = {
                TextButton(onClick = { setConfirmDeleteScene(confirmDelete, null) }) { CancelLabel() }
            },
        )
        }
    }
}

private fun sceneOf(editing: MutableState<ShotScene?>): ShotScene? = editing.value

internal fun setEditingScene(editing: MutableState<ShotScene?>, scene: ShotScene?) {
    editing.value = scene
}

private fun confirmDeleteScene(confirmDelete: MutableState<ShotScene?>): ShotScene? = confirmDelete.value

internal fun setConfirmDeleteScene(confirmDelete: MutableState<ShotScene?>, scene: ShotScene?) {
    confirmDelete.value = scene
}

@Composable
fun DeleteDialogText() {
    Text("Delete this shot?")
}

@Composable
fun ConfirmDeleteLabel() {
    Text("Delete", color = HudColors.red)
}

@Composable
fun CancelLabel() {
    Text("Cancel")
}
