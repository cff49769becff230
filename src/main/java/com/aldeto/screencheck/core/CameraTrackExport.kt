/*
 * Turns keyframed camera samples into text exports: a per-frame `.chan` table, a USD ASCII camera
 * layer and sorted-key JSON. For `.chan`, each sample's rotation matrix is split into angles by
 * eulerZXY, converted to degrees and printed through fixed so that near-zero values print as zero.
 * For USD, each 4x4 matrix and a focal length derived from the horizontal field of view become
 * time samples keyed by frame. The methods keep no state, so calls can come in any order.
 */
package com.aldeto.screencheck.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.tan
import kotlin.ranges.until

/** Serializers for the keyframed camera exports. */
object CameraTrackExport {
    fun eulerZXY(r: Mat3): Vec3 {
        val sinX = -r[2, 1]
        val y: Double
        val z: Double
        // Clamping stops rounding error, such as 1.0000001, from making asin return NaN.
        val x = asin(SC.clamp(sinX, -1.0, 1.0))
        // When |sinX| reaches 0.999999, x lies within about 0.08° of ±90°, so z is fixed at 0 and
        // y comes from row 0.
        if (abs(sinX) < 0.999999) {
            y = atan2(r[2, 0], r[2, 2])
            z = atan2(r[0, 1], r[1, 1])
        } else {
            // Near gimbal lock: fold the remaining rotation into y.
            y = atan2(-r[0, 2], r[0, 0])
            z = 0.0
        }
        return Vec3(x, y, z)
    }

    fun rotationZXY(angles: Vec3): Mat3 {
        val sinX = sin(angles.x)
        val cosX = cos(angles.x)
        val sinY = sin(angles.y)
        val cosY = cos(angles.y)
        val sinZ = sin(angles.z)
        val cosZ = cos(angles.z)
        val rotationX = Mat3.fromRows(
            Vec3(1.0, 0.0, 0.0),
            Vec3(0.0, cosX, -sinX),
            Vec3(0.0, sinX, cosX),
        )
        val rotationY = Mat3.fromRows(
            Vec3(cosY, 0.0, sinY),
            Vec3(0.0, 1.0, 0.0),
            Vec3(-sinY, 0.0, cosY),
        )
        val rotationZ = Mat3.fromRows(
            Vec3(cosZ, -sinZ, 0.0),
            Vec3(sinZ, cosZ, 0.0),
            Vec3(0.0, 0.0, 1.0),
        )
        // Matrix products don't commute, so swapping these factors gives a different rotation.
        return rotationY * rotationX * rotationZ
    }

    /**
     * Magnitudes under 0.0000005, half of the sixth decimal, become exact zero, so -0.0000003 is
     * written as 0.0.
     */
    fun fixed(value: Double): String =
        SC.fmt(if (abs(value) < 0.0000005) 0.0 else value, 6)

    /** `.chan`: frame, tx, ty, tz, rx, ry, rz in degrees, vertical field of view. */
    fun chan(samples: List<CameraTrackSample>): String {
        val out = StringBuilder()
        for (sample in samples) {
            // Multiplying by 180/π turns radians into degrees, so 0.5 becomes about 28.648.
            val euler = eulerZXY(sample.matrix.rotation()) * (180.0 / PI)
            val translation = sample.matrix.translation
            val values = listOf(
                translation.x,
                translation.y,
                translation.z,
                euler.x,
                euler.y,
                euler.z,
                sample.verticalFieldOfView,
            )
            out.append(sample.frame).append(' ')
                .append(values.joinToString(" ") { fixed(it) })
                .append('\n')
        }
        // An empty sample list still yields a single newline instead of an empty string.
        if (samples.isEmpty()) out.append('\n')
        return out.toString()
    }

    /** USD ASCII. */
    fun usda(samples: List<CameraTrackSample>, metadata: CameraTrackMetadata): String {
        // The floors of 1 keep fps and both image sizes positive, which rules out division by zero
        // in the aspect ratio.
        val fps = max(1.0, metadata.framesPerSecond)
        val width = max(1, metadata.imageWidth).toDouble()
        val height = max(1, metadata.imageHeight).toDouble()
        val aspect = width / height
        val horizontalAperture = 36.0
        // For 1920x1080 the aspect is 1.7778 and the vertical aperture is 36 / 1.7778 = 20.25.
        val verticalAperture = horizontalAperture / aspect
        // The start and end are read from the first and last samples, so the list is expected in
        // frame order; an empty list gives 1 for both.
        val startFrame = samples.firstOrNull()?.frame ?: 1
        val endFrame = samples.lastOrNull()?.frame ?: 1
        val transforms = samples.joinToString("\n") {
            "            ${it.frame}: ${usdaMatrix(it.matrix)},"
        }
        val focalLengths = samples.joinToString("\n") { sample ->
            val radians = sample.horizontalFieldOfView * PI / 180.0
            // The focal length is aperture / (2·tan(fov/2)), so 90° gives 36 / 2 = 18. Angles at
            // or below 0.01 rad use 26 instead of a huge value.
            val focal = if (radians > 0.01) {
                horizontalAperture / (2.0 * tan(radians / 2.0))
            } else {
                26.0
            }
            "            ${sample.frame}: ${SC.fmt(focal, 4)},"
        }
        // Interpolation runs before trimMargin, so the later sample lines, which have no '|', keep
        // their own twelve-space indent.
        return """
            |#usda 1.0
            |(
            |    defaultPrim = "TakeCamera"
            |    doc = "Screen Check camera track · Scene ${metadata.scene} Take ${metadata.take}"
            |    metersPerUnit = 1
            |    upAxis = "Y"
            |    startTimeCode = $startFrame
            |    endTimeCode = $endFrame
            |    timeCodesPerSecond = ${SC.fmt(fps, 3)}
            |    framesPerSecond = ${SC.fmt(fps, 3)}
            |)
            |
            |def Camera "TakeCamera"
            |{
            |    float horizontalAperture = ${SC.fmt(horizontalAperture, 4)}
            |    float verticalAperture = ${SC.fmt(verticalAperture, 4)}
            |    float2 clippingRange = (0.01, 10000)
            |    float focalLength.timeSamples = {
            |$focalLengths
            |    }
            |    matrix4d xformOp:transform.timeSamples = {
            |$transforms
            |    }
            |    uniform token[] xformOpOrder = ["xformOp:transform"]
            |}
            |
        """.trimMargin()
    }

    private fun usdaNumber(value: Float): String = fixed(value.toDouble())

    /**
     * The matrix is written row by row as nested tuples, and each element goes through fixed.
     */
    private fun usdaMatrix(m: Mat4): String =
        (0 until 4).joinToString(", ", prefix = "( ", postfix = " )") { row ->
            "(" + (0 until 4).joinToString(", ") { col -> usdaNumber(m[row, col]) } + ")"
        }

    /** Encodes the document as JSON with sorted keys. */
    fun json(document: CameraTrackDocument): String =
        SCJsonSorted.encode(CameraTrackDocument.serializer(), document)
}
