package com.aldeto.screencheck.engine

import java.nio.ByteBuffer
import java.nio.FloatBuffer

/** One depth sample set of [width] × [height], with its image mapping and intrinsics. */
class DepthFrame(
    val width: Int,
    val height: Int,
    /** depth values, in metres */
    val metres: FloatBuffer,
    /** per-sample confidence, if available */
    val confidence: ByteBuffer?,
    /** corner UV transform (8 floats) */
    val uv: FloatArray,
    /** image dimensions the depth is mapped onto */
    val imageWidth: Int,
    val imageHeight: Int,
    /** intrinsics for the image dimensions */
    val fx: Double, val fy: Double, val cx: Double, val cy: Double,
)
