/*
 * Tests the Exports helpers under Robolectric: zipping a take folder, writing the key package,
 * drawing the one-page take report, sharing through a chooser with a content URI, and saving a
 * JPEG to MediaStore. PdfDocument's native calls are replaced by ShadowPdfDocument. Its static
 * written list is how the report test reads back the page sizes.
 */
package com.aldeto.screencheck.export

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.aldeto.screencheck.core.HighQualityKeyManifest
import com.aldeto.screencheck.core.KeyCheckIssue
import com.aldeto.screencheck.core.KeyCheckIssueKind
import com.aldeto.screencheck.core.KeyCheckSeverity
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ExportsTest.ShadowPdfDocument::class])
class ExportsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** FileProvider caches its roots statically, and each test has its own data folder. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * Makes a 32×18 ARGB bitmap filled with one colour; it serves as every input image in these
     * tests.
     */
    private fun bitmap(color: Int) = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    @Test
    fun zipOfATakeFolderHoldsItsFiles() {
        val take = File(context.filesDir, "SC1_T01").apply { mkdirs() }
        File(take, "Take.json").writeText("{}")
        File(take, "Camera").mkdirs()
        File(take, "Camera/Camera.chan").writeBytes(byteArrayOf(1, 2, 3))

        val zip = ZipFile(Exports.zipFolder(context, take))

        // Entry names start with the take folder's own name and use '/' for the nested folder. The
        // set holds only the two files, so no entry stands for the Camera directory itself.
        assertEquals(setOf("SC1_T01/Take.json", "SC1_T01/Camera/Camera.chan"), zip.entries().toList().map { it.name }.toSet())
        assertArrayEquals(byteArrayOf(1, 2, 3), zip.getInputStream(zip.getEntry("SC1_T01/Camera/Camera.chan")).readBytes())
    }

    @Test
    fun keyPackageHoldsTheThreeImagesAndTheManifest() {
        val manifest = HighQualityKeyManifest(
            createdAt = Exports.isoNow(), width = 32, height = 18, matteMode = "greenScreen", keyColor = "green",
            keyStrength = 0.76, edgeSoftness = 0.12, despill = 0.82, processingMode = "Chroma only",
            personProtection = true, depthAssist = false, screenDistanceMeters = 4.0,
        )
        val file = Exports.writeKeyPackage(context, bitmap(-0xff0100), bitmap(-1), bitmap(-0x10000), manifest)

        assertTrue(file.name.endsWith(".screencheckkey"))
        val zip = ZipFile(file)
        // Each image the manifest names must be present in the archive and decode back at the
        // 32-pixel width it was given.
        for (image in listOf(manifest.inputFile, manifest.alphaHintFile, manifest.previewFile)) {
            val decoded = BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry(image)))
            assertEquals(image, 32, decoded.width)
        }
        // The stored manifest.json must match manifest.json() character for character.
        assertEquals(manifest.json(), zip.getInputStream(zip.getEntry("manifest.json")).reader().readText())
        // createdAt, taken from Exports.isoNow(), must be a UTC timestamp to the second with a
        // trailing Z.
        assertTrue(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\dZ""").matches(manifest.createdAt))
    }

    @Test
    fun takeReportIsAOnePagePdf() {
        val issue = KeyCheckIssue(KeyCheckIssueKind.SPILL_ON_TALENT, KeyCheckSeverity.WARNING, "Green spill", "20% cast.", "Move them.")
        val file = Exports.takeReport(
            context, bitmap(-0xff0100), bitmap(-1), "12A", 3, "Green screen", "Chroma only",
            listOf("Strength 0.76"), listOf(issue), listOf("Coverage 40%"), "Plan\nScreen 4 m",
        )

        assertTrue(file.exists() && file.name.endsWith(".pdf"))
        // written holds the width and height of every page in the last document written. A single
        // pair therefore means the report fit on exactly one page.
        assertEquals(listOf(595 to 842), ShadowPdfDocument.written)
    }

    @Test
    fun sharedFileGoesOutAsSendChooserWithAContentUriThatResolves() {
        val zip = Exports.zipFolder(context, File(context.filesDir, "T").apply { mkdirs(); File(this, "a.txt").writeText("take") })

        Exports.share(context, zip, "application/zip", "Share take")

        // The shadow context records started activities, so the share call is read back as the
        // chooser it launched.
        val chooser = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/zip", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // The content URI must resolve through the content resolver to exactly the bytes of the
        // zip file.
        assertArrayEquals(zip.readBytes(), context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun gallerySaveLandsInMediaStoreWithItsName() {
        Exports.saveToGallery(context, bitmap(-1), "ScreenCheck-SC1-42")

        val names = context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null,
        )!!.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        // The given name gains a .jpg extension, and it is the only image in the store.
        assertEquals(listOf("ScreenCheck-SC1-42.jpg"), names)
    }

    /**
     * PdfDocument's natives are absent under Robolectric; this stands in for them and records the
     * size of every page a written document holds.
     */
    @Implements(PdfDocument::class)
    class ShadowPdfDocument {
        /**
         * The real PdfDocument behind this shadow; nativeWriteTo reads its pages to record their
         * sizes.
         */
        @org.robolectric.annotation.RealObject lateinit var real: PdfDocument

        /**
         * Returns a fixed handle, which the other replaced natives accept and ignore.
         */
        @Implementation protected fun nativeCreateDocument(): Long = 1
        @Implementation protected fun nativeFinishPage(document: Long) = Unit
        @Implementation protected fun nativeClose(document: Long) = Unit
        /**
         * Nothing reaches out. Writing only records the page sizes, replacing any earlier record.
         */
        @Implementation protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
            written = real.pages.map { it.pageWidth to it.pageHeight }
        }

        companion object {
            /**
             * Kept static so the shadow and the tests read one shared record.
             */
            var written: List<Pair<Int, Int>> = emptyList()

            /**
             * The page draws on a native raster canvas that only the page's canvas owns and releases
             * on finish (one borrowed from a Canvas object would be freed a second time by its GC).
             */
            @JvmStatic @Implementation
            protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
                Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.javaPrimitiveType)
                    .apply { isAccessible = true }.invoke(null, 0L) as Long
        }
    }
}
