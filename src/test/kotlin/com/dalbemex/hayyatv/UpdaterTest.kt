/*
 * Serves a 200 000-byte APK and a 404 locally and follows Updater as the page and the system see
 * it. That means progress scripts during the download, the file under cacheDir/updates and a
 * request for the install-unknown-apps permission. After the grant and a resume comes a view
 * intent for the installer. A failed download must end with a single error script and start
 * nothing.
 */
package com.dalbemex.hayyatv

import android.content.Intent
import android.provider.Settings
import com.dalbemex.hayyatv.Page.Companion.reply
import com.dalbemex.hayyatv.Page.Companion.url
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    /**
     * Bytes 0 to 255 repeat, so a truncated or reordered download fails the array compare.
     */
    private val apk = ByteArray(200_000) { it.toByte() }
    private val server = Page.serve(
        "/app.apk" to { x -> x.reply(200, apk) },
        "/gone.apk" to { x -> x.reply(404, "no".toByteArray()) },
    )
    private val page = Page()

    @After
    fun stop() = server.stop(0)

    @Test
    fun downloadsAsksForTheGrantThenHandsTheApkToTheInstaller() {
        page.call { page.js.update(server.url("/app.apk")) }
        assertTrue(page.scripts.any { "App.updateProgress(100, 'downloading'" in it })
        // Before the grant, the last script must be the perm stage, with no install started.
        assertTrue(page.scripts.last(), "App.updateProgress(100, 'perm'" in page.scripts.last())
        assertArrayEquals(apk, File(page.activity.cacheDir, "updates/update.apk").readBytes())
        val ask = page.intents.single()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.action)
        // The settings screen is opened for this package only.
        assertEquals("package:com.dalbemex.hayyatv", ask.dataString)

        page.call { page.grant() }
        val install = page.intents.last()
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The APK goes out as a content URI under the app's files authority, with read permission
        // granted, rather than as a file path.
        assertEquals("content://com.dalbemex.hayyatv.files/updates/update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue("App.updateProgress(100, 'installing'" in page.scripts.last())
    }

    @Test
    fun anHttpErrorEndsInError() {
        page.call { page.js.update(server.url("/gone.apk")) }
        // The script is guarded so it does nothing when the page lacks App.updateProgress; -1
        // marks the error, and the message carries the status.
        assertEquals("window.App && App.updateProgress && App.updateProgress(-1, 'error', 'HTTP 404')", page.scripts.single())
        assertTrue(page.intents.isEmpty())
    }
}
