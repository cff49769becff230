/*
 * Immutable broadcast snapshot; the defaults mean not sharing, no viewers, no issue and the HEVC
 * codec.
 */
package com.aldeto.screencheck.monitor

import com.aldeto.screencheck.core.MonitorCodec

data class BroadcastState(
    val sharing: Boolean = false,
    val viewers: List<MonitorViewer> = emptyList(),
    val issue: String? = null,
    val codec: MonitorCodec = MonitorCodec.HEVC,
)
