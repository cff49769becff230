/*
 * Turns one RGB input and the live previs settings into a keyed, despilled, premultiplied pixel in
 * a single stateless call.
 */
package com.aldeto.screencheck.core

import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

internal object ChromaKeyMath {
    fun output(
        red: Double,
        green: Double,
        blue: Double,
        settings: LivePrevisSettings,
    ): ChromaKeyPixel {
        // The 0.025 floor keeps the two smoothstep edges apart, so the matte never becomes a hard
        // step.
        val softness = max(0.025, settings.edgeSoftness)
        val selectedIsBlue = settings.keyColor == LiveKeyColor.BLUE
        val key = if (selectedIsBlue) blue else green
        val otherMax = if (selectedIsBlue) {
            max(red, green)
        } else {
            max(red, blue)
        }
        // With a sampled key color, the matte is based on the distance between
        // brightness-normalized pixel and sample colors; otherwise on channel dominance.
        val matte = settings.sampledKeyColor?.let { sample ->
            val pixelBrightness = max(0.001, max(red, max(green, blue)))
            val sampleBrightness = max(0.001, max(sample.red, max(sample.green, sample.blue)))
            // Dividing by each color's largest channel compares chromaticity rather than
            // brightness, so a shadowed screen can still match the sample.
            val distance = sqrt(
                (red / pixelBrightness - sample.red / sampleBrightness).pow(2) +
                    (green / pixelBrightness - sample.green / sampleBrightness).pow(2) +
                    (blue / pixelBrightness - sample.blue / sampleBrightness).pow(2),
            )
            // Tolerance runs from 0.055 at strength 0 to 0.335 at strength 1.
            val tolerance = 0.055 + settings.keyStrength * 0.28
            1 - SC.smoothstep(tolerance, tolerance + softness, distance)
        } ?: run {
            // Example: pure green (0,1,0) gives dominance 1, while grey gives 0, below the 0.24
            // lower edge at strength 0, so grey stays opaque.
            val dominance = (key - otherMax) /
                max(0.001, max(red, max(green, blue)))
            SC.smoothstep(
                0.24 - settings.keyStrength * 0.20,
                0.24 - settings.keyStrength * 0.20 + softness,
                dominance,
            )
        }
        val alpha = 1 - matte
        // Example: key 0.8, other max 0.5 and despill 1 give spill 0.28.
        val spill = max(0.0, key - (otherMax + 0.02)) * settings.despill
        // Every channel gains a quarter of the spill before the key channel loses all of it, so
        // the key channel nets minus three quarters.
        var outputRed = red + spill * 0.25
        var outputGreen = green + spill * 0.25
        var outputBlue = blue + spill * 0.25
        if (selectedIsBlue) {
            outputBlue -= spill
        } else {
            outputGreen -= spill
        }
        // These adjustments can push channels outside 0..1.
        outputRed = SC.clamp01(outputRed)
        outputGreen = SC.clamp01(outputGreen)
        outputBlue = SC.clamp01(outputBlue)
        // Multiplying by alpha gives premultiplied color.
        return ChromaKeyPixel(
            red = outputRed * alpha,
            green = outputGreen * alpha,
            blue = outputBlue * alpha,
            alpha = alpha,
        )
    }
}
