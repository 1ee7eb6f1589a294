/*
 * Hosts one WebView that loads the bundled index.html with JavaScript on and exposes Js to the
 * page as window.Android. Every request whose URL starts with PROXY goes to Proxy.handle, and all
 * other requests load normally. The page drives everything: its calls land on Js, which passes the
 * activity on to LgTv and Updater. onResume calls Updater.resume, which UpdaterTest relies on to
 * carry on once the user returns from the settings screen.
 */
package com.dalbemex.hayyatv

import android.app.Activity
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/** Shows the page; the page starts the jobs through [Js], and its requests to [PROXY] go through [Proxy]. */
class MainActivity : Activity() {

    /**
     * Set in onCreate; because it is lateinit, reading it earlier throws.
     */
    lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        // Must come before loadUrl, since the WebView only injects the object into pages loaded
        // after this call.
        web.addJavascriptInterface(Js(), "Android")
        web.webViewClient = object : WebViewClient() {
            // This runs on a WebView background thread; returning null lets the WebView fetch the
            // request itself.
            override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? =
                if (req.url.toString().startsWith(PROXY)) Proxy.handle(req) else null
        }
        setContentView(web)
        web.loadUrl("file:///android_asset/index.html")
    }

    override fun onResume() {
        super.onResume()
        Updater.resume(this)
    }

    inner class Js {
        @JavascriptInterface fun lgScan() = LgTv.scan(this@MainActivity)
        @JavascriptInterface fun lgInstall(ip: String, passphrase: String, name: String) =
            LgTv.install(this@MainActivity, ip, passphrase, name)
        @JavascriptInterface fun update(url: String) = Updater.start(this@MainActivity, url)
    }

    companion object {
        /**
         * URLs with this prefix never reach the network: the client answers them through Proxy,
         * and tests build them as PROXY?u=<encoded target>.
         */
        const val PROXY = "https://proxy.hayyatv/"
    }
}
