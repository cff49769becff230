package com.aldeto.screencheck.monitor

/** A camera the receiver found on the network, known by the name it advertises. */
data class FoundCamera(val name: String)
