// Stand-in for CameraX (not served by any registry here): only the members this app calls.
package androidx.camera.core

/** A bound camera: its static facts and its controls. */
interface Camera {
    val cameraInfo: CameraInfo
    val cameraControl: CameraControl
}

/** Static facts of a bound camera (read through Camera2CameraInfo). */
interface CameraInfo

/** Controls of a bound camera (driven through Camera2CameraControl). */
interface CameraControl
