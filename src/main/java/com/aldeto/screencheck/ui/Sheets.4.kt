package com.aldeto.screencheck.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.aldeto.screencheck.core.BackgroundTrackingMode
import com.aldeto.screencheck.core.ShotScene

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable private fun ScenesSheet(
    recording: Boolean,
    onDismiss: () -> Unit,
) {
    val graph = LocalAppGraph.current
    // Collecting as state recomposes the sheet whenever the shot list changes, including the
    // active scene.
    val shotListState by graph.session.shotList.collectAsState()
    var editing by remember { mutableStateOf<ShotScene?>(null) }
    var confirmDelete by remember { mutableStateOf<ShotScene?>(null) }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Header.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Scenes",
                modifier = Modifier.weight(1f),
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                color = HudColors.ink,
            )
            TextButton(onClick = { graph.session.addScene() }) {
                Icon(
                    Icons.Filled.Add,
                    contentDescription = "Add scene",
                    tint = HudColors.accent,
                )
                Spacer(Modifier.width(4.dp))
                Text("Add", color = HudColors.accent, fontSize = 14.sp)
            }
        }
        if (recording) {
            Text(
                "Scenes can't be changed while a take records.",
                color = HudColors.warning,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 18.dp),
            )
        }

        // A fixed height gives the lazy list bounded space inside the sheet.
        LazyColumn(Modifier.fillMaxWidth().height(440.dp)) {
            val scenes = shotListState.scenes
            // Items are keyed by scene id, so row state follows the scene across adds and deletes.
            // Ids must be unique within the list.
            itemsIndexed(scenes, key = { _, s -> s.id }) { _, scene ->
                val active = shotListState.activeScene?.id == scene.id
                Surface(
                    color = if (active) HudColors.accent.copy(alpha = 0.14f) else Color.Transparent,
                    modifier = Modifier
                        .fillMaxWidth()
                        .combinedClickable(
                            onClick = { if (!recording) graph.session.selectScene(scene.id) },
                            onLongClick = { if (!recording) editing = scene },
                        ),
                ) {
                    Row(
                        Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            val labelColor = if (active) HudColors.accent else HudColors.ink
                            Text(
                                scene.displayLabel,
                                color = labelColor,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Only the parts that apply are added, for example "take 3  ·  locked
                            // ·  plate 12 m".
                            val parts = buildList {
                                add("take ${scene.take}")
                                if (scene.backgroundTracking == BackgroundTrackingMode.LOCKED) add("locked")
                                if (scene.plateDistance > 0.0) {
                                    // %.0f rounds to whole metres, so 12.6 shows as "13", using
                                    // the default locale. Distances of zero or below are left out.
                                    add(String.format("plate %.0f m", scene.plateDistance))
                                }
                                if (scene.notes.isNotEmpty()) add(scene.notes)
                            }
                            // One line only, so long notes are cut off here.
                            Text(
                                parts.joinToString("  ·  "),
                                color = HudColors.subtleInk,
                                fontSize = 12.sp,
                                maxLines = 1,
                            )
                        }
                        IconButton(onClick = { editing = scene }, enabled = !recording) {
                            Icon(
                                Icons.Filled.Edit,
                                contentDescription = "Edit ${scene.displayLabel}",
                                tint = HudColors.subtleInk,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                        IconButton(onClick = { confirmDelete = scene }, enabled = !recording) {
                            Icon(
                                Icons.Filled.Delete,
                                contentDescription = "Delete ${scene.displayLabel}",
                                tint = HudColors.subtleInk,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                    }
                }
            }
        }
    }

    // The editor shows while a scene is held in editing. Both dismiss and save clear it, which
    // closes the editor.
    if (editing != null) {
        SceneEditor(
            scene = editing!!,
            onDismiss = { editing = null },
            onSave = {
                graph.session.updateScene(it)
                editing = null
            },
        )
    }
    // The confirmation dialog stays open until a button or an outside dismiss clears
    // confirmDelete.
    if (confirmDelete != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = {
                TextButton(onClick = { graph.session.deleteScene(confirmDelete!!.id); confirmDelete = null }) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = null }) { Text("Cancel") }
            },
            title = { Text("Delete scene?") },
            text = { Text("${confirmDelete!!.displayLabel} will be removed from the list.") },
        )
    }
}

@Composable private fun SceneEditor(
    scene: ShotScene,
    onDismiss: () -> Unit,
    onSave: (ShotScene) -> Unit,
) {
    // These are remembered without a key, so they are seeded from scene only when the editor
    // enters composition. Each open after editing returns to null starts fresh from that scene.
    var number by remember { mutableStateOf(scene.number) }
    var name by remember { mutableStateOf(scene.name) }
    var notes by remember { mutableStateOf(scene.notes) }
    var take by remember { mutableStateOf(scene.take.toString()) }
    var distance by remember { mutableStateOf(scene.plateDistance) }
    var movement by remember { mutableStateOf(scene.backgroundTracking) }

    // Saving trims the three text fields. An empty or overflowing take keeps the old take:
    // "99999999999" does not fit an Int, so toIntOrNull gives null.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onSave(
                    scene.copy(
                        number = number.trim(),
                        name = name.trim(),
                        notes = notes.trim(),
                        take = take.toIntOrNull() ?: scene.take,
                        plateDistance = distance,
                        backgroundTracking = movement,
                    )
                )
            }) {
                Text("Save")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Edit scene") },
        text = {
            Column {
                OutlinedTextField(
                    value = number,
                    onValueChange = { number = it },
                    label = { Text("Number") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                    singleLine = true,
                )
                // Only digits are kept, so a minus sign or spaces can never reach the take parse
                // on save.
                OutlinedTextField(
                    value = take,
                    onValueChange = { take = it.filter { c -> c.isDigit() } },
                    label = { Text("Take") },
                    singleLine = true,
                )
                // One radio row per background tracking mode.
                BackgroundTrackingMode.entries.forEach { mode ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = movement == mode, onClick = { movement = mode })
                        // Only the radio button selects a mode. The label text is not clickable.
                        Text(mode.name.lowercase())
                    }
                }
                // The field text is rebuilt from the parsed number on every keystroke, so typed
                // text is never kept as typed. Typing "5" shows "5.0". Anything unparsable becomes
                // 0.0 and shows as an empty field, and so does any value that is not above zero.
                OutlinedTextField(
                    value = if (distance > 0.0) distance.toString() else "",
                    onValueChange = { distance = it.toDoubleOrNull() ?: 0.0 },
                    label = { Text("Plate distance (m)") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    label = { Text("Notes") },
                )
            }
        },
    )
}
