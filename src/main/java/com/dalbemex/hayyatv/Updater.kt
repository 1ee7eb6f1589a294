/*
 * Downloads an APK on a background thread, following redirects manually, and writes it to a cache
 * file while reporting progress to the web page through JavaScript. It then opens the system
 * installer on the UI thread. On API 26+ without the install-unknown-apps grant, `install` keeps
 * the file in `pending` and opens the settings screen, and `resume` later retries the install. The
 * `busy` flag makes `start` ignore calls while a download is running.
 */
package com.dalbemex.hayyatv

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * In-app updater: downloads the APK, reports progress back to the web UI,
 * then hands it to the system installer (FileProvider content:// URI on API 24+).
 */
object Updater {
    /**
     * Written from the worker thread and read by callers of `start`, hence volatile.
     */
    @Volatile private var busy = false
    private var pending: File? = null                 // set while waiting for “install unknown apps” grant

    fun start(a: MainActivity, url: String) {
        if (busy) return
        busy = true
        // Network I/O runs off the UI thread, and only `install` is posted back to it.
        Thread {
            try {
                val apk = download(a, url)
                a.runOnUiThread { install(a, apk) }
            } catch (e: Exception) {
                progress(a, -1, "error", e.message ?: "")
            } finally { busy = false }
        }.start()
    }

    private fun dir(a: MainActivity): File {
        // external cache only below API 24 (plain file:// URI); internal cache otherwise or as fallback
        val base = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) a.cacheDir else a.externalCacheDir ?: a.cacheDir
        val d = File(base, "updates")
        d.mkdirs()
        return d
    }

    private fun download(a: MainActivity, start: String): File {
        var url = URL(start)
        var c = open(url)
        var hops = 0
        // `hops++` is compared before incrementing, so at most eight redirects are followed.
        while (c.responseCode in 300..399 && hops++ < 8) {
            val loc = c.getHeaderField("Location") ?: break
            url = URL(url, loc); c.disconnect(); c = open(url)
        }
        // Only an exact 200 is accepted, so 206 or a leftover 3xx fails the update.
        if (c.responseCode != 200) throw Exception("HTTP ${c.responseCode}").also { c.disconnect() }
        val total = c.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
        val out = File(dir(a), "update.apk")
        // Any earlier download is removed first so stale bytes never remain.
        if (out.exists()) out.delete()
        var done = 0L
        var lastPct = -1
        c.inputStream.use { input -> out.outputStream().use { fos ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                fos.write(buf, 0, n)
                done += n
                // For example, with total 1,000,000 and done 65,536 this gives 6. Progress is sent
                // only when the percentage changes, and an unknown length reports -1 just once.
                val pct = if (total > 0) (done * 100 / total).toInt() else -1
                if (pct != lastPct) { lastPct = pct; progress(a, pct, "downloading", "") }
            }
        } }
        // A stream that ends before the announced length counts as a failure, not as a finished
        // file.
        if (total > 0 && done < total) throw Exception("انقطع التنزيل")
        return out
    }

    private fun open(url: URL): HttpURLConnection = (url.openConnection() as HttpURLConnection).apply {
        instanceFollowRedirects = false
        connectTimeout = 20000; readTimeout = 60000
        setRequestProperty("User-Agent", "IPTVSmartersPlayer")
    }

    fun install(a: MainActivity, apk: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !a.packageManager.canRequestPackageInstalls()) {
            pending = apk; progress(a, 100, "perm", "")
            try { a.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${a.packageName}"))) } catch (e: Exception) { progress(a, -1, "error", e.message ?: "") }
            return
        }
        pending = null
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            // On API 24+ the file is shared as a content URI through this authority, and the read
            // grant below lets the installer open it.
            FileProvider.getUriForFile(a, "${a.packageName}.files", apk) else Uri.fromFile(apk)
        val i = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        progress(a, 100, "installing", "")
        try { a.startActivity(i) } catch (e: Exception) { progress(a, -1, "error", e.message ?: "") }
    }

    // Continue a pending install once “unknown apps” is granted.
    fun resume(a: MainActivity) {
        // Does nothing unless an install was deferred for the permission.
        val p = pending ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && a.packageManager.canRequestPackageInstalls()) install(a, p)
    }

    private fun progress(a: MainActivity, pct: Int, state: String, msg: String) {
        // Escapes the message for a single-quoted JS literal. Backslashes are handled first so the
        // added escapes are not doubled, and "it's" becomes "it\'s".
        val m = msg.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ")
        // The guard makes this a no-op when the page defines no App.updateProgress.
        a.runOnUiThread { a.web.evaluateJavascript("window.App && App.updateProgress && App.updateProgress($pct, '$state', '$m')", null) }
    }
}
