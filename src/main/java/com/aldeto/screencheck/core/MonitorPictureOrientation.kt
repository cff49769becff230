/*
 * User choices for keeping the monitor picture in the camera's orientation or holding it portrait
 * or landscape.
 */
package com.aldeto.screencheck.core

enum class MonitorPictureOrientation(val title: String) {
    FOLLOW_CAMERA("Follow Camera"),
    HOLD_PORTRAIT("Hold Portrait"),
    HOLD_LANDSCAPE("Hold Landscape"),
}
