package com.aldeto.screencheck.ui

import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.core.LivePrevisSettings

internal class InspectorSheetUpdate2(private val graph: AppGraph) : (LivePrevisSettings.() -> LivePrevisSettings) -> Unit {
    override fun invoke(p1: LivePrevisSettings.() -> LivePrevisSettings) {
        graph.livePrevisController.updateSettings(p1)
    }
}
