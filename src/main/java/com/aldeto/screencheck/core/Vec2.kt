package com.aldeto.screencheck.core

/** A point or direction in two dimensions: pixels, normalised image positions or chromaticity. */
data class Vec2(val x: Double, val y: Double)
