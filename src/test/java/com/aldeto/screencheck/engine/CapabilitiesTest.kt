/*
 * Runs Capabilities against Robolectric's shadowed package and activity managers. The camera
 * feature flag decides between no processing and the neural matte, total memory sets the
 * performance tier, and rotatedCornerUv maps texture corners for each buffer rotation.
 */
package com.aldeto.screencheck.engine

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import com.aldeto.screencheck.core.DevicePerformanceTier
import com.aldeto.screencheck.core.LiveProcessingMode
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CapabilitiesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Only totalMem is set on the MemoryInfo the shadow reports; its other fields keep their
     * defaults.
     */
    private fun setTotalMemory(bytes: Long) {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = bytes })
    }

    @Test
    fun withoutCameraNothingCanBeProcessed() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        val caps = Capabilities.resolve(context, null)
        assertFalse(caps.hasCamera)
        assertEquals(LiveProcessingMode.UNAVAILABLE, caps.preferredMode)
    }

    @Test
    fun cameraWithoutArCoreGivesTheNeuralMatte() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val caps = Capabilities.resolve(context, null)
        // ML Kit segmentation does not hang on the device; world tracking and depth need ARCore.
        assertTrue(caps.hasCamera && caps.supportsPersonSegmentation)
        assertFalse(caps.supportsWorldTracking || caps.supportsDepth || caps.hasHardwareDepthSensor)
        assertEquals(LiveProcessingMode.NEURAL_MATTE, caps.preferredMode)
    }

    @Test
    fun performanceTierFollowsTotalMemoryInDecimalGigabytes() {
        // The HIGH boundary sits at 7.5 decimal gigabytes. 7_500_000_000 bytes is HIGH and one
        // byte less is STANDARD, so the boundary is counted in powers of ten, not 1024.
        setTotalMemory(7_500_000_000)
        assertEquals(DevicePerformanceTier.HIGH, Capabilities.resolve(context, null).performanceTier)
        setTotalMemory(7_499_999_999)
        assertEquals(DevicePerformanceTier.STANDARD, Capabilities.performanceTier(context))
        setTotalMemory(5_000_000_000)
        assertEquals(DevicePerformanceTier.STANDARD, Capabilities.performanceTier(context))
        // The tier drops to EFFICIENT somewhere between 4 and 5 decimal gigabytes of total memory.
        setTotalMemory(4_000_000_000)
        assertEquals(DevicePerformanceTier.EFFICIENT, Capabilities.performanceTier(context))
    }

    @Test
    fun cornerUvsFollowTheBufferRotation() {
        // Each array holds four corners as u,v pairs. At 0° they read (0,0), (1,0), (0,1), (1,1);
        // a 90° turn moves them to (1,0), (1,1), (0,0), (0,1). A delta of 0 demands exact values.
        assertArrayEquals(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f), rotatedCornerUv(0), 0f)
        assertArrayEquals(floatArrayOf(1f, 0f, 1f, 1f, 0f, 0f, 0f, 1f), rotatedCornerUv(90), 0f)
        // A negative rotation is the same turn as its positive remainder.
        assertArrayEquals(rotatedCornerUv(270), rotatedCornerUv(-90), 0f)
    }
}
