// Stand-in for an LG webOS TV in developer mode, which these machines lack: it answers SSDP discovery, serves the
// developer key on 9991 and takes SSH/SFTP as `prisoner` on 9922 with the luna-send calls that LgTv makes.
// A folder of its own stands for the TV's file system; "installing" checks the package and records its id.
package stubs

import com.sun.net.httpserver.HttpServer
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.command.AbstractCommandSupport
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class StandInTv(val host: String = "127.0.0.1", val name: String = "LG TV") {
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val passphrase = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
    val token = UUID.randomUUID().toString().replace("-", "")
    val installed: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val root: Path = Files.createTempDirectory("lgtv")
    private val ssdp = DatagramSocket(null)
    private val http = HttpServer.create(InetSocketAddress(host, 9991), 0)
    private val ssh = SshServer.setUpDefaultServer()

    fun start(): StandInTv {
        Files.createDirectories(root.resolve("media/developer/temp"))
        Files.createDirectories(root.resolve("var/luna/preferences"))
        Files.writeString(root.resolve("var/luna/preferences/devmode_enabled"), token)
        val key = ByteArrayOutputStream().also {
            val enc = OpenSSHKeyEncryptionContext().apply { password = passphrase; cipherName = "AES"; cipherType = "256" }
            OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(keys, "webos", enc, it)
        }.toByteArray()
        val desc = "<root><device><friendlyName>$name</friendlyName></device></root>".toByteArray()
        for ((path, body) in listOf("/webos_rsa" to key, "/desc.xml" to desc)) http.createContext(path) { x ->
            x.sendResponseHeaders(200, body.size.toLong()); x.responseBody.use { it.write(body) }
        }
        http.start()
        ssh.host = host
        ssh.port = 9922
        ssh.keyPairProvider = SimpleGeneratorHostKeyProvider().apply { algorithm = "RSA" }
        ssh.setPublickeyAuthenticator { user, k, _ -> user == "prisoner" && KeyUtils.compareKeys(k, keys.public) }
        ssh.subsystemFactories = listOf(SftpSubsystemFactory())
        ssh.fileSystemFactory = VirtualFileSystemFactory(root)
        ssh.setCommandFactory { _, cmd -> Luna(cmd) }
        ssh.start()
        ssdp.reuseAddress = true
        ssdp.bind(InetSocketAddress(host, 1900))
        thread(isDaemon = true, name = "ssdp") {
            val buf = ByteArray(2048)
            while (!ssdp.isClosed) try {
                val p = DatagramPacket(buf, buf.size).also { ssdp.receive(it) }
                if (!String(p.data, 0, p.length).let { it.startsWith("M-SEARCH") && ST in it }) continue
                val r = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: $ST\r\nUSN: uuid:$token::$ST\r\n" +
                    "LOCATION: http://$host:9991/desc.xml\r\n\r\n").toByteArray()
                ssdp.send(DatagramPacket(r, r.size, p.socketAddress))
            } catch (_: Exception) {}
        }
        return this
    }

    fun stop() {
        ssdp.close(); http.stop(0); ssh.stop(true)
    }

    private fun file(path: String) = root.resolve(path.trim().removePrefix("/"))

    /** The shell commands LgTv sends: luna-send install and launch, rm -f, cat. */
    private inner class Luna(cmd: String) : AbstractCommandSupport(cmd, null) {
        override fun run() {
            val id = Regex("\"id\":\"([^\"]+)\"").find(command)?.groupValues?.get(1)
            val reply = when {
                "appInstallService/dev/install" in command -> {
                    val ipk = file(Regex("\"ipkUrl\":\"([^\"]+)\"").find(command)?.groupValues?.get(1) ?: "")
                    val ok = id != null && Files.isRegularFile(ipk) &&
                        Files.newInputStream(ipk).use { String(it.readNBytes(8)) } == "!<arch>\n"
                    // Installing only checks that the ipkUrl file starts with the ar archive
                    // signature and records the id; nothing is unpacked or run, and launch only
                    // reports whether that id was recorded, whereas a real TV installs and starts
                    // the app.
                    if (ok) installed += id
                    "{\"id\":\"$id\",\"details\":{\"state\":\"${if (ok) "installed" else "failed"}\"},\"returnValue\":$ok}\n"
                }
                "applicationManager/launch" in command -> "{\"returnValue\":${id in installed}}\n"
                command.startsWith("rm -f ") -> { Files.deleteIfExists(file(command.substring(6))); "" }
                command.startsWith("cat ") -> Files.readString(file(command.substring(4)))
                else -> null
            }
            // Any command other than these four fails with 127 and "sh: not found", where a real
            // TV's shell would run it.
            if (reply == null) { errorStream.write("sh: not found\n".toByteArray()); errorStream.flush(); onExit(127); return }
            outputStream.write(reply.toByteArray())
            outputStream.flush()
            onExit(0)
        }
    }

    companion object {
        const val ST = "urn:lge-com:service:webos-second-screen:1"

        /** Arguments: address (default 127.0.0.1), then the friendly name. */
        @JvmStatic
        fun main(args: Array<String>) {
            val tv = StandInTv(args.getOrElse(0) { "127.0.0.1" }, args.drop(1).joinToString(" ").ifEmpty { "LG TV" }).start()
            println("Stand-in LG TV \"${tv.name}\" on ${tv.host} (SSDP 1900, key server 9991, SSH 9922)")
            println("Passphrase: ${tv.passphrase}")
        }
    }
}
