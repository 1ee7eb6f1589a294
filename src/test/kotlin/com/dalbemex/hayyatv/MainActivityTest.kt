/*
 * Checks that MainActivity loads the bundled page with JavaScript on, that the HTML mentions every
 * interface call and both hooks the app evaluates, and that a URL outside PROXY is not
 * intercepted.
 */
package com.dalbemex.hayyatv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensThePageWithItsInterfaceAndClient() {
        val page = Page()
        val web = page.activity.web
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals("file:///android_asset/index.html", shadowOf(web).lastLoadedUrl)
        val html = page.activity.assets.open("index.html").use { it.reader().readText() }
        for (call in listOf("Android.lgScan(", "Android.lgInstall(", "Android.update(", "lgEvent", "updateProgress"))
            assertTrue(call, call in html)
        // Null tells the WebView to load the request itself.
        assertNull(page.request("https://example.com/app.js"))
    }
}
