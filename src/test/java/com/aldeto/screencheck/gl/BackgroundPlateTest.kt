/*
 * Checks what BackgroundPlate works out on the CPU, under Robolectric with native graphics: the
 * upright size and panorama flag of a video, the average colour and light sample of a photo, and
 * the fallback when a photo cannot be read. One ShaderLibrary over the app's assets feeds both the
 * RenderPipeline and the plate. Each test loads its sources into the same plate instance, so a
 * later load replaces what an earlier load measured. Video metadata comes from
 * ShadowMediaMetadataRetriever entries keyed by the temporary file's absolute path.
 */
package com.aldeto.screencheck.gl

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import androidx.test.core.app.ApplicationProvider
import com.aldeto.screencheck.core.LightSampleMath
import com.aldeto.screencheck.core.PrevisBackgroundPreset
import com.aldeto.screencheck.core.Vec3
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever

// GL calls do nothing here, so these cover what the plate works out on the CPU.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class)
class BackgroundPlateTest {
    /**
     * Each test gets a fresh temporary directory for its video and photo files.
     */
    @get:Rule val folder = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val shaders = ShaderLibrary(context.assets)
    private val plate = BackgroundPlate(RenderPipeline(shaders), shaders)

    @Test
    fun everyPipelineShaderIsShipped() {
        // Opening quad.vert, common.glsl or a pass's .frag throws when the asset is missing.
        RenderPipeline(shaders).prepareAll()
    }

    @Test
    fun videoSizeIsUprightAndTellsPanoramas() {
        // Creates an empty file and registers its width, height and rotation under its path, so
        // the retriever reports them with no real video content.
        fun video(name: String, width: Int, height: Int, rotation: Int) = folder.newFile(name).also {
            ShadowMediaMetadataRetriever.addMetadata(it.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$width")
            ShadowMediaMetadataRetriever.addMetadata(it.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$height")
            ShadowMediaMetadataRetriever.addMetadata(it.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "$rotation")
        }
        // A 4096×2048 frame with no rotation keeps its size, and the test expects this 2:1 frame
        // to count as a panorama.
        assertEquals(Triple(4096, 2048, true), BackgroundPlate.videoSize(video("pano.mp4", 4096, 2048, 0)))
        // Rotation 90 swaps the sides, so the 1920×1080 stream is reported as 1080×1920 and is not
        // a panorama.
        assertEquals(Triple(1080, 1920, false), BackgroundPlate.videoSize(video("phone.mp4", 1920, 1080, 90)))
    }

    @Test
    fun photoPlateMeasuresItsPixels() {
        // Left half neutral grey, right half warm orange: 32×16, small enough that every pixel is read.
        val image = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888)
        // Grey 153 is 0.6 in each channel, and the orange is 230, 128 and 51, so each half holds
        // 256 pixels of one colour.
        for (y in 0 until 16) for (x in 0 until 32) image.setPixel(x, y, if (x < 16) Color.rgb(153, 153, 153) else Color.rgb(230, 128, 51))
        val file = folder.newFile("photo.png").also { f -> f.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) } }

        plate.load(BackgroundPlate.Source.Photo(file, false))

        assertEquals(32.0, plate.width, 0.0)
        assertEquals(16.0, plate.height, 0.0)
        // With equal halves the average is the midpoint of the two colours: (153+230)/2 = 191.5,
        // (153+128)/2 = 140.5 and (153+51)/2 = 102, each divided by 255.
        assertArrayEquals(floatArrayOf(191.5f / 255, 140.5f / 255, 102f / 255), plate.average, 1e-4f)
        // The 512 pixels are in row-major order, so i % 32 is x; 153/255 = 0.6 and 51/255 = 0.2
        // give the same colours as in the bitmap, on a 0–1 scale.
        val pixels = List(512) { i -> if (i % 32 < 16) Vec3(0.6, 0.6, 0.6) else Vec3(230 / 255.0, 128 / 255.0, 0.2) }
        assertEquals(LightSampleMath.sample(pixels), plate.lightSample)
    }

    @Test
    fun unreadablePhotoFallsBackToSoundstage() {
        // The night preset is loaded between the two loads, so the fallback can be told apart from
        // keeping the previous plate.
        plate.load(BackgroundPlate.Source.Preset(PrevisBackgroundPreset.SOUNDSTAGE))
        val soundstage = plate.average
        plate.load(BackgroundPlate.Source.Preset(PrevisBackgroundPreset.NIGHT))
        assertNotEquals(soundstage.toList(), plate.average.toList())

        // The second argument is true, but the assertions below expect the failed load to leave no
        // panorama.
        plate.load(BackgroundPlate.Source.Photo(File(folder.root, "missing.jpg"), true))

        assertArrayEquals(soundstage, plate.average, 0f)
        assertEquals(false, plate.isPanorama)
    }
}
