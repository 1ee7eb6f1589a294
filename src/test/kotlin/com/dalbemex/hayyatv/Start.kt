/*
 * Reads commands until standard input ends, splits each line on whitespace and maps it onto the
 * same Page calls the tests use. Lines that fit no form print the usage. main runs this class
 * through JUnit so that Robolectric sets up Android, then prints any failure traces and exits with
 * 0 or 1.
 */
package com.dalbemex.hayyatv

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: opens MainActivity in Robolectric, the app's host here, and makes the page's and the system's calls
 *  typed on standard input, one a line. Prints what the app evaluates in the page, the intents it starts and what
 *  the proxy answers. Not a test: `mvn test` leaves it out. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val page = Page(::println)
        // Prints what the activity posted while starting, before the prompt.
        page.pump()
        val usage = "scan | install IP PASSPHRASE NAME | update APK_URL | grant | proxy URL [RANGE]"
        println("ready: $usage")
        for (line in generateSequence(::readlnOrNull)) {
            val w = line.trim().split(Regex("\\s+"))
            when {
                w[0] == "scan" -> page.call { page.js.lgScan() }
                w[0] == "install" && w.size > 3 -> page.call { page.js.lgInstall(w[1], w[2], w.drop(3).joinToString(" ")) }
                w[0] == "update" && w.size > 1 -> page.call { page.js.update(w[1]) }
                w[0] == "grant" -> page.call { page.grant() }
                w[0] == "proxy" && w.size > 1 -> {
                    // An optional third word becomes the Range header, such as bytes=0-99.
                    val r = page.request(Page.proxied(w[1]), headers = w.getOrNull(2)?.let { mapOf("Range" to it) } ?: emptyMap())!!
                    println("proxy: ${r.statusCode} ${r.reasonPhrase} ${r.mimeType}")
                    r.responseHeaders.forEach { (k, v) -> println("  $k: $v") }
                    val body = r.data.use { it.readBytes() }
                    // Text-like MIME types print as text; anything else prints only as a byte
                    // count.
                    println(if (Regex("text|mpegurl|json|xml").containsMatchIn(r.mimeType)) String(body) else "(${body.size} bytes)")
                }
                // A blank line splits into one empty word and is skipped silently.
                w[0].isNotEmpty() -> println("? $usage")
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val r = JUnitCore.runClasses(Start::class.java)
            r.failures.forEach { println(it.trace) }
            System.exit(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
