/*
 * Serializable record of a plate's path, name and panorama flag, which defaults to false.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.Serializable

@Serializable
data class ScenePlateFile(
    val path: String,
    val name: String,
    val isPanorama: Boolean = false
)
