/*
 * Clears the activity's hardware-capture callback when the Compose effect that returned this
 * result is disposed.
 */
package com.aldeto.screencheck.ui

import androidx.compose.runtime.DisposableEffectResult
import com.aldeto.screencheck.MainActivity

class HardwareCaptureDisposable(
    private val activity: MainActivity,
) : DisposableEffectResult {
    override fun dispose() {
        activity.onHardwareCapture = null
    }
}
