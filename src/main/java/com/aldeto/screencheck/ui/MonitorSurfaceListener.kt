/*
 * Links a TextureView's surface lifecycle to a MonitorReceiver. When the surface becomes
 * available, it sets the view size in Compose state and gives the receiver a Surface for
 * rendering. Resizes only update the size, and destruction detaches the surface.
 */
package com.aldeto.screencheck.ui

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.MutableState
import com.aldeto.screencheck.core.SizeD
import com.aldeto.screencheck.monitor.MonitorReceiver

class MonitorSurfaceListener(
    private val receiver: MonitorReceiver,
    private val viewSizeState: MutableState<SizeD>,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        viewSizeState.value = SizeD(width.toDouble(), height.toDouble())
        receiver.outputSurface = Surface(st)
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {
        viewSizeState.value = SizeD(width.toDouble(), height.toDouble())
    }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        receiver.outputSurface = null
        // Returning true tells TextureView to release the SurfaceTexture itself, so the texture
        // must not be used after this call.
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
