package com.aldeto.screencheck.engine

import com.aldeto.screencheck.core.Mat4

/** Everything a per-frame source produces, consumed by the analyzer / HUD. The poses are present
 *  only when a tracking session provides them. */
class CameraFrame(
    val timestamp: Double,
    /** GL_TEXTURE_EXTERNAL_OES id of the frame buffer. */
    val oesTexture: Int,
    val uv: FloatArray,          // corner UVs for the buffer rotation
    val texMatrix: FloatArray,   // 16-float matrix from SurfaceTexture.getTransformMatrix
    val sensorWidth: Int,        // buffer width
    val sensorHeight: Int,       // buffer height
    val rotationDegrees: Int,    // buffer rotation

    // ── Calibration & pose ───────────────────────────────────────────────────────────────
    /** Intrinsics on the *buffer* frame, in pixels: [fx, fy, cx, cy]. */
    val fx: Double, val fy: Double, val cx: Double, val cy: Double,
    /** Camera poses; null when the source has no tracking. */
    val cameraTransform: Mat4?, val orientedTransform: Mat4?,
    val trackingState: String,

    // ── Optional per-source extras (null when unavailable) ───────────────────────────────
    val depth: DepthFrame?,
    val setKelvin: Double?,
    val flickerHz: Int?,
)
