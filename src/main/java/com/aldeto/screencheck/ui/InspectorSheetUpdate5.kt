package com.aldeto.screencheck.ui

import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.core.LivePrevisSettings

/**
 * Passes a settings transform, unchanged, to the live previs controller's updateSettings.
 */
internal class InspectorSheetUpdate5(private val graph: AppGraph) : (LivePrevisSettings.() -> LivePrevisSettings) -> Unit {
    override fun invoke(p1: LivePrevisSettings.() -> LivePrevisSettings) {
        graph.livePrevisController.updateSettings(p1)
    }
}
