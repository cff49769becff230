package com.aldeto.screencheck.core

/** One frame's worth of lighting readout, extracted upstream. */
data class LightSample(
    val medianLuminance: Double,     // median luma across the sampled pixels
    val blackLevel: Double,          // how deep the shadows sit
    val kelvin: Double,
    val fromNeutrals: Boolean,       // whether Kelvin was estimated from neutral pixels
    val pixelCount: Int,
)
