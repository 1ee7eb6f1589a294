/*
 * Serves intercepted WebView requests by fetching the http(s) URL given in the `u` query parameter
 * and returning the upstream response with permissive CORS headers. `handle` validates the request
 * and answers preflights itself, then hands off to `fetch`, which opens a fresh connection through
 * `open` on every redirect hop. HLS playlists are read whole and rewritten by `absolutize` and
 * `resolve` so their relative entries point at the final upstream address. All other bodies stream
 * through unchanged, and every outcome, errors included, is built as a `WebResourceResponse`.
 */
package com.dalbemex.hayyatv

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** Tiny CORS + redirect helper: fetches the http(s) URL given in the `u` query parameter
 *  and returns it with permissive CORS headers. */
object Proxy {
    private const val MAX_REDIRECTS = 8

    fun handle(req: WebResourceRequest): WebResourceResponse {
        // `u` is checked before the method, so a preflight without a valid `u` gets 400 instead of
        // 204.
        val u = req.url.getQueryParameter("u") ?: return text(400, "Bad Request", "missing u")
        if (!(u.startsWith("http://") || u.startsWith("https://"))) return text(400, "Bad Request", "bad url")
        if (req.method.equals("OPTIONS", true))
            return WebResourceResponse("text/plain", "utf-8", 204, "No Content", cors(), emptyBody())
        // Any failure, from a malformed URL to a timeout, becomes a 502 whose body names the
        // exception class and message.
        return try {
            fetch(req, URL(u))
        } catch (e: Exception) {
            text(502, "Bad Gateway", "${e.javaClass.simpleName}: ${e.message ?: ""}")
        }
    }

    private fun fetch(req: WebResourceRequest, startUrl: URL): WebResourceResponse {
        var url = startUrl
        var conn = open(url, req)
        // Follow up to MAX_REDIRECTS manually; a redirect still pending after that is reported as 502.
        var hops = 0
        while (conn.responseCode in 300..399 && hops < MAX_REDIRECTS) {
            val loc = conn.getHeaderField("Location") ?: break
            // The two-argument URL constructor resolves a relative Location against the current
            // hop's URL.
            url = URL(url, loc); conn.disconnect(); conn = open(url, req); hops++
        }
        val code = conn.responseCode.let { if (it in 300..399) 502 else it }
        val ct = conn.contentType ?: "application/octet-stream"
        // For example, "application/vnd.apple.mpegurl; charset=UTF-8" gives mime
        // "application/vnd.apple.mpegurl" and charset "UTF-8".
        val mime = ct.substringBefore(';').trim().ifEmpty { "application/octet-stream" }
        val charset = Regex("charset=([^;]+)", RegexOption.IGNORE_CASE).find(ct)?.groupValues?.get(1)?.trim()

        // Expose the final url after redirects.
        val headers = cors().toMutableMap()
        headers["X-Final-Url"] = url.toString()
        conn.getHeaderField("Content-Range")?.let { headers["Content-Range"] = it }
        conn.getHeaderField("Accept-Ranges")?.let { headers["Accept-Ranges"] = it }

        // For error statuses the body comes from errorStream, which may be null and then falls
        // back to an empty body.
        val stream: InputStream = if (code >= 400) conn.errorStream ?: emptyBody() else conn.inputStream
        // Rewrite relative HLS segment/variant URIs to absolute ones against the final url.
        val isHls = mime.contains("mpegurl", true) || url.path.endsWith(".m3u8", true)
        val outIn: InputStream
        val outMime: String
        val outCharset: String?
        if (isHls && code < 400) {
            val body = stream.bufferedReader().use { it.readText() }
            outIn = absolutize(body, url).toByteArray(Charsets.UTF_8).inputStream()
            outMime = "application/vnd.apple.mpegurl"; outCharset = "utf-8"
            // body length changed (rewriting relative->absolute URIs) -> don't forward upstream Content-Length
        } else {
            outIn = stream; outMime = mime; outCharset = charset
            // Content-Length is forwarded only when the body passes through unmodified.
            conn.getHeaderField("Content-Length")?.let { headers["Content-Length"] = it }
        }
        return WebResourceResponse(outMime, outCharset, code, reason(code), headers, outIn)
    }

    private fun open(url: URL, req: WebResourceRequest): HttpURLConnection {
        val c = url.openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false // manual hop loop above
        c.connectTimeout = 15000
        c.readTimeout = 30000
        c.setRequestProperty("User-Agent", "IPTVSmartersPlayer")
        c.setRequestProperty("Accept", "*/*")
        // Forward Range so seeking (206) works.
        for ((h, v) in req.requestHeaders) if (h.equals("Range", true)) c.setRequestProperty("Range", v)
        return c
    }

    /** Resolve relative segment lines and URI="..." attributes against the playlist URL. */
    private fun absolutize(playlist: String, base: URL): String {
        val uriAttr = Regex("""URI="([^"]+)"""")
        return playlist.lineSequence().joinToString("\n") { raw ->
            val l = raw.trim()
            when {
                l.isEmpty() -> raw
                l.startsWith("#") -> uriAttr.replace(raw) { m -> "URI=\"${resolve(base, m.groupValues[1])}\"" }
                else -> resolve(base, l)
            }
        }
    }

    /**
     * Absolute references resolve to themselves, and a reference that cannot be parsed is returned
     * unchanged.
     */
    private fun resolve(base: URL, ref: String): String = try {
        URL(base, ref).toString()
    } catch (_: Exception) { ref }

    /**
     * Added to every response, including the 400, 204 and 502 ones, along with no-store caching.
     */
    private fun cors() = mapOf(
        "Access-Control-Allow-Origin" to "*",
        "Access-Control-Allow-Headers" to "*",
        "Access-Control-Expose-Headers" to "*",
        "Cache-Control" to "no-store"
    )

    private fun emptyBody() = ByteArrayInputStream(ByteArray(0))

    private fun text(code: Int, reason: String, msg: String) =
        WebResourceResponse("text/plain", "utf-8", code, reason, cors(), msg.toByteArray(Charsets.UTF_8).inputStream())

    /**
     * Codes not listed still get the non-empty phrase "Status".
     */
    private fun reason(code: Int) = when (code) {
        200 -> "OK"; 204 -> "No Content"; 206 -> "Partial Content"
        400 -> "Bad Request"; 401 -> "Unauthorized"; 403 -> "Forbidden"; 404 -> "Not Found"
        416 -> "Range Not Satisfiable"; 500 -> "Internal Server Error"; 502 -> "Bad Gateway"; 503 -> "Service Unavailable"
        else -> "Status"
    }
}
