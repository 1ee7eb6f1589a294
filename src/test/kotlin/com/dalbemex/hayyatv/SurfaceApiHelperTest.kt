/*
 * Checks under Robolectric that SurfaceApiHelper's static helpers act on what they are given.
 * Gesture exclusion rects set on a DefaultTimeBar read back equal, and the surface factories
 * return objects.
 */
package com.dalbemex.hayyatv

import android.graphics.Rect
import androidx.media3.ui.DefaultTimeBar
import androidx.tracing.SurfaceApiHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class SurfaceApiHelperTest {
    @Test
    fun helpersWorkForOtherCode() {
        val context = RuntimeEnvironment.getApplication()
        val bar = DefaultTimeBar(context)
        assertSame(context, bar.context)
        val rects = listOf(Rect(0, 0, 40, 8))
        SurfaceApiHelper.setGestureExclusionRects(bar, rects)
        assertEquals(rects, bar.systemGestureExclusionRects)
        assertNotNull(SurfaceApiHelper.newSurfaceTransaction())
        assertNotNull(SurfaceApiHelper.newSurfaceSyncGroup("sync"))
        val cause = IOException("disk")
        // The exception factories must keep the given cause and file path.
        assertSame(cause, SurfaceApiHelper.createUncheckedIOException(cause).cause)
        assertEquals("/data/x", SurfaceApiHelper.createFileSystemException("/data/x").file)
    }
}
