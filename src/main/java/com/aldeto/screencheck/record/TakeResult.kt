package com.aldeto.screencheck.record

import com.aldeto.screencheck.core.TakeSummary

import java.io.File

/** Everything a finished take left on disk. */
data class TakeResult(
    val folder: File,
    val files: List<String>,
    val summary: TakeSummary,
)
