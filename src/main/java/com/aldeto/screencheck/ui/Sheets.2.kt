package com.aldeto.screencheck.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.core.EngineState
import com.aldeto.screencheck.core.KeyCheckSeverity
import com.aldeto.screencheck.core.SC
import com.aldeto.screencheck.core.SetReview
import com.aldeto.screencheck.review.ReviewAvailability
import kotlinx.coroutines.launch

/** The various surfaces a long-press opens. */
sealed interface SheetKind {
    data class Equipment(val slot: InputLabel) : SheetKind
    object Readiness : SheetKind
    object Evidence : SheetKind
    data class Assignment(val slot: InputLabel) : SheetKind
}

/** One bottom-sheet route with identical live data on every screen that uses this overlay. */
@Composable
fun AppSheet(
    graph: AppGraph,
    state: State<EngineState>,
    screenSize: IntSize,
    heightSeconds: Int,
    heightMeters: Double?,
    kind: SheetKind,
    onDismiss: () -> Unit,
) {
    // Every screen routes through here, so all callers show the same sheet for the same kind and
    // engine state.
    AppSheetContent(graph, state, screenSize, heightSeconds, heightMeters, kind, onDismiss)
}

/**
 * Each branch keeps its own remembered state, so switching to another kind drops it and reopening
 * starts fresh.
 */
@Composable
fun AppSheetContent(
    graph: AppGraph,
    state: State<EngineState>,
    screenSize: IntSize,
    heightSeconds: Int,
    heightMeters: Double?,
    kind: SheetKind,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Equipment currently renders nothing in this sheet.
    when (kind) {
        is SheetKind.Equipment -> {}
        is SheetKind.Readiness -> {
            val scope = rememberCoroutineScope()
            val availability = remember { mutableStateOf<ReviewAvailability?>(null) }
            val reviewing = remember { mutableStateOf(false) }
            val reviewMessage = remember { mutableStateOf<String?>(null) }
            val review = remember { mutableStateOf<SetReview?>(null) }

            // Runs once while this branch stays composed. Until it returns, availability stays
            // null and the sheet shows the checking text.
            LaunchedEffect(Unit) {
                availability.value = graph.setReviewer.availability()
            }
            ReadinessSheet(
                state = state, availability = availability.value,
                reviewing = reviewing.value, reviewMessage = reviewMessage.value, review = review.value,
                onReview = {
                    val avail = availability.value as? ReviewAvailability.Available ?: return@ReadinessSheet
                    reviewing.value = true; reviewMessage.value = null; review.value = null
                    scope.launch {
                        // This coroutine belongs to the sheet's scope, so leaving the sheet
                        // cancels the review along with the state it would fill.
                        val result = graph.setReviewer.review(
                            SetReviewContext(avail, state.value, screenSize, heightSeconds, heightMeters)
                        )
                        when (result) {
                            is ReviewOutcome.Reviewed -> review.value = result.review
                            is ReviewOutcome.Unavailable -> reviewMessage.value = result.reason
                            ReviewOutcome.Failed -> reviewMessage.value = "This device couldn't produce a review just now."
                        }
                        // Cleared after every outcome so the button becomes usable again.
                        reviewing.value = false
                    }
                },
            )
        }
        is SheetKind.Evidence -> {
            val scope = rememberCoroutineScope()
            val videoEvidenceCaptionGroups = remember { graph.videoEvidence.captionGroups }
            val videoEvidenceDeferredEvidence = remember { graph.videoEvidence.deferredEvidence }
            // Copies the graph's flag only once. After that, this sheet's own import drives it.
            val capturing = remember { mutableStateOf(graph.videoEvidence.capturing) }
            val message = remember { mutableStateOf<String?>(null) }
            val currentSession = remember { mutableStateOf<java.io.File?>(null) }

            ImportButton(
                label = if (capturing.value) "Capturing the bodycam\u2026" else "Import bodycam footage",
                enabled = !capturing.value,
                onClick = {
                    scope.launch {
                        // Every import gets a fresh cache directory named "evidence-" plus the
                        // millisecond time, so sessions never share a folder.
                        val session = java.io.File(graph.application.cacheDir, "evidence-${System.currentTimeMillis()}")
                        currentSession.value = session
                        // Setting this before the import starts disables both buttons until it
                        // returns.
                        capturing.value = true; message.value = null
                        graph.videoEvidence.importVideo(ImportSource.Gallery, session,
                            VideoEvidenceContext(heightSeconds, heightMeters))
                        capturing.value = false
                        // The message depends on both the session and the deferred evidence, so it
                        // is set only after the import has finished.
                        message.value = videoEvidenceMessageAfterImport(session, videoEvidenceDeferredEvidence.value)
                    }
                },
            )
            // Only picks a new session. Later caption and comparison exports write under it.
            ImportButton(
                label = "Record with the bodycam", enabled = !capturing.value,
                onClick = {
                    message.value = null
                    val session = java.io.File(graph.application.cacheDir, "evidence-${System.currentTimeMillis()}")
                    currentSession.value = session
                },
            )

            message.value?.let { Text(it, color = HudColors.inkDim, fontSize = 12.sp) }

            // Evidence review
            bodycamEvidenceReview(
                groups = videoEvidenceCaptionGroups,
                comparisonPairs = EvidenceCaptionPairBuilder.build(videoEvidenceCaptionGroups),
                sourceVideoUrl = videoEvidenceDeferredEvidence.value?.videoUrl,
                onExportVideo = { url ->
                    if (url != null) {
                        shareVideo(
                            context,
                            if (url.startsWith("file://")) {
                                val path = url.removePrefix("file://")
                                java.io.File(path)
                            } else {
                                java.io.File(url)
                            },
                        )
                    }
                },
                onExportCaptions = { caption ->
                    val filePath = currentSession.value?.resolve("Exports")?.absolutePath
                    if (filePath != null) {
                        // Reached only once a session exists. Before either button is pressed
                        // there is no Exports folder and the export is skipped.
                        scope.launch {
                            val result = graph.evidenceExport.exportCaption(java.io.File(filePath), caption)
                            message.value = evidenceExportStatusMessage(result)
                        }
                    }
                },
                onExportComparison = { pair ->
                    val filePath = currentSession.value?.resolve("Exports")?.absolutePath
                    if (filePath != null) {
                        // Same rule as caption export: nothing happens without a current session.
                        scope.launch {
                            val result = graph.evidenceExport.exportComparison(java.io.File(filePath), pair)
                            message.value = evidenceExportStatusMessage(result)
                        }
                    }
                },
            )
        }
        is SheetKind.Assignment -> {
            val slot = kind.slot
            // Read once when this branch enters composition. The build flag is checked first, so
            // the permission check is skipped when assignments are off.
            val permissionGranted = remember { graph.allowTrackAssignments && hasMediaAudioPermission(context) }
            val message = remember { mutableStateOf<String?>(null) }
            // Reloaded only when the slot's raw value or the channel list changes. Assigning or
            // clearing through the graph changes neither key by itself.
            val savedAssignment = remember(slot.rawValue, state.value.channels) {
                graph.loadTrackAssignment(slot)
            }
            val selected = remember { mutableStateOf<String?>(null) }
            // Starts on the saved assignment's microphone type. Null means the "All" chip.
            val assignmentFilter = remember { mutableStateOf(savedAssignment?.profile?.microphoneType) }

            // First channel whose source is "assigned". The notice below falls back to "the
            // physical input" when there is none.
            val assignedChannel = state.value.channels.find { it.source == "assigned" }

            Text("Assign a track", color = HudColors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "The gallery shows every track the picker will accept, because media scans can miss audio exposed only through the document provider. Choose the real microphone type, purpose, or performer; Screencheck does not infer any of them from the filename.",
                color = HudColors.inkDim, fontSize = 12.sp,
            )

            // Three exclusive states: disabled build, picker available, or a request for the
            // gallery permission.
            if (!graph.allowTrackAssignments) {
                Text("Track assignment is disabled in this build.", color = HudColors.inkDim, fontSize = 12.sp)
            }
            else if (permissionGranted) {
                Button(onClick = { graph.openAudioPicker() }) { Text("Choose a track…") }
            }
            else {
                // Only sets the flag on the graph. The button leaves the sheet's own state
                // unchanged.
                Button(onClick = { graph.requestedMediaPermission = true }) { Text("Allow the track gallery…") }
            }
            message.value?.let { Text(it, color = HudColors.inkDim, fontSize = 12.sp) }

            savedAssignment?.let { saved ->
                Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Assigned: ${saved.item.name} · ${saved.profile.microphoneType} · ${saved.profile.purpose}",
                        color = HudColors.ink, fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "This overrides ${assignedChannel?.name ?: "the physical input"} for keying checks; the OS route names do not identify microphones.",
                        color = HudColors.warning, fontSize = 12.sp,
                    )
                    Row { Button(onClick = { graph.clearTrackAssignment(slot); message.value = "Assignment cleared." }) { Text("Clear assignment") } }
                }
            }

            HorizontalDivider(Modifier.padding(vertical = 8.dp), color = HudColors.stroke)
            Text("Assign from a choice you make", color = HudColors.inkDim, fontSize = 11.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the first four purpose choices get a chip.
                MicrophoneAssignment.purposeChoices.take(4).forEach { choice ->
                    ProfileChoiceChip(choice, selected.value == choice) { selected.value = choice }
                }
            }

            // The button appears only after a chip is picked. The item id is
            // "choice-<slot>-<millis>", and a blank choice falls back to the slot's raw value as
            // its name.
            Row { selected.value?.let { sel ->
                Button(onClick = {
                    graph.assignTrack(slot, TrackAssignmentItem("choice-${slot.rawValue}-${System.currentTimeMillis()}", sel.ifBlank { slot.rawValue }), MicrophoneAssignment.operatorChoice(sel))
                    graph.contentItem.value = emptyState()
                    message.value = "Assigned ‘$sel’ from an explicit choice."
                    selected.value = null
                }) { Text("Assign choice") }
            } }

            HorizontalDivider(Modifier.padding(vertical = 8.dp), color = HudColors.stroke)
            Text("Filter profiles", color = HudColors.inkDim, fontSize = 11.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A null filter means every profile is listed, and the "All" chip is marked
                // selected.
                ProfileChoiceChip("All", assignmentFilter.value == null) { assignmentFilter.value = null }
                SignalEngine.MicrophoneTypeFilter.items.forEach { item ->
                    ProfileChoiceChip(item, assignmentFilter.value == item) { assignmentFilter.value = item }
                }
            }
            Text("Profiles are vendor metadata only. Gain, loudness, and model names are never treated as clock drift.", color = HudColors.inkDim, fontSize = 12.sp)
            // The match is exact on the type, so a filter value absent from the catalog lists
            // nothing.
            MicrophoneTypeProfiles.catalog.filter { assignmentFilter.value == null || it.type == assignmentFilter.value }.forEach { profile ->
                Text(profile.type, color = HudColors.ink, fontWeight = FontWeight.SemiBold)
                Text("${profile.formats.joinToString(" + ")} · ${profile.polar}. ${profile.use}", color = HudColors.inkDim, fontSize = 11.sp)
                Text("Watch: ${profile.watchFor}", color = HudColors.inkDim, fontSize = 11.sp)
                HorizontalDivider(color = HudColors.stroke)
            }
        }
    }
}

// region Sheets

@Composable private fun ReadinessSheet(
    state: State<EngineState>, availability: ReviewAvailability?,
    reviewing: Boolean, reviewMessage: String?,
    review: SetReview?, onReview: () -> Unit,
) {
    Text("Readiness", color = HudColors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    ReadinessChip(state.value.readiness) {}
    Spacer(Modifier.height(8.dp))
    // When there are no issues, this line replaces the list instead of leaving it blank.
    if (state.value.issues.isEmpty()) Text("Nothing flagged by the live checks.", color = HudColors.inkDim)
    state.value.issues.forEach { issue ->
        val c = when (issue.severity) {
            KeyCheckSeverity.CRITICAL -> HudColors.critical
            KeyCheckSeverity.WARNING -> HudColors.warning
            KeyCheckSeverity.ADVICE -> HudColors.inkDim
        }
        Column(Modifier.padding(vertical = 6.dp)) {
            Text(
                "${issue.severity.title.uppercase()} · ${issue.title}", color = c,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(issue.measurement, color = HudColors.ink, fontSize = 13.sp)
            Text(issue.fix, color = HudColors.inkDim, fontSize = 12.sp)
        }
        HorizontalDivider(color = HudColors.stroke)
    }
    state.value.lightMatch?.let { lm ->
        SectionTitle("Light match")
        Text(
            "Performer ≈ ${SC.roundedToNearest(lm.subject.kelvin, 100.0).toInt()} K · plate ≈ ${SC.roundedToNearest(lm.plate.kelvin, 100.0).toInt()} K · ${SC.fmtSigned(lm.exposureDifferenceStops, 1)} stops",
            color = HudColors.ink, fontSize = 13.sp,
        )
    }
    SectionTitle("AI set review", detail = "ON DEVICE")
    // Null means the availability check hasn't returned yet.
    when (availability) {
        null -> Text("Checking the on-device model…", color = HudColors.inkDim, fontSize = 12.sp)
        is ReviewAvailability.Unavailable -> Text(availability.reason, color = HudColors.inkDim, fontSize = 12.sp)
        is ReviewAvailability.Available -> {
            // Disabled while a review runs, so only one review is in flight at a time.
            Button(onClick = onReview, enabled = !reviewing) {
                Text(if (reviewing) "Reviewing…" else "Review this setup")
            }
        }
    }
    reviewMessage?.let { Text(it, color = HudColors.warning, fontSize = 12.sp) }
    review?.let { r ->
        Spacer(Modifier.height(8.dp))
        Text(r.verdict, color = HudColors.ink, fontWeight = FontWeight.SemiBold)
        // The model's readiness is labelled as secondary to the measured issues listed above.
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
        // Blank notes are hidden rather than shown as an empty line.
        if (r.lightingNotes.isNotBlank()) Text(r.lightingNotes, color = HudColors.inkDim, fontSize = 12.sp)
    }
}

// endregion
