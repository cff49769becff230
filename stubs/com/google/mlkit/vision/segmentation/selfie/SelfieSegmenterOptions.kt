// Stand-in for ML Kit (not served by any registry here): only the members this app calls.
package com.google.mlkit.vision.segmentation.selfie

/** How a selfie segmenter runs; [detectorMode] 1 is the stream mode for live frames. */
class SelfieSegmenterOptions private constructor(val detectorMode: Int) {
    class Builder {
        private var detectorMode = 1
        fun setDetectorMode(mode: Int): Builder = apply { detectorMode = mode }
        fun build(): SelfieSegmenterOptions = SelfieSegmenterOptions(detectorMode)
    }
}
