// Stand-in for CameraX (not served by any registry here): only the members this app calls.
package androidx.camera.core.resolutionselector

import android.util.Size

/** How a use case's output size is chosen. */
class ResolutionSelector private constructor(
    val aspectRatioStrategy: AspectRatioStrategy?,
    val resolutionStrategy: ResolutionStrategy?,
) {
    /** Builds a [ResolutionSelector]. */
    class Builder {
        private var aspectRatioStrategy: AspectRatioStrategy? = null
        private var resolutionStrategy: ResolutionStrategy? = null

        fun setAspectRatioStrategy(strategy: AspectRatioStrategy): Builder = apply { aspectRatioStrategy = strategy }
        fun setResolutionStrategy(strategy: ResolutionStrategy): Builder = apply { resolutionStrategy = strategy }
        fun build(): ResolutionSelector = ResolutionSelector(aspectRatioStrategy, resolutionStrategy)
    }
}

/** The preferred aspect ratio, and whether another may be used when it is not offered. */
class AspectRatioStrategy private constructor(val ratio: Double, val fallbackAuto: Boolean) {
    companion object {
        /** 16:9, falling back to whatever is closest. */
        @JvmField val RATIO_16_9_FALLBACK_AUTO_STRATEGY = AspectRatioStrategy(16.0 / 9.0, fallbackAuto = true)
    }
}

/** The size aimed for, and [fallbackRule] for when it is not offered. */
class ResolutionStrategy(val boundSize: Size, val fallbackRule: Int)
