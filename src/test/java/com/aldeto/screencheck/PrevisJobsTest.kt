package com.aldeto.screencheck

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import com.aldeto.screencheck.core.LiveMatteMode
import com.aldeto.screencheck.core.LivePreviewInspection
import com.aldeto.screencheck.core.ScenePlate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 1-5 of PREVIS: start and tabs, live preview state, matte and Inspector, tap to sample, own photo plate. */
class PrevisJobsTest : AppTest() {
    private val settings get() = graph.engine.settings

    @Test fun startsOnPrevisAndPlannerTabSwitches() {
        compose.onNodeWithText("SCREEN CHECK").assertExists()
        compose.onNodeWithText("Smart").assertExists()
        compose.onNodeWithContentDescription("Tools").assertExists()
        compose.onNodeWithText("PLANNER").performClick()
        compose.waitForIdle()
        compose.onNodeWithContentDescription("More").assertExists()
        compose.onNodeWithText("Smart").assertDoesNotExist()
        compose.onNodeWithText("PREVIS").performClick()
        compose.onNodeWithText("Smart").assertExists()
    }

    @Config(qualifiers = "w800dp-h400dp-land")
    @Test fun rigModeHidesTheBarInShortLandscape() {
        compose.onNodeWithText("Smart").assertExists()
        compose.onNodeWithText("PLANNER").assertDoesNotExist()
        compose.onNodeWithText("PREVIS").assertDoesNotExist()
    }

    @Test fun liveFramesPublishEngineStateToTheScreen() {
        compose.onNodeWithText("0 fps").assertExists()
        drawASecond()
        val state = graph.engine.state.value
        assertTrue(state.framesPerSecond > 0)
        assertTrue(state.workingWidth > 0)
        compose.onNodeWithText("${Math.round(state.framesPerSecond)} fps").assertExists()
        compose.waitUntil(5_000) { graph.engine.state.value.readiness != null }
        compose.onNodeWithText("Checking…").assertDoesNotExist()
    }

    @Test fun matteSelectorAndInspectorSliderChangeEngineSettings() {
        compose.onNodeWithText("Blue").performClick()
        compose.waitForIdle()
        assertEquals(LiveMatteMode.BLUE_SCREEN, settings.matteMode)

        compose.onNodeWithContentDescription("Tools").performClick()
        compose.onNode(
            hasAnyAncestor(hasContentDescription("Strength", substring = true)) and
                SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress),
        ).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        compose.waitForIdle()
        assertEquals(0.5, settings.keyStrength, 1e-6)
        // Dragging a key control shows the matte; the release restores the prior view.
        assertEquals(LivePreviewInspection.COMPOSITE, settings.inspection)

        settle()
        val saved = compose.activity.getSharedPreferences("screen-check", 0)
            .getString("screen-check.live-previs.preferences.v1", null)!!
        assertTrue(saved, "blue-screen" in saved && "0.5" in saved)
    }

    @Test fun tapInSampleModeSamplesTheKeyColourFromAFrame() {
        drawASecond()
        compose.onNodeWithContentDescription("Tools").performClick()
        compose.onNodeWithText("Sample screen colour").performClick()
        compose.onNodeWithText("Tap bare screen to sample its colour").assertExists()
        assertEquals(null, settings.sampledKeyColor)

        compose.onRoot().performTouchInput { click(center) }
        drawFrames(1)
        compose.waitUntil(5_000) { settings.sampledKeyColor != null }
        // The host's GL reads back zeros, so the sampled patch is black.
        assertEquals(0.0, settings.sampledKeyColor!!.green, 1e-9)
        assertEquals(settings.sampledKeyColor, graph.session.settings.sampledKeyColor)
        compose.onNodeWithText("Tap bare screen to sample its colour").assertDoesNotExist()
    }

    /** Picks [photo] (not written when [write] is false) through the plate menu's photo picker. */
    private fun pickPhoto(photo: File, write: Boolean = true) {
        val context = compose.activity
        photo.parentFile!!.mkdirs()
        if (write) photo.outputStream().use { Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(context, "com.aldeto.screencheck.files", photo)

        compose.onNodeWithContentDescription("Soundstage").performClick()
        compose.onNodeWithText("Use my photo...").performClick()
        compose.waitForIdle()
        val shadow = shadowOf(context)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun pickedPhotoBecomesTheScenePlate() {
        val photo = File(compose.activity.cacheDir, "Exports/Beach.png")
        pickPhoto(photo)

        compose.waitUntil(5_000) { graph.session.currentScene.plate is ScenePlate.Photo }
        val plate = graph.session.currentScene.plate as ScenePlate.Photo
        assertEquals("360° Beach", plate.title)
        val stored = File(graph.session.scenesDirectory, "Plates/${plate.file.path}")
        assertTrue(stored.path, stored.length() == photo.length())
        compose.onNodeWithContentDescription("360° Beach").assertExists()
        drawASecond()
        assertTrue(graph.engine.state.value.plateIsPanorama)
    }

    @Test fun plateProblemsShowOnceAndAreCleared() {
        val session = graph.session
        // The session resumes from its IO on the main looper, which waitUntil alone does not run.
        fun until(done: () -> Boolean) = compose.waitUntil(5_000) { compose.waitForIdle(); done() }
        pickPhoto(File(compose.activity.cacheDir, "Exports/Gone.png"), write = false)
        until { ShadowToast.shownToastCount() == 1 }
        assertTrue(ShadowToast.getTextOfLatestToast(), "Gone.png" in ShadowToast.getTextOfLatestToast())
        assertNull(session.plateIssue.value)

        // A scene whose stored plate file has gone is put back on Soundstage when it is applied.
        pickPhoto(File(compose.activity.cacheDir, "Exports/Beach.png"))
        until { session.currentScene.plate is ScenePlate.Photo }
        val first = session.currentScene
        File(session.scenesDirectory, "Plates/${(first.plate as ScenePlate.Photo).file.path}").delete()
        session.addScene()
        session.selectScene(session.shotList.value.scenes.last().id)
        session.selectScene(first.id)
        compose.waitForIdle()
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(
            "The plate for ${first.fullTitle} could not be opened, so the scene is back on Soundstage.",
            ShadowToast.getTextOfLatestToast(),
        )
        assertNull(session.plateIssue.value)
        compose.onNodeWithContentDescription("Soundstage").assertExists()
    }
}
