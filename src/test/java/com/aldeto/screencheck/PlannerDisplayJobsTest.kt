package com.aldeto.screencheck

import android.app.Presentation
import android.content.Intent
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.aldeto.screencheck.core.DashboardAnalysis
import com.aldeto.screencheck.core.Framing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import java.lang.reflect.Proxy

/** Jobs 12 (PLANNER: controls, verdict, named setups, report) and 13 (external display, rotation). */
class PlannerDisplayJobsTest : AppTest() {
    private val planner get() = graph.session.planner.value
    private val verdict get() = DashboardAnalysis(planner).verdict.text

    private fun openPlanner() {
        compose.onNodeWithText("PLANNER").performClick()
        compose.onNodeWithText("SCREEN CHECK").assertExists()
    }

    private fun plannerMenu(item: String) {
        compose.onNodeWithContentDescription("More").performScrollTo().performClick()
        compose.onNodeWithText(item).performClick()
        compose.waitForIdle()
    }

    @Test fun plannerControlChangesTheVerdictShown() {
        openPlanner()
        val before = verdict
        compose.onNodeWithText(before).assertExists()
        compose.onNodeWithText("Close").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(Framing.CLOSE, planner.framing)
        assertNotEquals(before, verdict)
        compose.onNodeWithText(verdict).assertExists()
    }

    @Test fun namedSetupSavesLoadsAndDeletesThroughTheMenu() {
        openPlanner()
        plannerMenu("Save setup…")
        compose.onNodeWithText("Name").performTextInput("Stage A")
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        assertEquals(listOf("Stage A"), graph.session.namedSetups.value.map { it.name })

        compose.onNodeWithText("Close").performScrollTo().performClick()
        compose.waitForIdle()
        plannerMenu("Load Stage A")
        assertEquals(Framing.FULL, planner.framing)

        plannerMenu("Delete Stage A")
        assertTrue(graph.session.namedSetups.value.isEmpty())
    }

    @Test fun shareSendsTheReportAsText() {
        openPlanner()
        compose.onNodeWithContentDescription("Share").performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(verdict))
    }

    @Test fun presentationDisplayGetsTheEngineOutputAndRemovingItDetaches() {
        // Type 2 is Display.TYPE_EXTERNAL (hidden): Robolectric flags such a display FLAG_PRESENTATION.
        val id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", 2)
        compose.waitForIdle()
        val presentation = ShadowDialog.getLatestDialog() as Presentation
        assertTrue(presentation.isShowing && compose.activity.externalDisplayConnected.value)
        assertEquals(id, presentation.display.displayId)
        // Robolectric's SurfaceView never makes a surface: hand its callback one as the system would.
        val view = presentation.window!!.decorView.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as SurfaceView
        val surface = Surface(SurfaceTexture(0))
        val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, _, _ -> surface }
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder as SurfaceHolder) }
        drawFrames(1)
        val external = graph.engine.javaClass.getDeclaredField("external").apply { isAccessible = true }
        assertNotNull(external.get(graph.engine))

        ShadowDisplayManager.removeDisplay(id)
        compose.waitForIdle()
        assertFalse(presentation.isShowing || compose.activity.externalDisplayConnected.value)
        drawFrames(1)
        assertNull(external.get(graph.engine))
    }

    @Test fun rotationIsFedToTheEngine() {
        assertEquals(0, graph.engine.displayRotation)
        RuntimeEnvironment.setQualifiers("+land")
        compose.waitForIdle()
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, compose.activity.resources.configuration.orientation)
        assertEquals(90, graph.engine.displayRotation)
    }
}
