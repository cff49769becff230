package com.aldeto.screencheck.ui

import com.aldeto.screencheck.core.ScreenCheckState
import com.aldeto.screencheck.session.ScreenCheckSession

/**
 * Passes a ScreenCheckState transform to the session's updateState; visible only in this file.
 */
private class PlannerScreenUpdate(
    private val session: ScreenCheckSession,
) : (ScreenCheckState.() -> ScreenCheckState) -> Unit {
    override fun invoke(p1: (ScreenCheckState.() -> ScreenCheckState)) {
        session.updateState(p1)
    }
}
