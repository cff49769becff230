/*
 * Identifies which sheet is open; NONE means none is shown.
 */
package com.aldeto.screencheck.ui

enum class PrevisSheet {
    NONE, INSPECTOR, READINESS, SETUP, SCENES, DEVICE, MONITOR, TAKE_SAVED, HQ_KEY
}
