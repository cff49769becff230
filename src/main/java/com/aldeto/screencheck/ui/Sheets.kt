/*
 * Builds the HUD's bottom sheets in Compose: readiness and AI review, setup, scenes, device,
 * monitor sharing, saved takes and the high-quality key. Live values come from the AppGraph's
 * engine, session and broadcaster flows through collectAsState, and every edit goes back through
 * session, engine, broadcaster or feed calls, so the flows stay the source of truth. Most sheets
 * sit inside HudSheet. ScenesSheet builds its own bottom sheet and puts an editor sheet and a
 * delete dialog on top of it, driven by two nullable MutableState holders. Exports run on a plain
 * Thread and post the share or toast back to the main looper.
 */
package com.aldeto.screencheck.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.MainActivity
import com.aldeto.screencheck.core.BackgroundTrackingMode
import com.aldeto.screencheck.core.HighQualityKeyManifest
import com.aldeto.screencheck.core.KeyCheckSeverity
import com.aldeto.screencheck.core.LiveDeviceCapabilities
import com.aldeto.screencheck.core.LivePreviewQuality
import com.aldeto.screencheck.core.MonitorFrameGate
import com.aldeto.screencheck.core.SC
import com.aldeto.screencheck.core.SetReview
import com.aldeto.screencheck.core.ShotList
import com.aldeto.screencheck.core.ShotScene
import com.aldeto.screencheck.engine.EngineState
import com.aldeto.screencheck.engine.LivePrevisEngine
import com.aldeto.screencheck.export.Exports
import com.aldeto.screencheck.monitor.BroadcastState
import com.aldeto.screencheck.record.TakeResult
import com.aldeto.screencheck.review.ReviewAvailability
import com.aldeto.screencheck.review.ReviewOutcome
import com.aldeto.screencheck.review.SetReviewContext
import com.aldeto.screencheck.session.DeviceRole
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Common frame for most sheets: the theme, a modal bottom sheet and one scrolling, padded column
 * around the content. onDismiss goes straight to onDismissRequest, so each caller decides what
 * closing the sheet clears. ScenesSheetBody uses the same look without this wrapper.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HudSheet(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    PrevisTheme {
        ModalBottomSheet(onDismissRequest = onDismiss, containerColor = HudColors.glassStrong) {
            // verticalScroll comes before the padding modifiers, so the 28 dp bottom padding is
            // inside the scrolled content and scrolls into view at the end rather than being cut
            // off.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp)
                    .padding(bottom = 28.dp),
            ) { content() }
        }
    }
}

// ---- Readiness — live checks + the on-device AI set review ----

/** The Readiness sheet PREVIS opens: the live checks and light match, and the AI set review. */
@Composable
fun ReadinessSheet(graph: AppGraph, onDismiss: () -> Unit) {
    // Kept as a State rather than a delegated value so it can be passed down and read later inside
    // the review callback, where state.value gives the engine state at the moment the images
    // arrive, not at composition.
    val state = graph.engine.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Null means the model check hasn't returned yet. The inner sheet shows the checking text
    // until LaunchedEffect sets it.
    val availability = remember { mutableStateOf<ReviewAvailability?>(null) }
    // True from the tap until an outcome is handled. It disables the review button and switches
    // its label.
    val reviewing = remember { mutableStateOf(false) }
    // reviewMessage and review are both cleared at the start of each request, so the old result
    // disappears while a new review runs.
    val reviewMessage = remember { mutableStateOf<String?>(null) }
    val review = remember { mutableStateOf<SetReview?>(null) }

    // Runs once while this sheet stays composed. Until it returns, availability stays
    // null and the sheet shows the checking text.
    LaunchedEffect(Unit) {
        availability.value = graph.reviewer.availability()
    }
    HudSheet(onDismiss) {
        // Resolves to the private stateless overload below by its parameter names. The request
        // sets the flags, captures images from the engine, then runs the review in the remembered
        // coroutine scope. Taps while availability is anything but Available return at once.
        ReadinessSheet(
            state = state, availability = availability.value,
            reviewing = reviewing.value, reviewMessage = reviewMessage.value, review = review.value,
            onReview = {
                val avail = availability.value as? ReviewAvailability.Available ?: return@ReadinessSheet
                reviewing.value = true; reviewMessage.value = null; review.value = null
                // The composite of the next frame goes with the measurements; if none can be read
                // the review runs on the measurements alone.
                graph.engine.captureReviewImages { images ->
                    scope.launch {
                        // The context gets the Available value, the current engine state, the
                        // session settings, the preferred processing mode's title and the second
                        // element of the captured image pair. When the capture failed, getOrNull
                        // gives null and no image goes with the measurements.
                        val result = graph.reviewer.review(
                            SetReviewContext(avail, state.value, graph.session.settings, graph.engine.capabilities.preferredMode.title,
                                images.getOrNull()?.second)
                        )
                        // The when covers the three outcomes. Reviewed fills the review,
                        // Unavailable shows its reason, and Failed shows a fixed apology in the
                        // same warning slot.
                        when (result) {
                            is ReviewOutcome.Reviewed -> review.value = result.review
                            is ReviewOutcome.Unavailable -> reviewMessage.value = result.reason
                            ReviewOutcome.Failed -> reviewMessage.value = "This device couldn't produce a review just now."
                        }
                        // Cleared after whichever branch ran, which re-enables the button and
                        // restores its label.
                        reviewing.value = false
                    }
                }
            },
        )
    }
}

/**
 * Stateless rendering of the readiness data. All inputs arrive as plain values except the engine
 * State, which is read here so this scope recomposes when the checks change.
 */
@Composable private fun ReadinessSheet(
    state: State<EngineState>, availability: ReviewAvailability?,
    reviewing: Boolean, reviewMessage: String?,
    review: SetReview?, onReview: () -> Unit,
) {
    Text("Readiness", color = HudColors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    // The chip only displays readiness here; its click lambda does nothing.
    ReadinessChip(state.value.readiness) {}
    Spacer(Modifier.height(8.dp))
    // With no issues, the single placeholder line stands in for the list below, which then draws
    // nothing.
    if (state.value.issues.isEmpty()) Text("Nothing flagged by the live checks.", color = HudColors.inkDim)
    state.value.issues.forEach { issue ->
        val c = when (issue.severity) {
            KeyCheckSeverity.CRITICAL -> HudColors.critical
            KeyCheckSeverity.WARNING -> HudColors.warning
            KeyCheckSeverity.ADVICE -> HudColors.inkDim
        }
        Column(Modifier.padding(vertical = 6.dp)) {
            // The header is the severity's title in upper case, a middle dot, then the issue
            // title. The measurement and the suggested fix follow on two smaller lines.
            Text(
                "${issue.severity.title.uppercase()} · ${issue.title}", color = c,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(issue.measurement, color = HudColors.ink, fontSize = 13.sp)
            Text(issue.fix, color = HudColors.inkDim, fontSize = 12.sp)
        }
        // A divider follows every issue, including the last one.
        HorizontalDivider(color = HudColors.stroke)
    }
    // Shown only when the engine has a light match. Both colour temperatures pass through
    // SC.roundedToNearest with a step of 100 and are then cut to whole Kelvin. The exposure gap
    // goes through SC.fmtSigned with argument 1.
    state.value.lightMatch?.let { lm ->
        SectionTitle("Light match")
        Text(
            "Performer ≈ ${SC.roundedToNearest(lm.subject.kelvin, 100.0).toInt()} K · plate ≈ ${SC.roundedToNearest(lm.plate.kelvin, 100.0).toInt()} K · ${SC.fmtSigned(lm.exposureDifferenceStops, 1)} stops",
            color = HudColors.ink, fontSize = 13.sp,
        )
    }
    SectionTitle("AI set review", trailing = "ON DEVICE")
    // Three cases: null while the check runs, Unavailable with its reason, or Available with the
    // button. Only the Available branch ever calls onReview.
    when (availability) {
        null -> Text("Checking the on-device model…", color = HudColors.inkDim, fontSize = 12.sp)
        is ReviewAvailability.Unavailable -> Text(availability.reason, color = HudColors.inkDim, fontSize = 12.sp)
        is ReviewAvailability.Available -> {
            Button(onClick = onReview, enabled = !reviewing) {
                Text(if (reviewing) "Reviewing…" else "Review this setup")
            }
        }
    }
    // Filled by the Unavailable or Failed outcome. A new request clears it before the review runs.
    reviewMessage?.let { Text(it, color = HudColors.warning, fontSize = 12.sp) }
    // The model's verdict, its own readiness figure, each priority with department, problem and
    // fix, and lighting notes only when they aren't blank.
    review?.let { r ->
        Spacer(Modifier.height(8.dp))
        Text(r.verdict, color = HudColors.ink, fontWeight = FontWeight.SemiBold)
        Text(
            "Model readiness ${r.readiness} · a second opinion; the measured checks above are the reference.",
            color = HudColors.inkFaint, fontSize = 11.sp,
        )
        r.priorities.forEach { p ->
            Column(Modifier.padding(vertical = 4.dp)) {
                Text(
                    "${p.department} · ${p.priority}", color = HudColors.inkDim, fontSize = 11.sp,
                )
                Text(p.problem, color = HudColors.ink, fontSize = 13.sp)
                Text(p.fix, color = HudColors.inkDim, fontSize = 12.sp)
            }
        }
        if (r.lightingNotes.isNotBlank()) Text(r.lightingNotes, color = HudColors.inkDim, fontSize = 12.sp)
    }
}

// ---- Setup ----

/** Slate, preview quality, takes and camera. */
@Composable
fun SetupSheet(activity: MainActivity, graph: AppGraph, onDismiss: () -> Unit) {
    // Both flows are collected by delegation, so the sheet recomposes on any session change. Every
    // text field writes a copy back through the session and displays the collected value, which
    // makes the session the single owner of the slate.
    val live by graph.session.live.collectAsState()
    val slate by graph.session.slate.collectAsState()
    val settings = live.settings
    // The accent follows the matte mode, as it does in the rest of the HUD.
    val accent = HudColors.accent(settings.matteMode)

    HudSheet(onDismiss = onDismiss) {
        SectionTitle("Slate")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each keystroke replaces the whole slate with a copy that has the new scene text. An
            // empty string is stored as is.
            OutlinedTextField(
                value = slate.scene,
                onValueChange = { graph.session.setSlate(slate.copy(scene = it)) },
                label = { Text("Scene") },
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            // Text that doesn't parse as an Int, including an empty field, is dropped, so the
            // field snaps back to the last take. Anything below 1 is stored as 1: typing "0" gives
            // take 1, and "-4" also becomes 1.
            OutlinedTextField(
                value = slate.take.toString(),
                onValueChange = { text ->
                    text.toIntOrNull()?.let { graph.session.setSlate(slate.copy(take = it.coerceAtLeast(1))) }
                },
                label = { Text("Take") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.width(100.dp),
            )
        }

        SectionTitle("Preview quality")
        val preview = settings.previewQuality
        // Lists every LivePreviewQuality entry. Picking one writes only previewQuality into a
        // settings copy.
        Segmented(
            options = LivePreviewQuality.entries,
            selected = preview,
            label = { it.title },
            accent = accent,
            modifier = Modifier.fillMaxWidth(),
        ) { graph.session.updateSettings { s -> s.copy(previewQuality = it) } }
        // Recomputed from the selected quality: the maximum working dimension and the target frame
        // rate for this device's performance tier, both truncated to whole numbers for the
        // caption.
        Text(
            text = "Bounds the working image to ${preview.maximumPreviewDimension.toInt()} px and " +
                "${preview.targetFramesPerSecond(graph.engine.capabilities.performanceTier).toInt()} " +
                "fps; it shrinks further while the phone is hot.",
            color = HudColors.inkFaint,
            fontSize = 11.sp,
        )

        SectionTitle("Takes")
        // Only flips the setting; the sheet itself writes no file.
        ToggleRow(
            title = "Record matte pass",
            checked = settings.recordMattePass,
            accent = accent,
            detail = "Writes Matte.mp4 next to the composite.",
        ) { graph.session.updateSettings { s -> s.copy(recordMattePass = it) } }
        // The setting is written before the permission request, so it is stored on even if the
        // user then refuses the microphone. Turning it off requests nothing and takes back no
        // permission.
        ToggleRow(
            title = "Record scratch audio",
            checked = settings.recordScratchAudio,
            accent = accent,
            detail = "The microphone, synced to the picture, in Composite.mp4.",
        ) { enabled ->
            graph.session.updateSettings { it.copy(recordScratchAudio = enabled) }
            // Asked only when it is wanted.
            if (enabled) activity.requestMicrophone.launch(android.Manifest.permission.RECORD_AUDIO)
        }
        Text(
            text = "The volume buttons start and stop a take.",
            color = HudColors.inkFaint,
            fontSize = 11.sp,
        )

        SectionTitle("Camera")
        // The checkbox reflects what the engine reports as locked, not a stored setting. After
        // setExposureLocked, the shown state follows the engine's next state emission.
        val engineState by graph.engine.state.collectAsState()
        ToggleRow(
            title = "Lock exposure & white balance",
            checked = engineState.exposureLocked,
            accent = accent,
            detail = "Available with the plain camera; ARCore keeps auto exposure.",
        ) { graph.engine.setExposureLocked(it) }
    }
}

private fun setupSheetEngineState(state: State<EngineState>): EngineState = state.value

// ---- Scenes ----

/**
 * Scenes sheet: the shot list in a bottom sheet, plus a scene editor and a
 * delete confirmation dialog shown on top of it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScenesSheet(graph: AppGraph, recording: Boolean, onDismiss: () -> Unit) {
    // The whole sheet recomposes when the session's shot list changes, for example after add,
    // select, update or delete.
    val list by graph.session.shotList.collectAsState()
    // A non-null value opens the editor sheet for that scene. Null closes it.
    val editing = remember { mutableStateOf<ShotScene?>(null) }
    // A non-null value opens the delete confirmation for that scene. Null closes it.
    val confirmDelete = remember { mutableStateOf<ShotScene?>(null) }
    // The body brings its own fixed-height LazyColumn and horizontal padding, so this sheet
    // doesn't use HudSheet's scrolling column.
    PrevisTheme {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = HudColors.glassStrong,
    ) {
        ScenesSheetBody(recording, list, graph, editing, confirmDelete)
    }
    }

    // Composed after the list sheet, so the editor appears above it. The editor's fields are
    // seeded from the scene when it first enters composition.
    sceneOf(editing)?.let { scene ->
        PrevisTheme {
        SceneEditorSheet(scene = scene, graph = graph, editing = editing)
        }
    }

    // Confirm deletes by id and then closes the dialog. Dismissing or Cancel only clears the
    // state, so the scene is kept.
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

/**
 * Reads the scene being edited, or null when the editor is closed.
 */
private fun sceneOf(editing: MutableState<ShotScene?>): ShotScene? = editing.value

/**
 * Opens the editor for a scene, or closes it when given null. Writing the state recomposes
 * ScenesSheet.
 */
internal fun setEditingScene(editing: MutableState<ShotScene?>, scene: ShotScene?) {
    editing.value = scene
}

/**
 * Reads the scene waiting for delete confirmation, or null when no dialog is showing.
 */
private fun confirmDeleteScene(confirmDelete: MutableState<ShotScene?>): ShotScene? = confirmDelete.value

/**
 * Passing null closes the delete dialog; passing a scene opens it for that scene.
 */
internal fun setConfirmDeleteScene(confirmDelete: MutableState<ShotScene?>, scene: ShotScene?) {
    confirmDelete.value = scene
}

/**
 * Body text of the delete dialog. The scene's full title appears in the dialog's title instead.
 */
@Composable
fun DeleteDialogText() {
    Text("Delete this shot?")
}

/**
 * Confirm label, drawn in the critical colour to mark a destructive action.
 */
@Composable
fun ConfirmDeleteLabel() {
    Text("Delete", color = HudColors.critical)
}

@Composable
fun CancelLabel() {
    Text("Cancel")
}

/**
 * The Scenes sheet's list: a header with Add, the lock while a take records, and one row per
 * scene. A tap selects the scene; a long-press or the pencil opens the editor through [editing],
 * the bin asks for the delete through [confirmDelete].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable private fun ScenesSheetBody(
    recording: Boolean,
    shotList: ShotList,
    graph: AppGraph,
    editing: MutableState<ShotScene?>,
    confirmDelete: MutableState<ShotScene?>,
) {
    // The accent follows the matte mode, as in the rest of the HUD.
    val accent = HudColors.accent(graph.session.settings.matteMode)
    // Header.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight pushes the Add button to the far right of the header.
        Text(
            "Scenes",
            modifier = Modifier.weight(1f),
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            color = HudColors.ink,
        )
        // Add stays enabled during a take. Only selecting, editing and deleting are blocked while
        // recording.
        TextButton(onClick = { graph.session.addScene() }) {
            Icon(
                Icons.Filled.Add,
                contentDescription = "Add scene",
                tint = accent,
            )
            Spacer(Modifier.width(4.dp))
            Text("Add", color = accent, fontSize = 14.sp)
        }
    }
    // Warns that rows and their icons are locked for the length of the take.
    if (recording) {
        Text(
            "Scenes can't be changed while a take records.",
            color = HudColors.warning,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 18.dp),
        )
    }

    // A fixed 440 dp height gives the lazy list a bounded size inside the sheet. Longer lists
    // scroll within it.
    LazyColumn(Modifier.fillMaxWidth().height(440.dp)) {
        val scenes = shotList.scenes
        // Rows are keyed by scene id so they keep their identity when scenes are added, deleted or
        // reordered. LazyColumn requires these keys to be unique in the list.
        itemsIndexed(scenes, key = { _, s -> s.id }) { _, scene ->
            val active = shotList.current.id == scene.id
            // The current scene gets an accent tint at 14% alpha. The click handlers check
            // recording themselves, so taps are ignored while recording.
            Surface(
                color = if (active) accent.copy(alpha = 0.14f) else Color.Transparent,
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(
                        onClick = { if (!recording) graph.session.selectScene(scene.id) },
                        onLongClick = { if (!recording) setEditingScene(editing, scene) },
                    ),
            ) {
                Row(
                    Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Title in the accent colour for the current scene, then a one-line summary.
                    Column(modifier = Modifier.weight(1f)) {
                        val labelColor = if (active) accent else HudColors.ink
                        Text(
                            scene.fullTitle,
                            color = labelColor,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The summary joins the parts with spaced dots. Take 3, TRACKED, distance
                        // 12.4 and notes "dusk" give "take 3  ·  locked  ·  plate 12 m  ·  dusk".
                        // A distance of 0 or below and empty notes are left out, and %.0f rounds
                        // 12.6 to "13".
                        val parts = buildList {
                            add("take ${scene.take}")
                            if (scene.backgroundTracking == BackgroundTrackingMode.TRACKED) add("locked")
                            if (scene.plateDistance > 0.0) {
                                add(String.format("plate %.0f m", scene.plateDistance))
                            }
                            if (scene.notes.isNotEmpty()) add(scene.notes)
                        }
                        // maxLines = 1 cuts long notes off at one line.
                        Text(
                            parts.joinToString("  ·  "),
                            color = HudColors.inkDim,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                    }
                    // The pencil opens the same editor as a long-press, but it is disabled rather
                    // than ignored while recording.
                    IconButton(onClick = { setEditingScene(editing, scene) }, enabled = !recording) {
                        Icon(
                            Icons.Filled.Edit,
                            contentDescription = "Edit ${scene.fullTitle}",
                            tint = HudColors.inkDim,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                    // The bin only asks for confirmation; deleting happens in ScenesSheet's
                    // dialog.
                    IconButton(onClick = { setConfirmDeleteScene(confirmDelete, scene) }, enabled = !recording) {
                        Icon(
                            Icons.Filled.Delete,
                            contentDescription = "Delete ${scene.fullTitle}",
                            tint = HudColors.inkDim,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The scene editor as its own sheet over the list: the fields, then Cancel and Save. Save hands the
 * edited copy to the session; either button, or dismissing the sheet, clears [editing].
 */
@Composable
private fun SceneEditorSheet(scene: ShotScene, graph: AppGraph, editing: MutableState<ShotScene?>) {
    // Seeded from the scene when the editor opens; nothing reaches the scene until Save.
    var number by remember { mutableStateOf(scene.number) }
    // The take is held as text, so the field can show partial or invalid input until Save parses
    // it.
    var name by remember { mutableStateOf(scene.name) }
    var notes by remember { mutableStateOf(scene.notes) }
    var take by remember { mutableStateOf(scene.take.toString()) }
    var distance by remember { mutableStateOf(scene.plateDistance) }
    var movement by remember { mutableStateOf(scene.backgroundTracking) }
    // Dismissing the sheet closes the editor without saving.
    HudSheet(onDismiss = { setEditingScene(editing, null) }) {
        Text("Edit scene", color = HudColors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        // Values and setters are passed in the same order as the parameters of sceneEditorFields.
        // Changing one list without the other silently swaps fields of the same type.
        sceneEditorFields(
            number, name, take, movement, distance, notes,
            { number = it }, { name = it }, { take = it }, { movement = it }, { distance = it }, { notes = it },
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Cancel only clears editing; the seeded values are lost with the sheet.
            sceneEditorDismissButton { setEditingScene(editing, null) }
            // The session update comes first, then editing is cleared, which removes this sheet
            // from composition.
            sceneEditorSaveButton(
                { graph.session.updateScene(it); setEditingScene(editing, null) },
                scene, number, name, notes, take, distance, movement,
            )
        }
    }
}

// The plainer dialog form of the editor; the Scenes sheet opens SceneEditorSheet.
@Composable private fun SceneEditor(
    scene: ShotScene,
    onDismiss: () -> Unit,
    onSave: (ShotScene) -> Unit,
) {
    // Seeded once from the scene. Nothing reaches the scene until Save builds the copy.
    var number by remember { mutableStateOf(scene.number) }
    var name by remember { mutableStateOf(scene.name) }
    var notes by remember { mutableStateOf(scene.notes) }
    var take by remember { mutableStateOf(scene.take.toString()) }
    var distance by remember { mutableStateOf(scene.plateDistance) }
    var movement by remember { mutableStateOf(scene.backgroundTracking) }

    // Save hands onSave a copy with number, name and notes trimmed. An empty take keeps the
    // scene's take, and the other fields come from the edits.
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
                // Non-digits are removed as they are typed, so "4a" becomes "4". Only an empty
                // field falls back to the old take on Save.
                OutlinedTextField(
                    value = take,
                    onValueChange = { take = it.filter { c -> c.isDigit() } },
                    label = { Text("Take") },
                    singleLine = true,
                )
                // One radio row per background tracking mode.
                BackgroundTrackingMode.entries.forEach { mode ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The radio group is just these rows: selected when the mode equals
                        // movement, and clicking sets it.
                        RadioButton(selected = movement == mode, onClick = { movement = mode })
                        // Labelled by the enum constant's name in lower case, not by its title as
                        // in the other editor.
                        Text(mode.name.lowercase())
                    }
                }
                // The shown text comes from distance, so the field reformats as you type. "1.50"
                // shows as "1.5", typing "0" empties the field, and text that doesn't parse sets
                // 0.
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
    // Stateless field layout: each value is displayed and every change goes to its setter, and the
    // caller owns the state.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The arguments after label repeat OutlinedTextField's defaults. The field allows several
        // lines, so Enter inserts a newline.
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
        // A number keyboard is only a hint. Any text reaches setTake, and the save button parses
        // it.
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
        // Positional arguments: the options, the selected mode, the label from each mode's title,
        // the accent colour, the modifier, then the selection handler.
        Segmented(
            BackgroundTrackingMode.entries,
            movement,
            { it.title },
            Color(0xFF8E8E93),
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
        ) {
            setMovement(it)
        }
        // The slider covers 2 to 60 m. The label truncates the value, so 12.7 shows as "12 m",
        // while the full Double is stored.
        SliderRow(
            "Plate distance",
            distance,
            2.0..60.0,
            Color(0xFF8E8E93),
            "${(distance).toInt()} m"
        ) { newDistance -> setDistance(newDistance) }
        // minLines = 2 gives notes a taller box than the other fields.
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
    // Save builds the copy. A number that is blank after trimming keeps the scene's number, while
    // name and notes are saved untrimmed. The take parses and is raised to at least 1: "0" becomes
    // 1, "7" becomes 7, and "" or "x" keeps the current take.
    TextButton(
        onClick = {
            onSave(
                scene.copy(
                    number = number.trim().ifEmpty { scene.number },
                    name = name,
                    plateDistance = distance,
                    backgroundTracking = movement,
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

@Composable
private fun sceneEditorDismissButton(onDismiss: () -> Unit) {
    // Every argument after onClick repeats the TextButton defaults. The button only calls
    // onDismiss.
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

// ---- Device ----

/** Sheet showing the device's engine capabilities, engine state and session role. */
@Composable
fun DeviceSheet(graph: AppGraph, onDismiss: () -> Unit) {
    // Capabilities are read once as a plain value. Engine state and role are collected, so the
    // tracking, depth, working-size, fps and role rows stay live.
    val caps = graph.engine.capabilities
    val engineState = graph.engine.state.collectAsState()
    val roleState = graph.session.role.collectAsState()
    HudSheet(onDismiss = onDismiss) {
        DeviceBody(caps, graph, engineState.value, roleState.value)
    }
}

/** Device processing detail — capabilities and what this device is running. */
@Composable private fun DeviceBody(
    caps: LiveDeviceCapabilities,
    graph: AppGraph,
    state: EngineState,
    role: DeviceRole,
) {
    Text("Device processing", color = HudColors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    // The preferred processing mode's title and detail head the sheet.
    Text(caps.preferredMode.title, color = HudColors.ready, fontWeight = FontWeight.SemiBold)
    Text(caps.preferredMode.detail, color = HudColors.inkDim, fontSize = 13.sp)

    SectionTitle("This device")
    // Label and value pairs for the table below. Depth has three cases: unsupported, supported but
    // off ("Available"), or on ("Depth assist on"). Scale 0.75 shows as "75%"; percent and fps are
    // truncated, so 0.666 gives "66%".
    val rows = listOf(
        "Camera source" to state.sourceName,
        "World tracking (ARCore)" to
            if (caps.supportsWorldTracking) "Available · ${state.trackingState}" else "Not available",
        "Depth (ARCore Depth API)" to
            if (caps.supportsDepth) (if (state.depthActive) "Depth assist on" else "Available")
            else "Not available",
        "Time-of-flight sensor" to if (caps.hasHardwareDepthSensor) "Present" else "None",
        "Person segmentation" to
            if (caps.supportsPersonSegmentation) "ML Kit (on device)" else "Not available",
        "Smart background" to caps.smartBackgroundSource.title,
        "Performance tier" to caps.performanceTier.title,
        "Working image" to "${state.workingWidth}×${state.workingHeight} · " +
            "${(state.resolutionScale * 100.0).toInt()}%",
        "Preview" to "${state.framesPerSecond.toInt()} fps" +
            if (state.thermalReduced) " · reduced while hot" else "",
    )
    // The weight pushes each value to the right edge, and top alignment keeps wrapped labels lined
    // up with their values.
    rows.forEach { (label, value) ->
        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
            Text(label, color = HudColors.inkDim, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text(value, color = HudColors.ink, fontSize = 13.sp)
        }
    }

    SectionTitle("Role")
    // Every role other than CAMERA is labelled "Monitor". Picking one goes straight to
    // session.setRole.
    Segmented(DeviceRole.entries, role, { if (it == DeviceRole.CAMERA) "Camera" else "Monitor" },
        accent = HudColors.ready, modifier = Modifier.fillMaxWidth()) { graph.session.setRole(it) }

    SectionTitle("About Screen Check")
    Text("Version 3.2 (13) for Android", color = HudColors.ink, fontSize = 13.sp)
    Text("Screen Check is a previsualisation tool. The live key, light match, depth-of-field " +
        "and spill figures are on-set estimates to guide decisions, not final-pixel results. " +
        "All camera processing, segmentation and the optional AI review run on this device; " +
        "nothing is uploaded.",
        color = HudColors.inkDim, fontSize = 12.sp)
    Text("Harbor Lane Labs", color = HudColors.inkFaint, fontSize = 11.sp)
}

// ---- Director's Monitor ----

/** Sheet for sharing this device's stream with a Monitor. */
@Composable
fun MonitorShareSheet(graph: AppGraph, onDismiss: () -> Unit) {
    // The broadcaster state is collected with a default BroadcastState() as its first value, so
    // the sheet draws before any emission arrives.
    val broadcast by graph.broadcaster.state.collectAsState(BroadcastState())
    // Seeded once from the feed, truncated to Int, then kept locally so the segmented control
    // shows the new rate at once.
    var fps by remember { mutableStateOf(graph.feed.framesPerSecond.toInt()) }
    HudSheet(onDismiss) {
        Text("Director's Monitor", color = HudColors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Text("Streams the clean composite to up to four phones or tablets running Screen Check as Monitor, on the same Wi-Fi. iPhone monitors work too.",
            color = HudColors.inkDim, fontSize = 12.sp)

        // Turning on starts the broadcaster with the device name before enabling the feed. Turning
        // off disables the feed before stopping it, so the feed runs only while the broadcaster is
        // up.
        ToggleRow("Share to Monitors", broadcast.sharing, HudColors.ready,
            onChange = { on ->
                if (on) { graph.broadcaster.start(graph.deviceName); graph.feed.enabled = true }
                else { graph.feed.enabled = false; graph.broadcaster.stop() }
            })

        SectionTitle("Frame rate")
        // The options come from MonitorFrameGate.SUPPORTED_FRAME_RATES. A pick updates the local
        // selection and the feed's rate as a Double.
        Segmented(MonitorFrameGate.SUPPORTED_FRAME_RATES, fps, { "$it fps" }, HudColors.ready, Modifier.fillMaxWidth()) { value ->
            fps = value
            graph.feed.framesPerSecond = value.toDouble()
        }

        // A broadcaster issue, when present, shows as a warning above the viewer list.
        broadcast.issue?.let { Text(it, color = HudColors.warning, fontSize = 12.sp) }

        // The codec's title is shown as the section's trailing label.
        SectionTitle("Watching", broadcast.codec.title)
        if (broadcast.viewers.isEmpty()) {
            Text("No monitors yet.", color = HudColors.inkDim, fontSize = 12.sp)
        }
        broadcast.viewers.forEach { viewer ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each viewer shows its sent and dropped frame counts from the broadcaster state.
                Text("${viewer.name} · ${viewer.sent} sent · ${viewer.dropped} dropped",
                    modifier = Modifier.weight(1f), color = HudColors.ink, fontSize = 13.sp)
                // Drop disconnects one viewer by id. The sheet waits for the next state emission
                // to remove its row.
                TextButton(onClick = { graph.broadcaster.disconnect(viewer.id) }) { Text("Drop", color = HudColors.critical) }
            }
        }
        Text("Anyone nearby running Screen Check can watch while sharing is on.",
            color = HudColors.inkFaint, fontSize = 11.sp)
    }
}

// ---- Take Saved ----

/** The Take Saved sheet, opened when a take finishes: its summary, files, share and save. */
@Composable
fun TakeSavedSheet(take: TakeResult, onDismiss: () -> Unit) {
    // Reads the context here because takeSavedContent and the export threads need it outside
    // composition.
    val context = LocalContext.current
    HudSheet(onDismiss) {
        takeSavedContent(take, context)
    }
}

/**
 * Panel shown after a take is saved: summary, file list and export actions.
 */
@Composable
private fun takeSavedContent(take: TakeResult, context: Context) {
    Text("Take saved", color = HudColors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    // One line: scene, take, frame count and dropped frames from the take's summary.
    Text(
        "Scene ${take.summary.scene} · Take ${take.summary.take} · " +
            "${take.summary.frames} frames · ${take.summary.droppedFrames} dropped",
        color = HudColors.inkDim, fontSize = 12.sp,
    )
    SectionTitle("Files")
    take.files.forEach { Text(it, color = HudColors.ink, fontSize = 13.sp) }
    // The absolute folder path is shown small, under the file names.
    Text(take.folder.absolutePath, color = HudColors.inkFaint, fontSize = 10.sp)

    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Each tap starts a new Thread, so two taps run two exports at once. The composable
        // doesn't track their progress.
        Button(onClick = { Thread { shareTakeZip(context, take) }.start() }) { Text("Share .zip") }
        OutlinedButton(onClick = { Thread { saveTakeToGallery(context, take) }.start() }) {
            Text("Save to gallery")
        }
    }
}

/**
 * Zips the take folder on the calling thread, then posts the share sheet to the main looper,
 * because UI work must run there.
 */
private fun shareTakeZip(context: Context, take: TakeResult) {
    val zip = Exports.zipFolder(context, take.folder)
    Handler(Looper.getMainLooper()).post { Exports.share(context, zip, "application/zip", "Share take") }
}

private fun saveTakeToGallery(context: Context, take: TakeResult) {
    // Saves Composite.mp4 from the take folder, passing the folder's name as the last argument.
    // The confirmation toast is posted to the main thread only after the call returns.
    Exports.saveVideoToGallery(context, File(take.folder, "Composite.mp4"), take.folder.name)
    Handler(Looper.getMainLooper()).post {
        Toast.makeText(context, "Saved to Movies › Screen Check", Toast.LENGTH_SHORT).show()
    }
}

// ---- High Quality Key ----

/**
 * Sheet for the high-quality key: holds the key snapshot and an image the user
 * can import from the content picker.
 */
@Composable
fun HighQualityKeySheet(graph: AppGraph, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The captured snapshot and the imported bitmap live only while the sheet is composed; closing
    // the sheet discards both.
    val snapshot = remember { mutableStateOf<LivePrevisEngine.KeySnapshot?>(null) }
    val imported = remember { mutableStateOf<Bitmap?>(null) }

    // Cancelling the picker gives a null uri and changes nothing. When the bitmap can't be
    // decoded, decodeStream returns null and the earlier import disappears.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                imported.value = BitmapFactory.decodeStream(stream)
            }
        }
    }

    HudSheet(onDismiss = onDismiss) {
        // The launcher and both state holders are created here and handed down, so the content
        // composable stays free of remember calls.
        HighQualityKeySheetContent(graph, context, pick, snapshot, imported)
    }
}

// Content of the high-quality key sheet: capture a key snapshot, export it as a
// key package and review an imported result.
@Composable
internal fun HighQualityKeySheetContent(
  graph: AppGraph,
  context: Context,
  pick: ManagedActivityResultLauncher<String, android.net.Uri?>,
  snapshotState: MutableState<LivePrevisEngine.KeySnapshot?>,
  importedState: MutableState<Bitmap?>,
) {
  Text("High Quality Key", color = HudColors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
  Text(
    "1. Capture the camera frame, Screen Check's alpha hint and the composite. 2. Export a .screencheckkey package for a desktop keying or compositing tool. 3. Import the finished RGBA PNG to review it here.",
    color = HudColors.inkDim,
    fontSize = 12.sp,
  )
  Spacer(Modifier.height(8.dp))
  // Capture, Export and Import Result sit in one row. Import launches the content picker for
  // image/png, and the sheet's launcher stores the result.
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    // Grab everything needed to assemble a key package in this one frame.
    Button(onClick = { graph.engine.captureKeySnapshot { result ->
      result.getOrNull()?.let { snapshotState.value = it }
      // On failure the toast shows the exception's message, and any earlier snapshot is kept.
      result.exceptionOrNull()?.let { throwable -> Toast.makeText(context, throwable.message, Toast.LENGTH_LONG).show() }
    } }) {
      Icon(Icons.Rounded.PhotoCamera, contentDescription = null, tint = HudColors.ink, modifier = Modifier.size(18.dp))
      Text(" Capture")
    }
    // Disabled until something has been captured.
    val snapshot = snapshotState.value
    // Export reads the snapshot again at click time. Settings and engine state are read on the
    // main thread before the worker starts, so the manifest records the values at the moment of
    // the tap.
    OutlinedButton(
      onClick = {
        val snap = snapshotState.value
        if (snap != null) {
          val s = graph.session.settings
          val state = graph.engine.state.value
          // Build the manifest, write the package off the main thread, then share it from the main thread.
          Thread {
            // The manifest takes the original frame's size, the key settings, the processing mode,
            // depth and tilt from engine state, and a fixed input source. Locale.ROOT keeps the
            // lower-cased key colour name the same in every device locale.
            val manifest = HighQualityKeyManifest(
              createdAt = Exports.isoNow(),
              width = snap.original.width,
              height = snap.original.height,
              matteMode = s.matteMode.raw,
              keyColor = s.keyColor.name.lowercase(Locale.ROOT),
              keyStrength = s.keyStrength,
              edgeSoftness = s.edgeSoftness,
              despill = s.despill,
              processingMode = graph.engine.capabilities.preferredMode.title,
              personProtection = s.protectPeople,
              depthAssist = state.depthActive,
              screenDistanceMeters = s.screenDistance,
              inputSource = "video-frame",
              screenPlaneTiltDegrees = state.screenPlaneTilt,
            )
            // The package holds the original frame, the alpha hint and the preview composite
            // together with the manifest. The share sheet for the resulting file is posted back to
            // the main looper.
            val file = Exports.writeKeyPackage(context, snap.original, snap.alphaHint, snap.preview, manifest)
            Handler(Looper.getMainLooper()).post { Exports.share(context, file, "application/zip", "Export key package") }
          }.start()
        }
      },
      enabled = snapshot != null,
    ) {
      Icon(Icons.Rounded.Upload, contentDescription = null, modifier = Modifier.size(18.dp))
      Text(" Export")
    }
    // Pull a finished, externally-keyed frame back in for review.
    OutlinedButton(
      onClick = { pick.launch("image/png") },
    ) {
      Icon(Icons.Rounded.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp))
      Text(" Import Result")
    }
  }
  // Once a snapshot exists, its preview composite is shown full width below the buttons.
  snapshotState.value?.let { snapshot ->
    Image(
      bitmap = snapshot.preview.asImageBitmap(),
      contentDescription = "Captured composite",
      modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    )
  }
  // The imported PNG appears under its own heading and stays until another pick replaces it or the
  // sheet closes.
  importedState.value?.let { imported ->
    SectionTitle("Imported result")
    Image(bitmap = imported.asImageBitmap(), contentDescription = "Imported key", modifier = Modifier.fillMaxWidth())
  }
}
