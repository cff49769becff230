/*
 * Serializable pairing of track metadata with its list of samples.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.Serializable

@Serializable
data class CameraTrackDocument(
    val metadata: CameraTrackMetadata,
    val samples: List<CameraTrackSample>,
)
