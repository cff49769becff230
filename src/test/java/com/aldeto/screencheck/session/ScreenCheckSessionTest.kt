/*
 * Tests how ScreenCheckSession persists its data and hands it to the engine. It covers settings
 * saved after a quiet interval, the shot list with per-scene settings and plate, adopting a picked
 * photo as a plate, named setups with the device role, and recovery from an unreadable shot list.
 * Each test builds sessions as AppGraph does and checks what a fresh session reads back from the
 * same files directory. Saving is driven from the main looper: quietInterval advances
 * Robolectric's clock 300 ms, and until keeps idling it while I/O work finishes.
 */
package com.aldeto.screencheck.session

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.aldeto.screencheck.core.BackgroundTrackingMode
import com.aldeto.screencheck.core.LivePrevisPreferences
import com.aldeto.screencheck.core.PrevisBackgroundPreset
import com.aldeto.screencheck.core.ScenePlate
import com.aldeto.screencheck.core.ShotListStore
import com.aldeto.screencheck.engine.Capabilities
import com.aldeto.screencheck.engine.DemoSource
import com.aldeto.screencheck.engine.LivePrevisEngine
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScreenCheckSessionTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** FileProvider caches its roots statically, and each test has its own data folder. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Built as AppGraph builds it: the context and a new engine. */
    private fun session() = ScreenCheckSession(context, LivePrevisEngine(context))

    private fun quietInterval() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /** Runs the main looper until [done], while work on the I/O dispatcher finishes. */
    private fun until(done: () -> Boolean) {
        // Gives up after 500 tries of about 10 ms each, roughly 5 s, without failing. The caller's
        // assertions catch a wait that never finished.
        for (attempt in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun settingsChangeIsSavedAfterTheQuietIntervalAndRestoredByANewSession() {
        val session = session()
        session.updateSettings { it.copy(keyStrength = 0.5) }
        assertEquals(0.5, session.engine.settings.keyStrength, 0.0)

        // A session built before the quiet interval still reads the default 0.76, so the change
        // has not been saved yet.
        assertEquals(0.76, session().settings.keyStrength, 0.0)
        quietInterval()
        val restored = session()
        assertEquals(0.5, restored.settings.keyStrength, 0.0)
        assertEquals(0.5, restored.engine.settings.keyStrength, 0.0)
    }

    @Test
    fun scenesPersistAndHandTheCurrentScenesSettingsAndPlateToTheEngine() {
        val session = session()
        val first = session.currentScene
        session.updateSettings { it.copy(plateDistance = 30.0) }
        session.addScene()
        val second = session.shotList.value.scenes.last()
        session.selectScene(second.id)
        // The new scene has its own plateDistance of 12, not the 30 set on the first scene.
        assertEquals(12.0, session.engine.settings.plateDistance, 0.0)
        session.usePreset(PrevisBackgroundPreset.entries.last())
        session.updateScene(session.currentScene.copy(name = "Rooftop"))

        session.selectScene(first.id)
        // Selecting the first scene again brings its 30 back to the engine.
        assertEquals(30.0, session.engine.settings.plateDistance, 0.0)
        session.deleteScene(first.id)
        // Deleting the current scene makes the remaining one current, and its settings go to the
        // engine.
        assertEquals(second.id, session.currentScene.id)
        assertEquals(12.0, session.engine.settings.plateDistance, 0.0)

        quietInterval()
        val file = File(session.scenesDirectory, "ShotList.json")
        // Waits for the write on the I/O dispatcher to reach the file.
        until { "Rooftop" in file.readText() }
        val saved = ShotListStore.load(session.scenesDirectory, LivePrevisPreferences())
        assertEquals(ShotListStore.Source.SAVED, saved.source)
        assertEquals(listOf("Rooftop"), saved.list.scenes.map { it.name })
        assertEquals(ScenePlate.Preset(PrevisBackgroundPreset.entries.last()), saved.list.current.plate)
        // A fresh session opens on the scene that was current when the list was saved.
        assertEquals(second.id, session().currentScene.id)
    }

    @Test
    fun pickedPhotoIsAdoptedIntoTheScenesPlateFolderAndUnusedPlatesArePrunedAtNextStart() {
        // 2048×1024 is a 2:1 image, and it sits in the Exports cache folder that the FileProvider
        // authority serves.
        val picked = File(context.cacheDir, "Exports/Beach.png").apply { parentFile!!.mkdirs() }
        picked.outputStream().use { Bitmap.createBitmap(2048, 1024, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(context, "com.aldeto.screencheck.files", picked)
        val session = session()
        // The engine runs on the demo source, driven as the GL thread drives it.
        val engine = session.engine
        engine.useSource(DemoSource(), Capabilities.resolve(context, null))
        engine.onSurfaceCreated(null, null)
        engine.onSurfaceChanged(null, 1080, 1920)

        session.adoptPlate(uri, isVideo = false)
        until { session.currentScene.plate is ScenePlate.Photo }
        // Frames are drawn until the engine's state reports the panoramic plate.
        until { engine.onDrawFrame(null); engine.state.value.plateIsPanorama }
        assertTrue("the engine shows the panoramic plate", engine.state.value.plateIsPanorama)
        engine.release()

        val plate = (session.currentScene.plate as ScenePlate.Photo).file
        // The adopted plate is named after the picked file, marked as 360°.
        assertEquals("360° Beach", plate.name)
        assertTrue(plate.isPanorama)
        assertEquals(BackgroundTrackingMode.PANORAMA, session.settings.backgroundTracking)
        val plates = File(session.scenesDirectory, "Plates")
        // The plate's path is relative to the Plates folder, and the copy has the picked file's
        // length.
        assertEquals(picked.length(), File(plates, plate.path).length())
        assertNull(session.plateIssue.value)

        // The list is saved first, so the next start sees the plate in use and prunes only the
        // stray folder.
        session.saveShotListNow()
        val stray = File(plates, "unused").apply { mkdirs(); File(this, "Old.png").writeText("x") }
        val next = session()
        assertFalse(stray.exists())
        assertTrue(File(plates, plate.path).exists())
        assertEquals(plate, (next.currentScene.plate as ScenePlate.Photo).file)
    }

    @Test
    fun namedSetupSavesLoadsAndDeletesAndTheRolePersists() {
        val session = session()
        session.updatePlanner { it.copy(screenWidth = 6.0) }
        // Surrounding spaces are trimmed from the name.
        session.saveCurrentSetup("  Big screen ")
        session.updatePlanner { it.copy(screenWidth = 3.0) }

        // A new session reads the setup back from storage.
        val setup = session().namedSetups.value.single()
        assertEquals("Big screen", setup.name)
        session.load(setup)
        assertEquals(6.0, session.planner.value.screenWidth, 0.0)
        session.delete(setup)
        assertTrue(session().namedSetups.value.isEmpty())

        session.setRole(DeviceRole.MONITOR)
        assertEquals(DeviceRole.MONITOR, session().role.value)
    }

    @Test
    fun unreadableShotListIsSetAsideAndTheAppStartsWithAFreshOne() {
        val scenes = File(context.filesDir, "Scenes").apply { mkdirs() }
        File(scenes, "ShotList.json").writeText("{ not a shot list")

        val session = session()

        assertEquals(1, session.shotList.value.scenes.size)
        // The unreadable file is set aside under a ShotList-unreadable- name, and exactly one such
        // file is expected.
        assertEquals(1, scenes.listFiles()!!.count { it.name.startsWith("ShotList-unreadable-") })
        // ShotList.json is rewritten with the fresh list.
        assertNotEquals("{ not a shot list", File(scenes, "ShotList.json").readText())
    }
}
