// Stand-in for ARCore (not served by any registry here): only the members this app calls.
package com.google.ar.core

import android.content.Context

/** Whether ARCore can run on this device. */
class ArCoreApk private constructor() {

    /** ARCore's state on a device. */
    enum class Availability { SUPPORTED_INSTALLED, UNSUPPORTED_DEVICE_NOT_CAPABLE }

    /** No AR device is rebuilt here, so no device is capable. */
    fun checkAvailability(context: Context): Availability = Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE

    companion object {
        private val instance = ArCoreApk()
        @JvmStatic fun getInstance(): ArCoreApk = instance
    }
}
