package com.aldeto.screencheck.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.core.BackgroundTrackingMode
import com.aldeto.screencheck.core.ShotScene

/**
 * Holds no state of its own. The caller owns every value and receives each edit through the
 * setters, and nothing reaches the scene until Save is pressed.
 */
@Composable
private fun sceneEditorFields(
    number: String,
    name: String,
    take: String,
    movement: BackgroundTrackingMode,
    distance: Double,
    notes: String,
    setNumber: (String) -> Unit,
    setName: (String) -> Unit,
    setTake: (String) -> Unit,
    setMovement: (BackgroundTrackingMode) -> Unit,
    setDistance: (Double) -> Unit,
    setNotes: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        OutlinedTextField(
            value = number,
            onValueChange = setNumber,
            label = { Text("Scene number") },
            modifier = Modifier,
            leadingIcon = null,
            trailingIcon = null,
            prefix = null,
            suffix = null,
            supportingText = null,
            isError = false,
            visualTransformation = VisualTransformation.None,
            keyboardOptions = KeyboardOptions.Default,
            keyboardActions = KeyboardActions.Default,
            singleLine = false,
            maxLines = Int.MAX_VALUE,
            minLines = 1,
        )
        OutlinedTextField(
            value = name,
            onValueChange = setName,
            label = { Text("Name") },
            modifier = Modifier,
            leadingIcon = null,
            trailingIcon = null,
            prefix = null,
            suffix = null,
            supportingText = null,
            isError = false,
            visualTransformation = VisualTransformation.None,
            keyboardOptions = KeyboardOptions.Default,
            keyboardActions = KeyboardActions.Default,
            singleLine = false,
            maxLines = Int.MAX_VALUE,
            minLines = 1,
        )
        // The number keyboard is only a hint, so letters or an empty string can still arrive. Save
        // therefore parses the take with toIntOrNull.
        OutlinedTextField(
            value = take, onValueChange = setTake,
            label = { Text("Take") },
            modifier = Modifier,
            leadingIcon = null,
            trailingIcon = null,
            prefix = null,
            suffix = null,
            supportingText = null,
            isError = false,
            visualTransformation = VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            keyboardActions = KeyboardActions.Default,
            singleLine = false,
            maxLines = Int.MAX_VALUE,
            minLines = 1,
        )
        // Offers every BackgroundTrackingMode in declaration order.
        Segmented(
            BackgroundTrackingMode.entries,
            movement,
            { it.title },
            Color(0xFF8E8E93),
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
        ) {
            setMovement(it)
        }
        // The slider stays within 2 to 60 metres. The label truncates toward zero, so 12.7 shows
        // as "12 m", but the unrounded value is what gets passed on and saved.
        SliderRow(
            "Plate distance",
            distance,
            2.0..60.0,
            Color(0xFF8E8E93),
            "${(distance).toInt()} m"
        ) { nd -> setDistance(nd) }
        OutlinedTextField(
            value = notes,
            onValueChange = setNotes,
            label = { Text("Notes") },
            modifier = Modifier,
            leadingIcon = null,
            trailingIcon = null,
            prefix = null,
            suffix = null,
            supportingText = null,
            isError = false,
            visualTransformation = VisualTransformation.None,
            keyboardOptions = KeyboardOptions.Default,
            keyboardActions = KeyboardActions.Default,
            singleLine = false,
            maxLines = Int.MAX_VALUE,
            minLines = 2,
        )
    }
}

/**
 * Builds the result with copy, so any ShotScene fields not edited here keep their current values.
 */
@Composable
private fun sceneEditorSaveButton(
    onSave: (ShotScene) -> Unit,
    scene: ShotScene,
    number: String,
    name: String,
    notes: String,
    take: String,
    distance: Double,
    movement: BackgroundTrackingMode,
) {
    // A number that is blank after trimming keeps the scene's old number, while name and notes are
    // saved exactly as typed, untrimmed. A parsed take below 1 is raised to 1, so "0" or "-4"
    // saves as take 1.
    TextButton(
        onClick = {
            onSave(
                scene.copy(
                    number = number.trim().ifEmpty { scene.number },
                    name = name,
                    distance = distance,
                    movement = movement,
                    notes = notes,
                    // Unparseable input keeps the scene's current take
                    take = take.toIntOrNull()?.coerceAtLeast(1) ?: scene.take,
                )
            )
        },
        modifier = Modifier,
        enabled = true,
        colors = ButtonDefaults.textButtonColors(),
        elevation = null,
        shape = ButtonDefaults.textShape,
        border = null,
        contentPadding = ButtonDefaults.TextButtonContentPadding,
        interactionSource = null,
    ) { Text("Save") }
}

/**
 * Never calls onSave, so pending edits are dropped on cancel.
 */
@Composable
private fun sceneEditorDismissButton(onDismiss: () -> Unit) {
    TextButton(
        onClick = onDismiss,
        modifier = Modifier,
        enabled = true,
        colors = ButtonDefaults.textButtonColors(),
        elevation = null,
        shape = ButtonDefaults.textShape,
        border = null,
        contentPadding = ButtonDefaults.TextButtonContentPadding,
        interactionSource = null,
    ) { Text("Cancel") }
}

/** Sheet showing the device's engine capabilities, engine state and session role. */
@Composable
fun DeviceSheet(graph: AppGraph, onDismiss: () -> Unit) {
    val caps = graph.engine.capabilities
    // Engine state and role are collected as Compose state, so the sheet recomposes whenever
    // either flow emits.
    val engineState = graph.engine.state.collectAsState()
    val roleState = graph.session.role.collectAsState()
    HudSheet(onDismiss = onDismiss) {
        deviceSheetContent(caps, graph, engineState, roleState)
    }
}
