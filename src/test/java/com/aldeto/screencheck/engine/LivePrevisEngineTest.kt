package com.aldeto.screencheck.engine

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.aldeto.screencheck.core.LiveSessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LivePrevisEngineTest {

    /** The live preview job: the engine on the demo source, driven as the GL thread drives it. */
    @Test
    fun demoFramesPublishEngineState() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val engine = LivePrevisEngine(context)
        // As MainActivity does without a camera.
        engine.useSource(DemoSource(), Capabilities.resolve(context, null))
        engine.onSurfaceCreated(null, null)
        engine.onSurfaceChanged(null, 1080, 1920)
        // The frame rate is published once a one-second window closes; analysis runs on its own
        // thread and publishes readiness when done.
        val start = System.nanoTime()
        var frames = 0
        while (System.nanoTime() - start < 5e9 &&
            (engine.state.value.framesPerSecond == 0.0 || engine.state.value.readiness == null)) {
            engine.onDrawFrame(null)
            frames += 1
            Thread.sleep(20)
        }
        val state = engine.state.value
        assertEquals("Demo", state.sourceName)
        assertEquals(LiveSessionState.Demo, state.session)
        assertTrue("fps ${state.framesPerSecond} after $frames draws", state.framesPerSecond > 0.0)
        // The demo raster is 720×1280 at Balanced quality.
        assertEquals(720 to 1280, state.workingWidth to state.workingHeight)
        assertNotNull("the periodic analysis published readiness", state.readiness)
    }
}
