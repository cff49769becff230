/*
 * The activity connects Android lifecycle and key events to the shared graph. It chooses the
 * engine's frame source (ARCore, CameraX or demo) once the camera permission is settled. It keeps
 * the engine's displayRotation current in degrees and routes engine output to the first
 * non-default presentation display. The camera is started and resumed only while the session role
 * is CAMERA, but onPause always pauses the engine and saves the shot list before calling super.
 */
package com.aldeto.screencheck

import android.Manifest
import android.app.Presentation
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.view.Display
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import com.aldeto.screencheck.engine.ArCoreSource
import com.aldeto.screencheck.engine.CameraXSource
import com.aldeto.screencheck.engine.Capabilities
import com.aldeto.screencheck.engine.DemoSource
import com.aldeto.screencheck.session.DeviceRole
import com.aldeto.screencheck.ui.RootScreen

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Single Activity hosting the whole Compose UI. Camera permission is requested
 * when the Camera role relies on the phone camera. The Activity itself also
 * hosts an optional external presentation and feeds the live preview the
 * screen rotation.
 */
class MainActivity : ComponentActivity() {

    /**
     * Lazy, so the application's graph is read on first use, after ScreenCheckApplication.onCreate
     * has built it.
     */
    val graph: AppGraph by lazy { (application as ScreenCheckApplication).graph }

    /** Camera permission result; null until it is known. */
    val cameraPermission = MutableStateFlow<Boolean?>(null)

    /**
     * Registered in a property initializer because the Activity Result API requires registration
     * before the activity is started. On denial the engine runs a DemoSource, with capabilities
     * resolved without ARCore.
     */
    private val requestCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraPermission.value = granted
        if (granted) startCamera() else graph.engine.useSource(DemoSource(), Capabilities.resolve(this, null))
    }

    /** Microphone permission launcher; a denial switches audio recording off. */
    val requestMicrophone: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) graph.session.updateSettings { it.copy(recordScratchAudio = false) }
        }

    /**
     * Set by the first startCamera call and never reset here, so later calls to ensureCamera or
     * startCamera return early.
     */
    private var cameraStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Keep the screen on while the activity is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent { RootScreen(this, graph) }

        // Sets the initial rotation before the first resume. The display listener registered next
        // is removed again in onDestroy.
        updateRotation()
        (getSystemService(DISPLAY_SERVICE) as DisplayManager).registerDisplayListener(displayListener, null)
    }

    override fun onStart() {
        super.onStart()
        // Camera role needs the camera; start (and prompt) when visible.
        if (graph.session.role.value == DeviceRole.CAMERA) ensureCamera()
    }

    /** Invoked when a hardware capture key is pressed. */
    var onHardwareCapture: (() -> Unit)? = null

    /**
     * Returning true consumes the key, so a volume key does not change the volume while a capture
     * handler is set.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Capture on the camera key or a volume key while a capture handler is set.
        val capture = onHardwareCapture
        if (capture != null && (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        ) {
            // Holding a key produces repeats with repeatCount above 0, so a held key triggers only
            // one capture. The repeats are still consumed.
            if (event.repeatCount == 0) capture()
            return true
        }
        // With no handler set, the camera and volume keys keep their normal behaviour.
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        updateRotation()
        // Resume is tied to the CAMERA role, while the pause in onPause is unconditional.
        if (graph.session.role.value == DeviceRole.CAMERA) graph.engine.onResume()
        attachExternalDisplay()
    }

    override fun onPause() {
        // The engine is paused and the shot list saved before super.onPause, while the activity is
        // still in a valid state.
        graph.engine.onPause()
        // Persist the shot list.
        graph.session.saveShotListNow()
        super.onPause()
    }

    override fun onDestroy() {
        (getSystemService(DISPLAY_SERVICE) as DisplayManager).unregisterDisplayListener(displayListener)
        presentation?.dismiss()
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateRotation()
    }

    /** Starts the camera, requesting the permission first if needed. */
    fun ensureCamera() {
        if (cameraStarted) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraPermission.value = true
            startCamera()
        } else {
            requestCamera.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Sources are tried in order: no camera gives the demo source; a supported ARCore whose
     * create() succeeds gives ARCore; otherwise CameraX is used. Capabilities are resolved with
     * the ARCore instance, or with null.
     */
    private fun startCamera() {
        if (cameraStarted) return
        cameraStarted = true
        val hasCamera = Capabilities.hasCamera(this)
        if (!hasCamera) {
            graph.engine.useSource(DemoSource(), Capabilities.resolve(this, null))
            return
        }
        val arCore = if (ArCoreSource.isSupported(this)) {
            // If create() throws, arCore becomes null and the code falls through to CameraX.
            runCatching { ArCoreSource(this).also { it.create() } }.getOrNull()
        } else null
        val caps = Capabilities.resolve(this, arCore)
        graph.engine.useSource(arCore ?: CameraXSource(this, this), caps)
    }

    private fun updateRotation() {
        // On API 30 and later, the activity's display can be null, which maps to 0. Older versions
        // use the deprecated defaultDisplay.
        val rot = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display?.rotation
            ?: 0 else @Suppress("DEPRECATION") windowManager.defaultDisplay.rotation
        // Maps Surface constants to degrees. For example, ROTATION_270 gives 270, and ROTATION_0
        // or any unknown value gives 0.
        val degrees = when (rot) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        graph.engine.displayRotation = degrees
    }

    // ---- External display ----------------------------------------------------

    private var presentation: Presentation? = null
    val externalDisplayConnected = MutableStateFlow(false)

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = attachExternalDisplay()
        override fun onDisplayRemoved(displayId: Int) = attachExternalDisplay()
        override fun onDisplayChanged(displayId: Int) = Unit
    }

    private fun attachExternalDisplay() {
        val dm = getSystemService(DISPLAY_SERVICE) as DisplayManager
        // Only presentation-category displays other than the built-in one are considered, and the
        // first match wins.
        val external = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }

        // With no external display, the presentation is dismissed and the engine's external
        // surface is cleared.
        if (external == null) {
            presentation?.dismiss()
            presentation = null
            graph.engine.setExternalSurface(null)
            externalDisplayConnected.value = false
            return
        }
        // If the same display is already shown, nothing happens, so repeated listener callbacks do
        // not recreate the presentation.
        if (presentation?.display?.displayId == external.displayId) return

        // Any presentation on a different display is closed before the new one is built.
        presentation?.dismiss()
        // Shows the engine output on the external display's surface.
        val p = object : Presentation(this, external) {
            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                val surfaceView = SurfaceView(context)
                surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        // The engine receives the surface only once it exists, and
                        // surfaceDestroyed clears it again.
                        graph.engine.setExternalSurface(holder.surface)
                    }
                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                        graph.engine.setExternalSurface(null)
                    }
                })
                setContentView(surfaceView)
            }
        }
        // presentation and externalDisplayConnected are updated only if show() succeeds.
        try {
            p.show()
            presentation = p
            externalDisplayConnected.value = true
        } catch (_: Throwable) {
            // Display may have been lost between query and show.
        }
    }
}
