// Stand-in for ARCore (not served by any registry here): only the members this app calls.
package com.google.ar.core

import android.util.Size

/** One camera configuration a [Session] can run: which camera, and its GPU texture size. */
class CameraConfig(val cameraId: String, val textureSize: Size) {
    /** Which way the camera faces. */
    enum class FacingDirection { BACK }
}

/** Narrows the camera configurations a [Session] offers. */
class CameraConfigFilter(session: Session) {
    var facingDirection: CameraConfig.FacingDirection? = null
        private set

    fun setFacingDirection(direction: CameraConfig.FacingDirection): CameraConfigFilter = apply { facingDirection = direction }
}
