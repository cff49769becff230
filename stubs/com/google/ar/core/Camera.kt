// Stand-in for ARCore (not served by any registry here): only the members this app calls.
package com.google.ar.core

/** The AR camera of a [Frame]: its tracking state, poses and intrinsics. */
class Camera(
    val trackingState: TrackingState,
    val pose: Pose,
    val displayOrientedPose: Pose,
    /** Intrinsics of the GPU texture. */
    val textureIntrinsics: CameraIntrinsics,
    /** Intrinsics of the CPU image. */
    val imageIntrinsics: CameraIntrinsics,
)

/** A rigid transform, as a column-major 4x4 matrix. */
class Pose(private val matrix: FloatArray) {
    fun toMatrix(dest: FloatArray, offset: Int) { matrix.copyInto(dest, offset) }
}

/** Pinhole intrinsics in pixels of an image of [imageDimensions] (width, height). */
class CameraIntrinsics(val focalLength: FloatArray, val principalPoint: FloatArray, val imageDimensions: IntArray)

/** The scene's light estimate. */
class LightEstimate(private val colorCorrection: FloatArray) {
    /** Writes the RGB colour correction and the pixel intensity, four floats, at [offset]. */
    fun getColorCorrection(dest: FloatArray, offset: Int) { colorCorrection.copyInto(dest, offset) }
}
