// Stand-in for ARCore (not served by any registry here): only the members this app calls.
package com.google.ar.core

/** What a [Session] is asked to do. */
class Config(session: Session) {
    var updateMode = UpdateMode.LATEST_CAMERA_IMAGE
    var focusMode = FocusMode.AUTO
    var lightEstimationMode = LightEstimationMode.AMBIENT_INTENSITY
    var depthMode = DepthMode.DISABLED
    var planeFindingMode = PlaneFindingMode.DISABLED

    enum class UpdateMode { LATEST_CAMERA_IMAGE }
    enum class FocusMode { AUTO }
    enum class LightEstimationMode { AMBIENT_INTENSITY }
    enum class DepthMode { DISABLED, RAW_DEPTH_ONLY }
    enum class PlaneFindingMode { DISABLED }
}
