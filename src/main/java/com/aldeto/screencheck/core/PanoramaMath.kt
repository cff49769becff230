/*
 * Derives camera rotations and background-plate motion from a reference pose and a camera pose.
 */
package com.aldeto.screencheck.core

import kotlin.math.asin
import kotlin.math.atan2

object PanoramaMath {
    fun rotation(reference: Mat4, camera: Mat4): Mat3 {
        val horizontal = Vec3(-reference.get(2, 0).toDouble(), 0.0, -reference.get(2, 2).toDouble())
        // Below a horizontal length of 1e-3 no yaw can be read, so the camera rotation is returned
        // without alignment.
        if (horizontal.length <= 1e-3) return camera.rotation()
        // Entries (2,0)=0 and (2,2)=1 give horizontal (0,0,-1) and atan2(0,1)=0, so no extra yaw
        // is applied.
        return Mat4.rotation(atan2(horizontal.x, -horizontal.z), Vec3(0.0, 1.0, 0.0))
            .rotation()
            .times(camera.rotation())
    }

    fun legacyMotion(
        reference: Mat4,
        camera: Mat4,
        width: Double,
        height: Double,
    ): BackgroundPlateMotion {
        // Transposing the reference rotation inverts it, which expresses the camera's rotation and
        // offset in the reference frame.
        val relativeRotation = reference.rotation().transpose().times(camera.rotation())
        val relativeTranslation = reference.rotation().transpose().times(camera.translation - reference.translation)
        // Yaw comes from entries (0,2) and (2,2) of the relative rotation, and pitch comes from
        // the negated entry (1,2).
        val yaw = atan2(relativeRotation.get(0, 2), relativeRotation.get(2, 2))
        val pitch = asin(SC.clamp(-relativeRotation.get(1, 2), -1.0, 1.0))
        return BackgroundPlateMath.motion(
            yaw,
            pitch,
            relativeTranslation.x,
            relativeTranslation.y,
            relativeTranslation.z,
            width,
            height,
        )
    }
}
