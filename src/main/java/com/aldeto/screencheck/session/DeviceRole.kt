/*
 * Defines exactly two device roles, CAMERA and MONITOR, with no extra data.
 */
package com.aldeto.screencheck.session

enum class DeviceRole { CAMERA, MONITOR }
