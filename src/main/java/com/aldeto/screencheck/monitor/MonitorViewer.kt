package com.aldeto.screencheck.monitor

/** A connected viewer with its sent and dropped frame counts. */
data class MonitorViewer(
    val id: Int,
    val name: String,
    val sent: Int,
    val dropped: Int,
)
