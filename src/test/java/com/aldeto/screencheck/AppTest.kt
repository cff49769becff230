package com.aldeto.screencheck

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * The app opened as a user opens it: MainActivity from the manifest, with the camera allowed (the host
 * has no camera, so the demo source runs). The host has no GPU thread either: [drawFrames] calls the
 * engine's renderer as the GL thread would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    init {
        shadowOf(ApplicationProvider.getApplicationContext<ScreenCheckApplication>())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // FileProvider caches its roots statically, and each test has its own data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    val graph: AppGraph get() = compose.activity.graph

    private var surface = false

    /** Draws [count] frames on the test thread, as the GL thread would, then lets the UI settle. */
    fun drawFrames(count: Int = 3) {
        val engine = graph.engine
        if (!surface) {
            engine.onSurfaceCreated(null, null)
            engine.onSurfaceChanged(null, 1080, 1920)
            surface = true
        }
        repeat(count) {
            engine.onDrawFrame(null)
            Thread.sleep(20)
        }
        compose.waitForIdle()
    }

    /** Draws frames for a little over the engine's one-second fps window, so it publishes its readings. */
    fun drawASecond() {
        drawFrames(2)
        Thread.sleep(1_000)
        drawFrames(2)
    }

    /** Runs the session's delayed saves (300 ms on the main looper). */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        compose.waitForIdle()
    }

    /** Opens [entry] from the top bar's menu (on Robolectric's default 320 dp screen its button has no room). */
    fun menu(entry: String) {
        compose.onNodeWithContentDescription("Camera and app info").performClick()
        compose.onNodeWithText(entry).performClick()
        compose.waitForIdle()
    }
}
