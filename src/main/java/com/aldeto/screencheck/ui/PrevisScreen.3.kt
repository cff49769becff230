package com.aldeto.screencheck.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FilterFrames
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.NavigateBefore
import androidx.compose.material.icons.filled.NavigateNext
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.core.PrevisBackgroundPreset
import com.aldeto.screencheck.session.ScreenCheckSession
import kotlinx.coroutines.CoroutineScope

// Dropdown menus of the previs screen: the main menu and the background menu, with their click handling.
@Composable
private fun BoxScope.PrevisOverlays(
    graph: AppGraph,
    state: EngineState,
    scope: CoroutineScope,
    chromeAlpha: Float,
    recordingLabel: String?,
    showChrome: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    backgroundMenu: MutableState<Boolean>,
    session: ScreenCheckSession,
    pickPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickVideo: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    sheet: MutableState<PrevisSheet>,
    cleanFeed: MutableState<Boolean>,
    touchLocked: MutableState<Boolean>,
    calibrationPoints: MutableState<List<Pair<Float, Float>>>,
    context: Context,
    landscapeRig: Boolean,
    onShowPlan: () -> Unit
) {
    // Modifier.alpha only changes drawing, so the buttons stay clickable even when chromeAlpha
    // fades the overlay to 0. The 10dp padding keeps the four corner groups off the screen edges.
    Box(modifier = Modifier.fillMaxSize().alpha(chromeAlpha).padding(10.dp)) {

        Row(modifier = Modifier.align(Alignment.TopStart)) {
            FloatingActionButton(
                onClick = { screenCheckToggleKeyMark(graph) },
                containerColor = MaterialTheme.colorScheme.primary
            ) {
                // The filled bookmark shows the current viewpoint is marked as key, and the
                // outline shows it is not. Clicking toggles the mark.
                Icon(
                    if (state.isKeyMarked) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                    "Mark key viewpoint"
                )
            }
            Spacer(Modifier.width(8.dp))
            FloatingActionButton(
                onClick = { screenCheckExportReference(scope, graph, context) { toast(context, it) } },
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            ) { Icon(Icons.Filled.PhotoCamera, "Export camera reference") }
            Spacer(Modifier.width(8.dp))
            // The isRecording value read at click time decides whether this click starts or stops
            // recording. The same flag turns the button to the error colour and changes its
            // content description.
            FloatingActionButton(
                onClick = {
                    screenCheckToggleRecording(
                        scope,
                        graph,
                        state.isRecording
                    ) { toast(context, it) }
                },
                containerColor = if (state.isRecording) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.primary
            ) {
                Icon(Icons.Filled.Videocam, if (state.isRecording) "Stop recording" else "Record")
            }
        }

        // The red recording pill is drawn only while recordingLabel is non-null.
        recordingLabel?.let {
            Text(
                it,
                modifier = Modifier.align(Alignment.TopCenter)
                    .clip(RoundedCornerShape(50))
                    .background(MaterialTheme.colorScheme.error)
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.onError,
                style = MaterialTheme.typography.labelMedium
            )
        }
        // The bottom-left pill always shows the active ratio next to brandName().
        Text(
            text = "${state.activeRatio} \u00b7 ${brandName()}",
            modifier = Modifier.align(Alignment.BottomStart)
                .clip(RoundedCornerShape(50))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium
        )
        Row(
            modifier = Modifier.align(Alignment.BottomEnd)
                .clip(RoundedCornerShape(50))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = 10.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both step buttons are disabled while the scene list is empty. This keeps stepping
            // from running with no scene to move to.
            IconButton(
                onClick = { screenCheckStepScene(scope, graph, forward = false) { toast(context, it) } },
                enabled = state.scenes.isNotEmpty()
            ) { Icon(Icons.Filled.NavigateBefore, "Previous scene") }
            // The index is shown 1-based, so sceneIndex 0 of 3 scenes reads "1/3". When sceneLabel
            // gives null, the count is dropped and only "No scene" is shown.
            Text(
                text = sceneLabel(state)?.let { "$it \u00b7 ${state.sceneIndex + 1}/${state.scenes.size}" } ?: "No scene",
                style = MaterialTheme.typography.labelMedium
            )
            IconButton(
                onClick = { screenCheckStepScene(scope, graph, forward = true) { toast(context, it) } },
                enabled = state.scenes.isNotEmpty()
            ) { Icon(Icons.Filled.NavigateNext, "Next scene") }
        }

        Box(modifier = Modifier.align(Alignment.TopEnd)) {
            IconButton(onClick = { setMenuOpen(menuOpen, true) }) {
                Icon(Icons.Filled.MoreVert, "Menu")
            }
            // Every menu entry closes the menu before it acts. A sheet or a report then starts
            // with the dropdown already dismissed, and dismissing from outside also clears
            // menuOpen.
            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { setMenuOpen(menuOpen, false) }) {
                // The Plan entry exists only on a landscape rig; on any other rig the menu starts
                // at Readiness.
                if (landscapeRig) {
                    MenuItem("Plan", Icons.Filled.Straighten) { setMenuOpen(menuOpen, false); onShowPlan() }
                }
                MenuItem("Readiness & AI Review", Icons.Filled.Checklist) {
                    setMenuOpen(menuOpen, false)
                    setSheet(sheet, PrevisSheet.READINESS)
                }
                MenuItem("Take Report (PDF)", Icons.Filled.Description) {
                    setMenuOpen(menuOpen, false)
                    // The report is built from the issues in the state of the current composition.
                    // Any result message is shown as a toast.
                    makeTakeReport(context, graph, state.issues) { toast(context, it) }
                }
                MenuItem("High Quality Key", Icons.Filled.AutoAwesome) {
                    setMenuOpen(menuOpen, false)
                    setSheet(sheet, PrevisSheet.HQ_KEY)
                }
                HorizontalDivider()
                // Clean Feed turns on cleanFeed and also sets showChrome to true in the same
                // click.
                MenuItem("Clean Feed", Icons.Filled.FilterFrames) {
                    setMenuOpen(menuOpen, false)
                    cleanFeed.value = true
                    showChrome.value = true
                }
                MenuItem("Director's Monitor", Icons.Filled.SettingsInputAntenna) {
                    setMenuOpen(menuOpen, false)
                    setSheet(sheet, PrevisSheet.MONITOR)
                }
                // Lock Touch only sets the flag here, and nothing in this menu clears it again.
                MenuItem("Lock Touch", Icons.Filled.Lock) {
                    setMenuOpen(menuOpen, false)
                    touchLocked.value = true
                }
                HorizontalDivider()
                MenuItem("Scenes", Icons.Filled.List) {
                    setMenuOpen(menuOpen, false)
                    setSheet(sheet, PrevisSheet.SCENES)
                }
                MenuItem("Slate, Framing & Quality", Icons.Filled.Tune) {
                    setMenuOpen(menuOpen, false)
                    setSheet(sheet, PrevisSheet.SETUP)
                }
                MenuItem("Device & About", Icons.Filled.Info) {
                    setMenuOpen(menuOpen, false)
                    setSheet(sheet, PrevisSheet.DEVICE)
                }
            }
        }
    }
}

// Entries of the background menu: the presets, the user's own photo or video, and the scene browser.
@Composable
private fun ColumnScope.PrevisBackgroundMenuItems(
    pickPhoto: androidx.activity.compose.ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickVideo: androidx.activity.compose.ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    session: ScreenCheckSession,
    backgroundMenu: MutableState<Boolean>,
    sheet: MutableState<PrevisSheet>
) {
    // There is one entry per preset, listed in the order the enum declares them. Each entry closes
    // the background menu before applying the preset to the session.
    for (preset in PrevisBackgroundPreset.entries) {
            DropdownMenuItem(
                text = { Text(preset.title) },
                onClick = { setBackgroundMenu(backgroundMenu, false); session.usePreset(preset) }
            )
        }
        HorizontalDivider()
        // ImageOnly limits the system picker to images. The picked Uri comes back through
        // pickPhoto's result callback and is null if the user cancels.
        DropdownMenuItem(
            text = { Text("Use my photo...") },
            onClick = {
                setBackgroundMenu(backgroundMenu, false)
                pickPhoto.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            },
            leadingIcon = { Icon(Icons.Filled.Image, null) }
        )
        DropdownMenuItem(
            text = { Text("Use my own video...") },
            onClick = { pickVideoFromMenu(pickVideo, backgroundMenu) },
            leadingIcon = { Icon(Icons.Filled.Movie, null) }
        )
        // This entry opens the same SCENES sheet as the main menu's Scenes item, after closing the
        // background menu.
        DropdownMenuItem(
            text = { Text("Browse backgrounds...") },
            onClick = { setBackgroundMenu(backgroundMenu, false); setSheet(sheet, PrevisSheet.SCENES) },
            leadingIcon = { Icon(Icons.Filled.Wallpaper, null) }
        )
}
