/*
 * Runs Proxy against a local HTTP server through the page's request path. The first test covers a
 * redirect, an HLS playlist whose relative URIs must come back absolute against the final URL, and
 * a ranged video request. The second test checks the status for a missing target, a non-HTTP
 * scheme, a preflight OPTIONS, an unreachable port and an endless redirect. Every answer, error or
 * not, must carry Access-Control-Allow-Origin: *.
 */
package com.dalbemex.hayyatv

import com.dalbemex.hayyatv.Page.Companion.reply
import com.dalbemex.hayyatv.Page.Companion.url
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProxyTest {
    /**
     * /loop redirects to itself forever.
     */
    private val server = Page.serve(
        "/go" to { x -> x.reply(302, ByteArray(0), "Location" to "/live/list.m3u8") },
        "/loop" to { x -> x.reply(302, ByteArray(0), "Location" to "/loop") },
        "/live/list.m3u8" to { x ->
            x.reply(200, "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\nseg1.ts\nhttp://cdn.test/a.ts\n".toByteArray(),
                "Content-Type" to "application/vnd.apple.mpegurl")
        },
        "/video" to { x ->
            assertEquals("bytes=2-5", x.requestHeaders.getFirst("Range"))
            // The Range assert runs on the server thread, so a wrong header ends the exchange
            // unanswered and shows up as a missing 206, not here.
            x.reply(206, "2345".toByteArray(), "Content-Range" to "bytes 2-5/10", "Content-Type" to "video/mp4")
        },
    )
    private val page = Page()

    @After
    fun stop() = server.stop(0)

    @Test
    fun followsRedirectsMakesPlaylistsAbsoluteAndForwardsRange() {
        // /go redirects to /live/list.m3u8, so the final URL is under /live/, which becomes the
        // base for relative URIs.
        val r = page.request(Page.proxied(server.url("/go")))!!
        val base = server.url("/live/")
        assertEquals(200, r.statusCode)
        assertEquals("application/vnd.apple.mpegurl", r.mimeType)
        assertEquals(base + "list.m3u8", r.responseHeaders["X-Final-Url"])
        assertEquals("*", r.responseHeaders["Access-Control-Allow-Origin"])
        // key.bin inside EXT-X-KEY and seg1.ts gain the base; the absolute cdn.test line and the
        // tag text stay unchanged.
        assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"${base}key.bin\"\n${base}seg1.ts\nhttp://cdn.test/a.ts\n",
            r.data.reader().readText())

        val v = page.request(Page.proxied(server.url("/video")), headers = mapOf("Range" to "bytes=2-5"))!!
        assertEquals(206, v.statusCode)
        assertEquals("bytes 2-5/10", v.responseHeaders["Content-Range"])
        assertEquals("2345", v.data.reader().readText())
    }

    @Test
    fun answersBadInputOptionsAndUpstreamFailures() {
        for ((url, method, code) in listOf(
            Triple(MainActivity.PROXY, "GET", 400),
            Triple(Page.proxied("ftp://127.0.0.1/x"), "GET", 400),
            Triple(Page.proxied(server.url("/go")), "OPTIONS", 204),
            Triple(Page.proxied("http://127.0.0.1:1/"), "GET", 502),
            Triple(Page.proxied(server.url("/loop")), "GET", 502),
        )) {
            val r = page.request(url, method)!!
            assertEquals(url, code, r.statusCode)
            assertEquals("*", r.responseHeaders["Access-Control-Allow-Origin"])
        }
    }
}
