/*
 * Bundles every planner input as one immutable value with a default for each field, so a new state
 * is usable without setup and changes are made by copy with the altered fields. It also carries a
 * string key constant on the companion.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, properties that have defaults are optional when decoding, so input
 * missing some fields still decodes and those fields take the values shown here.
 */
@Serializable
data class ScreenCheckState(
    val lens: LensPreset = LensPreset.MAIN,
    val sensorFormat: SensorFormat = SensorFormat.SUPER_35,
    val focalLength: Double = 32.0,
    val customSensorWidth: Double = 28.25,
    val customSensorHeight: Double = 18.17,
    val measurementSystem: MeasurementSystem = MeasurementSystem.METRIC,
    val framing: Framing = Framing.FULL,
    val usesManualCameraDistance: Boolean = false,
    val cameraToSubjectDistance: Double = 3.0,
    val screenWidth: Double = 3.0,
    val screenHeight: Double = 2.4,
    val material: ScreenMaterial = ScreenMaterial.CLOTH,
    val performerHeight: Double = 1.75,
    val movementWidth: Double = 1.0,
    val separation: Double = 1.5,
    val lightCount: LightCount = LightCount.TWO,
    val lightDistance: Double = 3.0,
    val screenExposureStops: Double = -1.0,
) {
    companion object {
        const val STORAGE_KEY = "screen-check.planner.state.v1"
    }
}
