package com.aldeto.screencheck.core

import kotlin.math.PI

/**
 * Accumulates one [CameraTrackSample] per image-sequence frame.
 */
class CameraTrackRecorder {
    /**
     * The public samples view returns this same list, so earlier readers see later appends and
     * resets.
     */
    private val _samples = mutableListOf<CameraTrackSample>()

    /** The samples so far, in frame order. */
    val samples: List<CameraTrackSample> get() = _samples

    val isEmpty: Boolean get() = _samples.isEmpty()

    fun reset() {
        _samples.clear()
    }

    /**
     * Appends the sample for image-sequence slot [slot]; frames are numbered
     * from 1. The field-of-view angles are given in radians and stored in degrees.
     */
    fun append(
        slot: Int,
        time: Double,
        transform: Mat4,
        horizontalFieldOfView: Double,
        verticalFieldOfView: Double,
        trackingState: String,
    ) {
        // Slots count from 0 and frames from 1, so slot 0 is stored as frame 1; angles convert as
        // radians × 180/π, e.g. 1.0 rad ≈ 57.3°.
        _samples +=
            CameraTrackSample(
                frame = slot + 1,
                time = time,
                transform = transform.m.toList(),
                horizontalFieldOfView = horizontalFieldOfView * 180.0 / PI,
                verticalFieldOfView = verticalFieldOfView * 180.0 / PI,
                trackingState = trackingState,
            )
    }
}
