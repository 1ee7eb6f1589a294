/*
 * Builds and resumes one MainActivity per instance and stands between a test and the app's
 * threads. call and pump drain the main looper so that scripts and intents posted by workers are
 * collected in order. grant turns on the install permission and cycles the activity through pause
 * and resume. request hands a built WebResourceRequest straight to the registered client. out
 * receives one line per collected item, which Start uses for printing.
 */
package com.dalbemex.hayyatv

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** Plays the page and the system for the app under Robolectric: calls through the JavaScript interface and the
 *  WebViewClient that MainActivity registers, and reads back each script it evaluates and each intent it starts. */
class Page(private val out: (String) -> Unit = {}) {
    // setup() runs create, start and resume, so the WebView exists before the next lines read it.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    // This is the same Js instance the page would call; its methods run here on the test thread.
    val js = shadowOf(activity.web).getJavascriptInterface("Android") as MainActivity.Js
    val scripts = ArrayList<String>()
    val intents = ArrayList<Intent>()
    // Compared by identity, so the same evaluation is not recorded twice, while an equal text
    // evaluated again is.
    private var last: String? = null

    /** Makes [call], then runs what the workers it started post to the main thread until they end. */
    fun call(call: () -> Unit) {
        // Only threads started by the call are waited on.
        val before = Thread.getAllStackTraces().keys
        call()
        // Loops while any new thread with a default Thread-N name is alive, pumping every 20 ms so
        // its posts can run; a worker named otherwise is not waited for.
        while ((Thread.getAllStackTraces().keys - before).any { it.name.startsWith("Thread-") }) {
            pump(); Thread.sleep(20)
        }
        // One last pump picks up what the workers posted just before ending.
        pump()
    }

    fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            val s = shadowOf(activity.web).lastEvaluatedJavascript
            if (s != null && s !== last) { last = s; scripts += s; out("page: $s") }
            if (looper.isIdle) break
            looper.runOneTask()
        }
        while (true) {
            // nextStartedActivity removes each intent it returns, so each intent is collected
            // once.
            val i = shadowOf(activity).nextStartedActivity ?: break
            intents += i; out("intent: ${i.action} ${i.data} ${i.type ?: ""} flags=0x${Integer.toHexString(i.flags)}")
        }
    }

    /** The user grants "install unknown apps" in the system settings, then comes back to the app. */
    fun grant() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Resuming runs onResume and so Updater.resume.
        controller.pause().resume()
    }

    /** A request of the page's for [url], as the WebView hands it to the client. */
    fun request(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()): WebResourceResponse? =
        shadowOf(activity.web).webViewClient.shouldInterceptRequest(activity.web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = headers
        })

    companion object {
        fun proxied(target: String) = MainActivity.PROXY + "?u=" + Uri.encode(target)

        /** An HTTP server on 127.0.0.1 with a handler per path. */
        fun serve(vararg routes: Pair<String, (HttpExchange) -> Unit>): HttpServer =
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                for ((path, h) in routes) createContext(path) { x -> x.use(h) }
                start()
            }

        fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path"

        fun HttpExchange.reply(code: Int, body: ByteArray, vararg headers: Pair<String, String>) {
            for ((k, v) in headers) responseHeaders.add(k, v)
            // The JDK server takes -1 as no body, whereas 0 would mean chunked encoding of any
            // length.
            sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            responseBody.write(body)
        }
    }
}
