package com.aldeto.screencheck.engine

import com.aldeto.screencheck.core.CleanPlateStatus
import com.aldeto.screencheck.core.DeviceFieldOfView
import com.aldeto.screencheck.core.KeyCheckIssue
import com.aldeto.screencheck.core.LightMatchReading
import com.aldeto.screencheck.core.LiveSessionState
import com.aldeto.screencheck.core.WaveformData

/**
 * Immutable snapshot of the engine state. The optional metrics (light, waveform, key issues)
 * default to their zero values.
 *
 * The camera's [setKelvin], the measured [screenPlaneTilt] and [screenPlaneLocked], whether
 * [exposureLocked], the [thermalReduced] flag, the [keptObjectActive] flag and the live
 * [resolutionScale] are exposed here too; they default to inert values.
 */
data class EngineState(
    val session: LiveSessionState = LiveSessionState.Idle,
    val sourceName: String = "",
    val framesPerSecond: Double = 0.0,
    val coverage: Double = 0.0,
    val matteReady: Boolean = false,
    val issues: List<KeyCheckIssue> = emptyList(),
    val readiness: Int? = null,
    val lightMatch: LightMatchReading? = null,
    val waveform: WaveformData = WaveformData.EMPTY,
    val fieldOfView: DeviceFieldOfView? = null,
    val workingWidth: Int = 0,
    val workingHeight: Int = 0,
    val cleanPlate: CleanPlateStatus = CleanPlateStatus(),
    val measuredScreenDistance: Double? = null,
    val screenPlaneTilt: Double? = null,
    val screenPlaneLocked: Boolean = false,
    val thermalReduced: Boolean = false,
    val exposureLocked: Boolean = false,
    val keptObjectActive: Boolean = false,
    val resolutionScale: Double = 1.0,
    /** Human-readable plate description, or null when there is none. */
    val plateDescription: String? = null,
    /** True while the plate is a panorama. */
    val plateIsPanorama: Boolean = false,
    /** True while depth data is in use. */
    val depthActive: Boolean = false,
    /** Name of the current tracking state; "notAvailable" by default. */
    val trackingState: String = "notAvailable",
    /** The camera's last set colour temperature (Kelvin), or null before it is set. */
    val setKelvin: Double? = null,
)
