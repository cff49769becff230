package com.aldeto.screencheck

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.widget.Toast
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import com.aldeto.screencheck.core.TakeFolderNaming
import com.aldeto.screencheck.export.Exports
import com.aldeto.screencheck.export.ExportsTest
import java.io.File
import java.util.Date
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Jobs 7 and 8 from PREVIS: a take recorded by the record button or the volume key lands in its
 * folder and the Take Saved sheet; the still, the take report and the key package reach the gallery
 * and the share sheet. Frames reach the recorder and the capture requests only through the
 * engine's renderer, driven here by [drawFrames].
 */
@Config(qualifiers = "w411dp-h891dp", shadows = [ExportsTest.ShadowPdfDocument::class, TakeJobsTest.AnyThreadToast::class])
class TakeJobsTest : AppTest() {
    /** The record button: the bar's one clickable without a label, beside Still. */
    private fun recordButton(): SemanticsNodeInteraction = compose.onNodeWithText("Still").onSiblings().filterToOne(
        hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription),
    )

    /**
     * Waits for the demo source and draws a little over the engine's one-second fps window, after
     * which it publishes its working size: until then there is nothing to record.
     */
    private fun live() {
        compose.waitUntil(5_000) { graph.engine.state.value.sourceName.isNotEmpty() }
        drawASecond()
        assertTrue(graph.engine.state.value.workingWidth > 0)
    }

    /** Starts a take with [trigger], records a few frames, stops it with [trigger]; returns its folder. */
    private fun recordTake(trigger: () -> Unit): File {
        val slate = graph.session.slate.value
        trigger()
        assertTrue(graph.recorder.isRecording)
        drawFrames(5)
        trigger()
        compose.waitUntil(10_000) { !graph.recorder.isRecording && graph.session.slate.value.take == slate.take + 1 }
        val folder = Exports.takesDirectory(compose.activity).listFiles()!!.single()
        assertTrue(folder.name.startsWith(TakeFolderNaming.folderName(slate.scene, slate.take, Date()).substringBeforeLast('_')))
        assertTrue(File(folder, "Composite.mp4").exists())
        assertTrue(Regex("\"take\"\\s*:\\s*${slate.take}\\b").containsMatchIn(File(folder, "Take.json").readText()))
        compose.onNodeWithText("Take saved").assertExists()
        compose.onNodeWithText("SC ${slate.scene} · TK ${slate.take + 1}").assertExists()
        compose.onNodeWithText(folder.absolutePath).assertExists()
        return folder
    }

    /** The ACTION_SEND that the chooser started from the app offers. */
    private fun sent(): Intent {
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.also { assertEquals(Intent.ACTION_SEND, it.action) }
    }

    @Suppress("DEPRECATION")
    private fun Intent.stream(): Uri = getParcelableExtra(Intent.EXTRA_STREAM)!!

    @Test fun recordButtonRecordsATakeAndItsZipIsShared() {
        live()
        val folder = recordTake { recordButton().performClick(); compose.waitForIdle() }

        compose.onNodeWithText("Share .zip").performClick()
        val send = sent()
        assertEquals("application/zip", send.type)
        val entries = ZipInputStream(compose.activity.contentResolver.openInputStream(send.stream())!!).use { zip ->
            generateSequence { zip.nextEntry?.name }.toList()
        }
        assertTrue(entries.contains("${folder.name}/Take.json"))
    }

    @Test fun volumeKeyRecordsATake() {
        live()
        val press = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        recordTake { compose.runOnUiThread { compose.activity.dispatchKeyEvent(press) }; compose.waitForIdle() }
    }

    @Test fun aTakeInProgressShowsItsOwnTimeWhenTheActivityIsRecreated() {
        live()
        recordButton().performClick()
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        assertTrue(graph.recorder.isRecording)
        compose.onNodeWithText("● REC 0:0", substring = true).assertExists()
    }

    @Test fun stillReachesTheGalleryAndTheTakeReportIsShared() {
        live()
        compose.onNodeWithText("Still").performClick()
        drawFrames()
        val name = "ScreenCheck-SC${graph.session.slate.value.scene}-"
        compose.waitUntil(10_000) {
            compose.activity.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null,
            )!!.use { c -> c.moveToNext() && c.getString(0).startsWith(name) && c.getString(0).endsWith(".jpg") }
        }

        ExportsTest.ShadowPdfDocument.written = emptyList()
        menu("Take Report (PDF)")
        drawFrames()
        val send = sent()
        assertEquals("application/pdf", send.type)
        assertEquals("content", send.stream().scheme)
        assertTrue(send.stream().lastPathSegment!!.endsWith("-T${graph.session.slate.value.take}.pdf"))
        assertEquals(listOf(595 to 842), ExportsTest.ShadowPdfDocument.written)
    }

    @Test fun keyPackageIsExportedWithItsManifest() {
        live()
        menu("High Quality Key")
        compose.onNodeWithText(" Capture").performClick()
        drawFrames()
        compose.onNodeWithText(" Export").performClick()
        val send = sent()
        val entries = ZipInputStream(compose.activity.contentResolver.openInputStream(send.stream())!!).use { zip ->
            generateSequence { zip.nextEntry?.name }.toList()
        }
        assertTrue(entries.contains("manifest.json"))
        assertEquals(5, entries.size)

        // The finished key comes back through the picker and shows for review.
        val png = File(compose.activity.cacheDir, "Exports/Keyed.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithText(" Import Result").performClick()
        compose.waitForIdle()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(compose.activity, "com.aldeto.screencheck.files", png)))
        compose.onNodeWithContentDescription("Imported key").assertExists()
    }

    /**
     * The test's effect dispatcher resumes a coroutine on the thread that finished its IO (on a
     * device, the main thread), so the still's toast is made there: it takes the main looper.
     */
    @Implements(Toast::class)
    class AnyThreadToast : ShadowToast() {
        @RealObject private lateinit var real: Toast

        @Implementation protected fun __constructor__(context: Context, looper: Looper?) {
            Shadow.invokeConstructor(
                Toast::class.java, real, ClassParameter.from(Context::class.java, context),
                ClassParameter.from(Looper::class.java, looper ?: Looper.myLooper() ?: Looper.getMainLooper()),
            )
        }
    }
}
