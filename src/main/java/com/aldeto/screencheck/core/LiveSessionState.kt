/*
 * Lists the phases a live camera session can be in, each with a fixed display title; only Failed
 * carries extra data, its error message, and every other state is a single object.
 */
package com.aldeto.screencheck.core

sealed class LiveSessionState(val title: String) {
    data object Idle : LiveSessionState("Ready")
    data object RequestingPermission : LiveSessionState("Camera Permission")
    data object Denied : LiveSessionState("Camera Access Off")
    data object Unavailable : LiveSessionState("Device Required")
    data object Starting : LiveSessionState("Starting Camera")
    data object Running : LiveSessionState("Live")
    data object Demo : LiveSessionState("Demo")
    data object Interrupted : LiveSessionState("Paused")
    data class Failed(val message: String) : LiveSessionState("Camera Error")
}
