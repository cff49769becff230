// Stand-in for ML Kit (not served by any registry here): only the members this app calls.
// No segmentation model is rebuilt: the masks come back at the image's size, with no one found.
package com.google.mlkit.vision.segmentation

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Makes selfie segmenters. */
object Segmentation {
    @JvmStatic fun getClient(options: SelfieSegmenterOptions): Segmenter = Segmenter(options)
}

/** Finds the person in an image: one confidence per pixel. */
class Segmenter internal constructor(private val options: SelfieSegmenterOptions) {

    /** Segments [image]. */
    fun process(image: InputImage): Task<SegmentationMask> = Task.of {
        // One float per pixel; 0 is "not a person".
        val buffer = ByteBuffer.allocateDirect(image.width * image.height * 4).order(ByteOrder.nativeOrder())
        SegmentationMask(buffer, image.width, image.height)
    }

    fun close() {}
}

/** Per-pixel person confidence, as [width] x [height] floats in [buffer]. */
class SegmentationMask(val buffer: ByteBuffer, val width: Int, val height: Int)
