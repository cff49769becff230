package com.aldeto.screencheck.engine

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.aldeto.screencheck.core.DevicePerformanceTier
import com.aldeto.screencheck.core.LiveDeviceCapabilities

/** Device-capability probes + tier resolution, including the ARCore session's live depth support. */
object Capabilities {

    /** Any camera present at all. */
    fun hasCamera(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    /** Whether any camera advertises the DEPTH_OUTPUT capability; false if the query fails. */
    fun hasHardwareDepth(context: Context): Boolean = runCatching {
        val mgr = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Any camera with depth output counts. A failure on any id makes the whole probe false.
        mgr.cameraIdList.any { id ->
            val c = mgr.getCameraCharacteristics(id)
            val caps = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
            // A camera that lists no capabilities is treated as having no depth.
            caps != null && caps.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT)
        }
    }.getOrDefault(false)

    /** Total RAM (decimal GB) → HIGH (≥7.5), STANDARD (≥5.0), else EFFICIENT. */
    fun performanceTier(context: Context): DevicePerformanceTier {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        // Decimal GB, so 6,000,000,000 bytes gives 6.0, which is STANDARD. 7,600,000,000 bytes
        // gives 7.6, which is HIGH.
        val totalGb = info.totalMem / 1_000_000_000.0
        return when {
            totalGb >= 7.5 -> DevicePerformanceTier.HIGH
            totalGb >= 5.0 -> DevicePerformanceTier.STANDARD
            else -> DevicePerformanceTier.EFFICIENT
        }
    }

    /** Resolve the live capability snapshot. [arcore] is the active source when it's AR: its `session`
     *  non-nullness means ARCore initialized, and `depthSupported` reports its depth support.
     *  With [arcore]==null both AR flags are false. */
    fun resolve(context: Context, arcore: ArCoreSource?): LiveDeviceCapabilities = LiveDeviceCapabilities(
        supportsWorldTracking = arcore?.session != null,
        supportsDepth = arcore?.depthSupported == true,
        hasHardwareDepthSensor = hasHardwareDepth(context),
        // ML Kit's segmenter ships inside the app and runs on any device.
        supportsPersonSegmentation = true,
        performanceTier = performanceTier(context),
        hasCamera = hasCamera(context),
    )
}
