package com.aldeto.screencheck.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.core.LivePrevisSettings

// Content of the inspector bottom sheet: the tab row and the selected tab's panel.
@Composable
private fun ColumnScope.InspectorSheetContent(
    tabState: MutableIntState,
    graph: AppGraph,
    s: LivePrevisSettings,
    accent: Color,
    onKeyDrag: (Boolean) -> Unit,
    onTapMode: (Boolean) -> Unit,
    onPickPhoto: () -> Unit,
    onPickVideo: () -> Unit,
    onScenes: () -> Unit,
    onPlan: () -> Unit,
) {
    // Selection lives in the caller's state, so taps here update what the caller holds.
    var tab by tabState
    TabRow(
        selectedTabIndex = tab,
        containerColor = Color.Transparent,
        contentColor = HudColors.ink,
    ) {
        // A tab's index is its position in InspectorTab.entries, so declaration order sets both
        // the tab order and the meaning of the stored index.
        InspectorTab.entries.forEachIndexed { i, t ->
            Tab(
                selected = tab == i,
                onClick = { tab = i },
                text = { Text(t.title) },
            )
        }
    }
    // A fixed height keeps the sheet the same size on every tab, and longer panels scroll.
    Column(
        Modifier
            .fillMaxWidth()
            .height(420.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 8.dp),
    ) {
        // The stored index must stay between 0 and the last entry's position, or this lookup
        // throws. The when covers every entry, so each tab always gets a panel.
        when (InspectorTab.entries[tab]) {
            InspectorTab.KEY -> KeyTab(graph, s, accent, onKeyDrag, onTapMode, graph::update)
            InspectorTab.LIGHT -> LightTab(graph, s, accent, graph::update)
            InspectorTab.PLATE -> PlateTab(graph, s, accent, onPickPhoto, onPickVideo, onScenes, graph::update)
            InspectorTab.LENS -> LensTab(graph, s, accent, onPlan, graph::update)
            InspectorTab.VIEW -> ViewTab(s, accent, graph::update)
        }
        Spacer(Modifier.height(24.dp))
    }
}
