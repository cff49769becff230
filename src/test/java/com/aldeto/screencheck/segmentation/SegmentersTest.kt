/*
 * Checks the person and subject loops of Segmenters on a blank 8×6 frame. Each submit stores a
 * mask sized to the frame. The subject loop makes one only when objects are wanted or a kept seed
 * needs it.
 */
package com.aldeto.screencheck.segmentation

import android.graphics.Bitmap
import com.aldeto.screencheck.core.Vec2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SegmentersTest {
    private val frame = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)

    @Test
    fun personLoopStoresAMaskOfTheFrameAndFreesItself() {
        val segmenters = Segmenters()
        segmenters.submitPerson(frame)
        val first = segmenters.person!!
        assertEquals(8 to 6, first.width to first.height)
        // 8 × 6 = 48, one byte per pixel.
        assertEquals(48, first.bytes.size)
        // The loop is no longer busy once submitPerson returns, so the mask is already stored when
        // it is read.
        assertFalse(segmenters.isPersonBusy)
        // Every new mask gets a higher version, so the engine re-uploads it.
        segmenters.submitPerson(frame)
        assertEquals(first.version + 1, segmenters.person!!.version)
    }

    @Test
    fun subjectLoopRunsOnlyWhenObjectsOrAKeptSeedNeedIt() {
        val segmenters = Segmenters()
        segmenters.submitSubjects(frame, wantObjects = false)
        assertNull(segmenters.objects)
        segmenters.submitSubjects(frame, wantObjects = true)
        val objects = segmenters.objects!!
        assertEquals(48, objects.bytes.size)
        // extraMask hands back the same stored mask instance when objects are wanted, and null
        // when they are not.
        assertSame(objects, segmenters.extraMask(wantObjects = true))
        assertNull(segmenters.extraMask(wantObjects = false))
        // A kept seed with no subject found keeps the seed for the next pass but no mask.
        segmenters.keep(Vec2(0.5, 0.5))
        segmenters.submitSubjects(frame, wantObjects = false)
        assertNull(segmenters.objects)
        assertNull(segmenters.kept)
        assertEquals(Vec2(0.5, 0.5), segmenters.keptSeed)
    }
}
