package com.aldeto.screencheck

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/**
 * The start: the app opens on PREVIS with the PREVIS | PLANNER bar, and a screenshot of what shows is
 * saved to the file named by the system property `screenshot` (README: the start command).
 */
class MainActivityStartTest : AppTest() {
    @Test fun startsOnPrevisAndSavesAScreenshot() {
        compose.onNodeWithText("PREVIS").assertExists()
        compose.onNodeWithText("PLANNER").assertExists()
        compose.waitUntil(5_000) { graph.engine.state.value.sourceName.isNotEmpty() }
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
