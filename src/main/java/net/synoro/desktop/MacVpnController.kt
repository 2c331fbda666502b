/*
 * Starts and stops a local xray process on macOS, points every enabled network service's system
 * SOCKS proxy at it, and keeps the active config, region and custom server as small JSON files.
 * The app folder under the user's Library is created on first use, and bundled binaries are copied
 * there when the object is built. startVpn writes the xray config, launches xray, records its pid,
 * checks port 10808 and then turns the system proxy on. stopVpn and cleanup undo this in reverse
 * order: proxy first, then the process, killed both by handle and by the saved pid file.
 */
package net.synoro.desktop

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.synoro.shared.data.model.CustomServer
import net.synoro.shared.data.model.Region
import net.synoro.shared.data.model.VlessConfig
import net.synoro.shared.util.XrayConfigGenerator
import net.synoro.shared.viewmodel.VpnController

/**
 * macOS VpnController implementation.
 *
 * - Runs the bundled xray binary with the generated config
 * - Xray is expected to listen on a SOCKS5 proxy at 127.0.0.1:10808
 * - macOS system SOCKS5 proxy is set via `networksetup`
 */
class MacVpnController : VpnController {

    /**
     * Created lazily on first access, which is the init block's binary extraction; mkdirs makes
     * the whole path if missing.
     */
    private val appDir: File by lazy {
        File(System.getProperty("user.home"), "Library/Application Support/SynoRo").also { it.mkdirs() }
    }

    private var xrayProcess: Process? = null
    @Volatile private var running = false
    private var savedProxyInterfaces: List<String> = emptyList()

    init {
        extractBundledBinaries()
    }

    /**
     * A second call while running first runs stopVpn, so the old xray process and proxy settings
     * are torn down before the new config file overwrites the old one.
     */
    override suspend fun startVpn(config: VlessConfig) = withContext(Dispatchers.IO) {
        if (running) stopVpn()

        // 1. Write Xray config
        val xrayConfigFile = File(appDir, "xray_config.json")
        xrayConfigFile.writeText(XrayConfigGenerator.generate(config))

        // 2. Start Xray
        val xrayBinary = File(appDir, "xray").absolutePath
        xrayProcess = ProcessBuilder(xrayBinary, "run", "-c", xrayConfigFile.absolutePath)
            .redirectErrorStream(true)
            .directory(appDir)
            .start()
        // The pid is saved to a file so the stop paths can still send kill to it through the pid
        // file, in addition to the in-memory Process handle.
        val xrayPid = xrayProcess?.pid() ?: -1L
        File(appDir, "xray.pid").writeText(xrayPid.toString())
        println("SynoRo: Xray started (pid=$xrayPid)")

        // Drain xray output
        xrayProcess?.inputStream?.let { stream ->
            Thread({ stream.bufferedReader().forEachLine { println("Xray: $it") } }, "xray-log").apply {
                isDaemon = true; start()
            }
        }

        // 3. Wait for Xray to start and verify SOCKS5 proxy is listening
        Thread.sleep(2000)
        // After a fixed two second wait, lsof output for port 10808 is searched for the word
        // LISTEN; no match means xray is treated as failed.
        val check = ProcessBuilder("lsof", "-i", ":10808").start()
        val lsofOut = check.inputStream.bufferedReader().readText()
        check.waitFor()
        // On failure the system proxy has not been touched yet, running stays false and the
        // exception reaches the caller of startVpn.
        if (!lsofOut.contains("LISTEN")) {
            println("SynoRo: ERROR - Xray is not listening on port 10808")
            xrayProcess?.destroyForcibly()
            xrayProcess = null
            throw IllegalStateException("Xray failed to start SOCKS5 proxy")
        }

        // 4. Set macOS system SOCKS5 proxy via networksetup
        enableSystemProxy()

        // Set only after the proxy step, so isVpnRunning reports true only once every step has
        // passed.
        running = true
        println("SynoRo: VPN connected via SOCKS5 proxy for ${config.address}:${config.port}")
    }

    /**
     * Runs whether or not running is true; the proxy is switched off before xray is killed so
     * traffic is not left aimed at a closed port.
     */
    override suspend fun stopVpn() = withContext(Dispatchers.IO) {
        println("SynoRo: Stopping VPN...")

        // 1. Disable system SOCKS5 proxy
        disableSystemProxy()

        // 2. Stop Xray
        xrayProcess?.destroyForcibly()
        xrayProcess = null
        val pidFile = File(appDir, "xray.pid")
        if (pidFile.exists()) {
            // The kill command uses the pid read from the file; any failure here is ignored and
            // the file is still deleted.
            try { ProcessBuilder("kill", pidFile.readText().trim()).start().waitFor() } catch (_: Exception) {}
            pidFile.delete()
        }

        running = false
        println("SynoRo: VPN stopped")
    }

    /**
     * Works on the service list read at call time, not savedProxyInterfaces.
     */
    private fun disableSystemProxy() {
        val interfaces = getActiveNetworkServices()
        for (iface in interfaces) {
            exec(networksetup(), "-setsocksfirewallproxystate", iface, "off")
            // Empty host and port strings clear the stored proxy address after the state is set to
            // off.
            exec(networksetup(), "-setsocksfirewallproxy", iface, "", "")
            println("SynoRo: SOCKS5 proxy disabled and cleared on '$iface'")
        }
        savedProxyInterfaces = emptyList()
    }

    private fun networksetup(): String = "/usr/sbin/networksetup"

    /**
     * The host and port are set before the state is switched on, for each enabled service.
     */
    private fun enableSystemProxy() {
        val interfaces = getActiveNetworkServices()
        for (iface in interfaces) {
            exec(networksetup(), "-setsocksfirewallproxy", iface, "127.0.0.1", "10808")
            exec(networksetup(), "-setsocksfirewallproxystate", iface, "on")
            println("SynoRo: SOCKS5 proxy enabled on '$iface'")
        }
        savedProxyInterfaces = interfaces
    }

    /**
     * networksetup prints a header line starting with "An asterisk" and marks disabled services
     * with a leading asterisk, so the filter keeps only enabled service names; if the command
     * cannot run, the list falls back to Wi-Fi alone.
     */
    private fun getActiveNetworkServices(): List<String> {
        return try {
            val proc = ProcessBuilder(networksetup(), "-listallnetworkservices").start()
            val lines = proc.inputStream.bufferedReader().readLines()
            proc.waitFor()
            lines.filter { !it.startsWith("*") && !it.startsWith("An asterisk") && it.isNotBlank() }
        } catch (_: Exception) { listOf("Wi-Fi") }
    }

    /**
     * Waits for each command to exit but ignores its exit code; only exceptions from starting or
     * waiting are logged.
     */
    private fun exec(vararg cmd: String) {
        try {
            ProcessBuilder(*cmd).start().waitFor()
        } catch (e: Exception) {
            println("SynoRo: exec failed: ${cmd.joinToString(" ")}: ${e.message}")
        }
    }

    /**
     * Blocking and not suspend, so it runs on the calling thread; unlike stopVpn it does nothing
     * unless running is true.
     */
    fun cleanup() {
        if (!running) return
        disableSystemProxy()
        xrayProcess?.destroyForcibly()
        xrayProcess = null
        val pidFile = File(appDir, "xray.pid")
        if (pidFile.exists()) {
            try { ProcessBuilder("kill", pidFile.readText().trim()).start().waitFor() } catch (_: Exception) {}
            pidFile.delete()
        }
        running = false
        println("SynoRo: Cleanup complete - VPN stopped, proxy disabled")
    }

    override fun isVpnRunning(): Boolean = running

    /**
     * Only missing files are copied, so files already in appDir are never overwritten; only the
     * two programs get the executable bit, the .dat files stay plain data.
     */
    private fun extractBundledBinaries() {
        val binaries = listOf("xray", "hev-socks5-tunnel", "geoip.dat", "geosite.dat")
        for (name in binaries) {
            val target = File(appDir, name)
            if (!target.exists()) {
                val resource = javaClass.getResourceAsStream("/bin/$name")
                if (resource != null) {
                    resource.use { input -> target.outputStream().use { output -> input.copyTo(output) } }
                    if (name == "xray" || name == "hev-socks5-tunnel") target.setExecutable(true)
                    println("SynoRo: Extracted $name to ${target.absolutePath}")
                } else {
                    println("SynoRo: WARNING - bundled binary '$name' not found in resources")
                }
            }
        }
    }

    // --- Config persistence ---

    override fun saveActiveConfig(config: VlessConfig) {
        // Every value goes through writeJson, so strings are quoted, booleans and numbers are
        // written bare.
        writeJson(File(appDir, "active_config.json"), mapOf("address" to config.address, "port" to config.port, "uuid" to config.uuid, "publicKey" to config.publicKey, "shortId" to config.shortId, "sni" to config.sni, "flow" to config.flow, "security" to config.security, "allowInsecure" to config.allowInsecure, "name" to config.name))
    }

    override fun getActiveConfig(): VlessConfig? {
        val map = readJson(File(appDir, "active_config.json")) ?: return null
        // Missing or wrongly typed fields fall back to defaults; for example a file without a port
        // yields 443, and one without security yields reality.
        return VlessConfig(address = map["address"] as? String ?: "", port = (map["port"] as? Number)?.toInt() ?: 443, uuid = map["uuid"] as? String ?: "", publicKey = map["publicKey"] as? String ?: "", shortId = map["shortId"] as? String ?: "", sni = map["sni"] as? String ?: "", flow = map["flow"] as? String ?: "", security = map["security"] as? String ?: "reality", allowInsecure = map["allowInsecure"] as? Boolean ?: false, name = map["name"] as? String ?: "VPN")
    }

    override fun clearActiveConfig() { File(appDir, "active_config.json").delete() }

    override fun saveActiveRegion(region: Region) {
        writeJson(File(appDir, "active_region.json"), mapOf("id" to region.id, "name" to region.name, "flag" to region.flag, "server_count" to region.serverCount))
    }

    override fun getActiveRegion(): Region? {
        // A missing server_count, or one that is not a number, becomes 0.
        val map = readJson(File(appDir, "active_region.json")) ?: return null
        return Region(id = map["id"] as? String ?: "", name = map["name"] as? String ?: "", flag = map["flag"] as? String ?: "", serverCount = (map["server_count"] as? Number)?.toInt() ?: 0)
    }

    override fun clearActiveRegion() { File(appDir, "active_region.json").delete() }

    override fun saveActiveCustomServer(server: CustomServer) {
        writeJson(File(appDir, "active_custom_server.json"), mapOf("id" to server.id, "name" to server.name, "ip_address" to server.ipAddress, "is_active" to server.isActive))
    }

    override fun getActiveCustomServer(): CustomServer? {
        val map = readJson(File(appDir, "active_custom_server.json")) ?: return null
        // is_active is read as a number, and a missing value becomes 1.
        return CustomServer(id = (map["id"] as? Number)?.toInt() ?: 0, name = map["name"] as? String ?: "", ipAddress = map["ip_address"] as? String ?: "", isActive = (map["is_active"] as? Number)?.toInt() ?: 1)
    }

    override fun clearActiveCustomServer() { File(appDir, "active_custom_server.json").delete() }

    /**
     * Returns null both when the file is absent and when any exception occurs while reading it.
     */
    private fun readJson(file: File): Map<String, Any?>? {
        if (!file.exists()) return null
        return try {
            val text = file.readText().trim()
            val result = mutableMapOf<String, Any?>()
            // Reads only the flat, one-level form that writeJson produces. Entries are split at
            // the comma and line break between them, so commas inside values stay, and keys at the
            // first colon.
            val content = text.removePrefix("{").removeSuffix("}").trim()
            for (entry in content.split(",\n")) {
                val pair = entry.trim()
                if (pair.isEmpty()) continue
                val colonIdx = pair.indexOf(':')
                if (colonIdx < 0) continue
                val key = pair.substring(0, colonIdx).trim().removeSurrounding("\"")
                val rawValue = pair.substring(colonIdx + 1).trim()
                // Typing follows the raw text: "true" becomes Boolean true, a quoted "x" becomes
                // the String x, 1.5 becomes a Double, 443 becomes an Int 443, and a value too big
                // for Int becomes a Long.
                result[key] = when {
                    rawValue == "true" -> true; rawValue == "false" -> false; rawValue == "null" -> null
                    rawValue.startsWith("\"") -> rawValue.removeSurrounding("\"")
                    rawValue.contains('.') -> rawValue.toDoubleOrNull() ?: rawValue
                    else -> rawValue.toIntOrNull() ?: rawValue.toLongOrNull() ?: rawValue
                }
            }
            result
        } catch (_: Exception) { null }
    }

    /**
     * Output looks like {"id": "eu", "server_count": 3} with each entry on its own line after a
     * comma and two spaces, the form readJson splits on; values other than String, Boolean and
     * Number are quoted through toString, and write errors are silently dropped.
     */
    private fun writeJson(file: File, map: Map<String, Any>) {
        try {
            val entries = map.entries.joinToString(",\n  ") { (k, v) ->
                when (v) {
                    is String -> "\"$k\": \"$v\""
                    is Boolean, is Number -> "\"$k\": $v"
                    else -> "\"$k\": \"$v\""
                }
            }
            file.writeText("{\n  $entries\n}")
        } catch (_: Exception) {}
    }
}
