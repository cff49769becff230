package com.aldeto.screencheck.core

/** A single read: its severity tone and text. */
data class Verdict(val tone: SpillSeverity, val text: String)
