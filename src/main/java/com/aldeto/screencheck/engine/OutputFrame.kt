/*
 * Groups a pipeline, a composite render target, an optional matte, a timestamp, an optional
 * transform and field of view, and a tracking-state string into one value.
 */
package com.aldeto.screencheck.engine

import com.aldeto.screencheck.core.DeviceFieldOfView
import com.aldeto.screencheck.core.Mat4
import com.aldeto.screencheck.gl.RenderPipeline
import com.aldeto.screencheck.gl.RenderTarget

/**
 * All properties are read-only and set only at construction, and matte, orientedTransform and
 * fieldOfView may be null. As a plain class rather than a data class, two instances compare equal
 * only if they are the same object.
 */
class OutputFrame(
    val pipeline: RenderPipeline,
    val composite: RenderTarget,
    val matte: RenderTarget?,
    val timestamp: Double,
    val orientedTransform: Mat4?,
    val fieldOfView: DeviceFieldOfView?,
    val trackingState: String,
)
