/*
 * A serializable per-frame camera tracking record whose flat transform list is turned into a Mat4
 * on demand.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.Serializable

@Serializable
public data class CameraTrackSample(
    val frame: Int,
    val time: Double,
    val transform: List<Float>,
    val verticalFieldOfView: Double,
    val horizontalFieldOfView: Double,
    val trackingState: String,
) {
    /**
     * Any list length other than 16 yields the identity matrix rather than an error.
     */
    val matrix: Mat4
        get() = if (transform.size == 16) {
            Mat4(transform.toFloatArray())
        } else {
            Mat4.identity()
        }
}
