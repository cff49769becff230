// Stand-in for ML Kit (not served by any registry here): only the members this app calls.
// No segmentation model is rebuilt: the foreground mask comes back at the image's size with no
// subject found.
package com.google.mlkit.vision.segmentation.subject

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.nio.FloatBuffer

/** Makes subject segmenters. */
object SubjectSegmentation {
    @JvmStatic fun getClient(options: SubjectSegmenterOptions): SubjectSegmenter = SubjectSegmenter(options)
}

/** Finds the salient subjects of an image. */
class SubjectSegmenter internal constructor(private val options: SubjectSegmenterOptions) {

    /** Segments [image]. */
    fun process(image: InputImage): Task<SubjectSegmentationResult> = Task.of {
        val foreground = if (options.foregroundConfidenceMask) FloatBuffer.allocate(image.width * image.height) else null
        SubjectSegmentationResult(foreground, emptyList())
    }

    fun close() {}
}

/** The foreground confidence of the whole image (when asked for) and each subject found. */
class SubjectSegmentationResult(val foregroundConfidenceMask: FloatBuffer?, val subjects: List<Subject>)

/** One subject: its box in the image and, when asked for, its [width] x [height] confidences. */
class Subject(val startX: Int, val startY: Int, val width: Int, val height: Int, val confidenceMask: FloatBuffer?)

/** What a subject segmenter returns. */
class SubjectSegmenterOptions private constructor(
    val foregroundConfidenceMask: Boolean,
    val subjectResultOptions: SubjectResultOptions?,
) {
    class Builder {
        private var foregroundConfidenceMask = false
        private var subjectResultOptions: SubjectResultOptions? = null
        fun enableForegroundConfidenceMask(): Builder = apply { foregroundConfidenceMask = true }
        fun enableMultipleSubjects(options: SubjectResultOptions): Builder = apply { subjectResultOptions = options }
        fun build(): SubjectSegmenterOptions = SubjectSegmenterOptions(foregroundConfidenceMask, subjectResultOptions)
    }

    /** What is returned for each subject. */
    class SubjectResultOptions private constructor(val confidenceMask: Boolean) {
        class Builder {
            private var confidenceMask = false
            fun enableConfidenceMask(): Builder = apply { confidenceMask = true }
            fun build(): SubjectResultOptions = SubjectResultOptions(confidenceMask)
        }
    }
}
