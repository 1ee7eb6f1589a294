/*
 * Finds LG webOS TVs on the local network and installs a bundled IPK onto a chosen one over its
 * developer-mode SSH service. scan and install each run on their own thread and report only
 * through event, which passes a JSON object to the page's App.lgEvent on the UI thread. install
 * emits a step event before each stage and ends with exactly one done or error event. The busy
 * flag is the only state shared between calls.
 */
package com.dalbemex.hayyatv

import android.content.Context
import android.net.wifi.WifiManager
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session
import org.json.JSONArray
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL

/**
 * Installs the Hayya TV webOS app on an LG TV directly from the phone:
 *   fetch TV RSA key -> SFTP upload IPK -> install via appInstallService ->
 *   launch -> read devmode token.
 *
 * All work runs on background threads and reports JSON events back to the page
 * via App.lgEvent(...).
 */
object LgTv {

    const val APP_ID = "com.dalbemex.hayyatv"
    private const val IPK_ASSET = "lg/hayyatv.ipk"
    /**
     * Set on entry to install and cleared in its finally block, so a second install call during a
     * run returns at once and emits no event.
     */
    @Volatile private var busy = false

    // --- discovery: UPnP/SSDP M-SEARCH for the LG webOS second-screen service ---
    // Holds a WiFi multicast lock while listening for responses.
    fun scan(a: MainActivity) {
        Thread {
            val wifi = a.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val lock = wifi.createMulticastLock("hayya-lg")
            val found = LinkedHashMap<String, String>() // ip -> name
            var sock: DatagramSocket? = null
            try {
                // Non-reference-counted, so the single release in finally frees the lock however
                // many times acquire ran.
                lock.setReferenceCounted(false)
                lock.acquire()
                // The 1 s receive timeout wakes the loop below each second so it can recheck the
                // deadline even when no TV answers.
                sock = DatagramSocket().apply { soTimeout = 1000 }
                val msg = ("M-SEARCH * HTTP/1.1\r\n" +
                    "HOST: 239.255.255.250:1900\r\n" +
                    "MAN: \"ssdp:discover\"\r\n" +
                    "MX: 2\r\n" +
                    "ST: urn:lge-com:service:webos-second-screen:1\r\n\r\n").toByteArray()
                // Setting hayyatv.ssdp points runs and tests at this machine instead of the group.
                val group = InetAddress.getByName(System.getProperty("hayyatv.ssdp") ?: "239.255.255.250")
                // Three identical datagrams go out, and any repeated answers are dropped by the
                // per-IP check below.
                repeat(3) { sock.send(DatagramPacket(msg, msg.size, group, 1900)) }
                val end = System.currentTimeMillis() + 4500
                val buf = ByteArray(4096)
                // The deadline is checked only between receives, so a slow friendlyName fetch, up
                // to 2.5 s connect plus 2.5 s read, can stretch the scan past 4.5 s.
                while (System.currentTimeMillis() < end) {
                    try {
                        val p = DatagramPacket(buf, buf.size)
                        sock.receive(p)
                        val resp = String(p.data, 0, p.length)
                        val ip = p.address.hostAddress ?: continue
                        // The first response from an address wins, and later ones are ignored even
                        // if they carry a different location.
                        if (found.containsKey(ip)) continue
                        // Case-insensitive and multiline, so a LOCATION or Location header on any
                        // line matches. Its URL is the first non-space run after the colon.
                        val loc = Regex("(?im)^location:\\s*(\\S+)").find(resp)?.groupValues?.get(1)
                        // Falls back to "LG TV" when there is no location header, the fetch fails
                        // or the XML has no friendlyName.
                        found[ip] = friendlyName(loc) ?: "LG TV"
                    } catch (_: SocketTimeoutException) { /* keep listening */ }
                }
            } catch (e: Exception) {
                event(a, JSONObject().put("t", "error").put("step", "scan")
                    .put("msg", e.message ?: "scan"))
                // The finally block still closes the socket and releases the lock, and no scan
                // event is sent after an error.
                return@Thread
            } finally {
                sock?.close()
                try { lock.release() } catch (_: Exception) {}
            }
            // Sent even when nothing answered, as a scan event with an empty tvs array.
            val arr = JSONArray()
            for ((ip, name) in found) arr.put(JSONObject().put("ip", ip).put("name", name))
            event(a, JSONObject().put("t", "scan").put("tvs", arr))
        }.start()
    }

    private fun friendlyName(loc: String?): String? {
        if (loc == null) return null
        return try {
            val xml = (URL(loc).openConnection() as HttpURLConnection).run {
                connectTimeout = 2500; readTimeout = 2500
                inputStream.bufferedReader().use { it.readText() }
            }
            // Takes the first friendlyName element by regex, with no XML parsing, and trims
            // surrounding whitespace.
            Regex("<friendlyName>([^<]+)</friendlyName>").find(xml)?.groupValues?.get(1)?.trim()
        } catch (_: Exception) { null }
    }

    // --- install ---
    fun install(a: MainActivity, ip: String, passphrase: String, name: String) {
        if (busy) return
        busy = true
        Thread {
            var ses: Session? = null
            try {
                step(a, "key")
                val privateKey = fetchKey(ip)

                step(a, "connect")
                val jsch = JSch()
                // The downloaded key bytes are registered under the name "webos", with the trimmed
                // passphrase used to decrypt them.
                jsch.addIdentity("webos", privateKey, null, passphrase.trim().toByteArray())
                ses = jsch.getSession("prisoner", ip, 9922).apply {
                    setConfig("StrictHostKeyChecking", "no")
                    setConfig("server_host_key",
                        "ssh-ed25519,ecdsa-sha2-nistp256,rsa-sha2-512,rsa-sha2-256,ssh-rsa")
                    setConfig("PubkeyAcceptedAlgorithms", "rsa-sha2-512,rsa-sha2-256,ssh-rsa")
                    setTimeout(20000)
                    connect(20000)
                }

                step(a, "upload")
                val sftp = ses.openChannel("sftp") as ChannelSftp
                sftp.connect(15000)
                // A failed mkdir is ignored, but a failed put below still throws and ends the
                // install with an error event.
                try { sftp.mkdir("/media/developer/temp") } catch (_: Exception) { /* may exist */ }
                a.assets.open(IPK_ASSET).use { stream ->
                    sftp.put(stream, "/media/developer/temp/hayyatv.ipk")
                }
                sftp.disconnect()

                step(a, "install")
                // Uses luna-send-pub when it is executable, else luna-send. The 130000 ms exec
                // timeout is set above the 120000 passed to luna-send.
                val install = exec(ses,
                    "L=/usr/bin/luna-send-pub; [ -x \$L ] || L=/usr/bin/luna-send; " +
                        "\$L -n 6 -w 120000 -f luna://com.webos.appInstallService/dev/install " +
                        "'{\"id\":\"$APP_ID\",\"ipkUrl\":\"/media/developer/temp/hayyatv.ipk\",\"subscribe\":true}'",
                    130000)
                // For example, output holding "returnValue": false together with "installed"
                // passes, while "returnValue": false alone throws with the first 300 characters of
                // the output.
                if (install.contains("\"failed\"") || install.contains("FAILED_IPKG") ||
                    (install.contains("\"returnValue\": false") && !install.contains("installed"))) {
                    throw Exception("install: " + install.take(300))
                }
                // Reached only when the install check passed, so a failed install leaves the IPK
                // in the temp folder.
                exec(ses, "rm -f /media/developer/temp/hayyatv.ipk", 10000)

                step(a, "launch")
                exec(ses,
                    "L=/usr/bin/luna-send-pub; [ -x \$L ] || L=/usr/bin/luna-send; " +
                        "\$L -n 1 luna://com.webos.applicationManager/launch '{\"id\":\"$APP_ID\"}'",
                    20000)

                step(a, "token")
                // The file's trimmed contents go to the page unchanged as the token of the done
                // event.
                val token = exec(ses, "cat /var/luna/preferences/devmode_enabled", 10000).trim()
                event(a, JSONObject().put("t", "done").put("ip", ip).put("name", name).put("token", token))
            } catch (e: JSchException) {
                val m = e.message ?: ""
                // Classified by message text: auth or key-decoding failures map to "pass", refused
                // or timed-out connections to "devmode" and anything else to "ssh".
                val st = when {
                    m.contains("Auth fail", true) || m.contains("passphrase", true) ||
                        m.contains("invalid privatekey", true) -> "pass"
                    m.contains("refused", true) || m.contains("timeout", true) -> "devmode"
                    else -> "ssh"
                }
                event(a, JSONObject().put("t", "error").put("step", st).put("msg", m))
            } catch (e: KeyServerException) {
                event(a, JSONObject().put("t", "error").put("step", "keyserver").put("msg", e.message ?: ""))
            } catch (e: Exception) {
                event(a, JSONObject().put("t", "error").put("step", "other")
                    .put("msg", e.message ?: e.javaClass.simpleName))
            } finally {
                // Runs after every outcome, so busy is always cleared and the next install can
                // start.
                try { ses?.disconnect() } catch (_: Exception) {}
                busy = false
            }
        }.start()
    }

    private class KeyServerException(msg: String) : Exception(msg)

    // Downloads the TV's SSH private key from its key server on port 9991.
    private fun fetchKey(ip: String): ByteArray {
        /**
         * A KeyServerException is rethrown as is, and any other failure, such as a timeout or
         * unreachable host, is wrapped so install reports it under step "keyserver".
         */
        return try {
            val conn = URL("http://$ip:9991/webos_rsa").openConnection() as HttpURLConnection
            conn.connectTimeout = 6000; conn.readTimeout = 6000
            // Any status other than 200, such as 404, becomes "HTTP 404" in the error message.
            if (conn.responseCode != 200) throw KeyServerException("HTTP ${conn.responseCode}")
            conn.inputStream.use { it.readBytes() }
        } catch (e: KeyServerException) { throw e }
        catch (e: Exception) { throw KeyServerException(e.message ?: "key server") }
    }

    // Run an exec channel, returning combined stdout and stderr. Stops when the channel
    // closes, an "installed"/"failed" reply arrives, or the timeout passes.
    private fun exec(s: Session, cmd: String, timeoutMs: Long): String {
        val ch = s.openChannel("exec") as ChannelExec
        ch.setCommand(cmd)
        val out = ch.inputStream; val err = ch.errStream
        ch.connect(15000)
        val sb = StringBuilder()
        val buf = ByteArray(4096)
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Reads only bytes already available, so the loop never blocks and stays bounded by
            // the deadline. stdout and stderr are appended into one buffer.
            while (out.available() > 0) { val n = out.read(buf); if (n < 0) break; sb.append(String(buf, 0, n)) }
            while (err.available() > 0) { val n = err.read(buf); if (n < 0) break; sb.append(String(buf, 0, n)) }
            // Breaks only once the channel is closed and stdout is drained, so trailing output is
            // not lost.
            if (ch.isClosed && out.available() == 0) break
            // Applies to every command run here, not only the install, so output holding either
            // word ends collection early.
            if (sb.contains("\"installed\"") || sb.contains("\"failed\"")) break
            Thread.sleep(150)
        }
        ch.disconnect()
        // A timeout raises no error and returns whatever was collected, possibly an empty string.
        return sb.toString()
    }

    private fun step(a: MainActivity, s: String) =
        event(a, JSONObject().put("t", "step").put("step", s))

    private fun event(a: MainActivity, o: JSONObject) {
        // Backslashes are doubled and single quotes escaped so the JSON survives the single-quoted
        // JS literal. For example, \" in the JSON becomes \\" in the script, which the literal
        // turns back into \" before JSON.parse.
        val json = o.toString().replace("\\", "\\\\").replace("'", "\\'")
        a.runOnUiThread {
            a.web.evaluateJavascript("window.App && App.lgEvent && App.lgEvent(JSON.parse('$json'))", null)
        }
    }
}
