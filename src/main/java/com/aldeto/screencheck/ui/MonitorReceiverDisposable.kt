/*
 * A Compose effect cleanup that stops the receiver, then detaches its output surface.
 */
package com.aldeto.screencheck.ui

import androidx.compose.runtime.DisposableEffectResult
import com.aldeto.screencheck.monitor.MonitorReceiver

class MonitorReceiverDisposable(
    private val receiver: MonitorReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        receiver.stop()
        receiver.outputSurface = null
    }
}
