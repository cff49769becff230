package com.aldeto.screencheck.ui

import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.core.LivePrevisSettings

internal class InspectorSheetUpdate4(private val graph: AppGraph) : (LivePrevisSettings.() -> LivePrevisSettings) -> Unit {
    /**
     * Passes the given settings transform straight to the controller's updateSettings.
     */
    override fun invoke(p1: LivePrevisSettings.() -> LivePrevisSettings) {
        graph.livePrevisController.updateSettings(p1)
    }
}
