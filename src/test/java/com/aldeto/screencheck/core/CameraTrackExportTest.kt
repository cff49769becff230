package com.aldeto.screencheck.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI

class CameraTrackExportTest {
    @Test
    fun twoSamplesExportWithEachFieldOfViewInItsPlace() {
        val recorder = CameraTrackRecorder()
        val moved = Mat4.identity().also { it.m[12] = 1f; it.m[13] = 2f; it.m[14] = -3f }
        // Slot 0 is 90° wide and 60° tall; slot 1 is turned 90° about Y and is 60° wide, 40° tall.
        recorder.append(0, 0.0, moved, PI / 2, PI / 3, "tracking")
        recorder.append(1, 1 / 24.0, Mat4.rotation(PI / 2, Vec3(0.0, 1.0, 0.0)), PI / 3, 40 * PI / 180, "tracking")

        // .chan ends each line with the vertical field of view.
        assertEquals(
            "1 1.000000 2.000000 -3.000000 0.000000 0.000000 0.000000 60.000000\n" +
                "2 0.000000 0.000000 0.000000 0.000000 90.000000 0.000000 40.000000\n",
            CameraTrackExport.chan(recorder.samples),
        )
        // USD focal length comes from the horizontal field of view over a 36 mm aperture.
        val usda = CameraTrackExport.usda(
            recorder.samples,
            CameraTrackMetadata("4", 2, 24.0, 1920, 1080, "2026-01-01T00:00:00Z", "test"),
        )
        assertTrue(usda, "            1: 18.0000,\n            2: 31.1769," in usda)
        assertTrue(usda, "float verticalAperture = 20.2500" in usda && "endTimeCode = 2" in usda)
    }
}
