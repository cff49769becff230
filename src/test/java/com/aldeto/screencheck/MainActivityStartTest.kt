package com.aldeto.screencheck

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app as a user opens it: MainActivity from the manifest, on PREVIS with the PREVIS | PLANNER bar.
 * It also saves a screenshot of what shows to the file named by the system property `screenshot`
 * (README: the start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityStartTest {
    init {
        // The user allows the camera; with no camera on the host the demo source runs.
        shadowOf(ApplicationProvider.getApplicationContext<ScreenCheckApplication>())
            .grantPermissions(Manifest.permission.CAMERA)
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnPrevisAndSavesAScreenshot() {
        compose.onNodeWithText("PREVIS").assertExists()
        compose.onNodeWithText("PLANNER").assertExists()
        compose.waitUntil(5_000) { compose.activity.graph.engine.state.value.sourceName.isNotEmpty() }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        val file = File(System.getProperty("screenshot") ?: "target/screenshot.png").absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(file.length() > 0)
        println("Screenshot: $file")
    }
}
