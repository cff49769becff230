/*
 * Fixed set of subject-isolation modes, each carrying a display title and a one-line detail
 * explaining how the performer and props are separated.
 */
package com.aldeto.screencheck.core

enum class SmartBackgroundSource(val title: String, val detail: String) {
    DEPTH_AND_PERSON("Depth + Person", "Tracks the performer and nearby props using depth."),
    SEGMENTED_PERSON("Person + AI Objects", "Isolates people every frame; the on-device subject model adds props a few times a second. Use green or blue for fast-moving props."),
    UNAVAILABLE("Demo Subject", "Uses the built-in subject mask until a segmentation model is available."),
}
