package com.aldeto.screencheck.ui

import android.content.res.Configuration
import android.opengl.GLSurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.viewinterop.AndroidView
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.MainActivity
import com.aldeto.screencheck.session.DeviceRole

/**
 * Role-aware root. Camera: PREVIS | PLANNER — same engine + GL view across
 * both (never rebuilt on tab switch). Monitor: the monitor screen only.
 * The live source pauses whenever PREVIS isn't visible.
 */
@Composable
fun RootScreen(activity: MainActivity, graph: AppGraph) {
    val role by graph.session.role.collectAsState()
    // 0 is PREVIS and 1 is PLANNER; the effect, the bar and the content switch all rely on this
    // mapping. Saved, so rotation keeps the tab.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val config = LocalConfiguration.current
    // Landscape + phone-height = the rig view (PREVIS alone, edge to edge);
    // taller screens stay dockable with the bar in landscape too.
    val isRig = config.orientation == Configuration.ORIENTATION_LANDSCAPE && config.screenHeightDp < 500

    // Live only when it is actually on screen.
    LaunchedEffect(role, tab) {
        // Re-runs on every role or tab change. The camera is ensured before the source resumes;
        // every other state, including MONITOR, pauses it.
        val previsVisible = role == DeviceRole.CAMERA && tab == 0
        if (previsVisible) {
            activity.ensureCamera()
            graph.engine.resumeSource()
        } else {
            graph.engine.pauseSource()
        }
    }

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        // Takes whatever height the bar leaves; with the bar hidden in rig mode it spans the whole
        // screen.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The ONE live surface — attached once, fills whatever area is left.
            AndroidView(
                factory = {
                    GLSurfaceView(it).also { view -> graph.engine.attach(view) }
                },
                modifier = Modifier.fillMaxSize(),
            )
            // Drawn after the AndroidView, so overlays sit on top of the GL surface. MONITOR is
            // tested first, so any leftover tab value is ignored there.
            when {
                role == DeviceRole.MONITOR -> PrevisTheme { MonitorScreen(graph) }
                // Switching to PLANNER through this callback also pauses the live source through
                // the effect above.
                tab == 0 -> PrevisTheme { PrevisScreen(activity, graph, onShowPlan = { tab = 1 }, landscapeRig = isRig) }
                else -> PlannerTheme(dark = isSystemInDarkTheme()) { PlannerScreen(graph.session) }
            }
        }
        // The rig owns the whole screen: no bar while PREVIS is up on a
        // handset held sideways. Everything else keeps the dock.
        if (role == DeviceRole.CAMERA && !(isRig && tab == 0)) {
            // For example, a phone in landscape with a height of about 400dp hides this bar on
            // PREVIS, while an 800dp tablet keeps it.
            PrevisTheme {
                NavigationBar(containerColor = Color(0xFF0B0D11)) {
                    NavigationBarItem(
                        selected = tab == 0, onClick = { tab = 0 },
                        icon = { Icon(Icons.Default.Videocam, null) },
                        label = { Text("PREVIS") },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Color.Black,
                            indicatorColor = HudColors.ink,
                        ),
                    )
                    NavigationBarItem(
                        selected = tab == 1, onClick = { tab = 1 },
                        icon = { Icon(Icons.AutoMirrored.Filled.MenuBook, null) },
                        label = { Text("PLANNER") },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Color.Black,
                            indicatorColor = HudColors.ink,
                        ),
                    )
                }
            }
        }
    }
}
