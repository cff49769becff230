package com.aldeto.screencheck.core

/**
 * User-facing state of the clean plate.
 */
data class CleanPlateStatus(
    val state: State = State.None,
    val driftDegrees: Double = 0.0,
) {
    /**
     * Only Ready makes the plate usable. CameraMoved still counts as existing, so the plate is
     * kept but not composited against until the state returns to Ready.
     */
    sealed class State {
        /** No clean plate. */
        data object None : State()

        /** Capturing frames; [progress] tracks how far the capture has come. */
        data class Capturing(val progress: Double) : State()

        /** Clean plate captured and ready to composite against. */
        data object Ready : State()

        /** Camera moved since capture; the plate is held but not usable. */
        data object CameraMoved : State()
    }

    /** Whether the plate is usable to composite against right now. */
    val isUsable: Boolean get() = state == State.Ready

    /** Whether a plate exists at all (ready or currently held). */
    val exists: Boolean get() = state == State.Ready || state == State.CameraMoved
}
