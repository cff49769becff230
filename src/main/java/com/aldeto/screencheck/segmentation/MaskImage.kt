package com.aldeto.screencheck.segmentation

import java.nio.ByteBuffer

/** One mask frame plus a version stamp so consumers can tell fresh from stale. */
class MaskImage(
    val width: Int,
    val height: Int,
    val bytes: ByteArray,
    val version: Int,
) {
    /**
     * put() leaves the position at the end; rewind so readers see every byte.
     */
    fun direct(): ByteBuffer {
        val bb = ByteBuffer.allocateDirect(bytes.size).put(bytes)
        bb.position(0)
        return bb
    }
}
