/*
 * Tests the desktop controller against real files in a temporary home: starting and stopping the
 * tunnel, failing without the xray file, and saving, reading and clearing the stored choice. It
 * also pins the exact JSON that XrayConfigGenerator writes for reality and for tls. Every
 * controller test calls useTempHome first, so each one gets an empty app folder of its own. The
 * tunnel tests use the real port 10808, so they cannot run next to anything else that uses that
 * port.
 */
package net.synoro.desktop

import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.synoro.appDir
import net.synoro.isListening
import net.synoro.shared.data.model.CustomServer
import net.synoro.shared.data.model.Region
import net.synoro.shared.data.model.VlessConfig
import net.synoro.shared.util.XrayConfigGenerator
import net.synoro.useTempHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class MacVpnControllerTest {
    /**
     * This shared reality config is copied with small changes where a test needs a variant.
     */
    private val config = VlessConfig(
        address = "fra1.vpn.example.net", port = 443, uuid = "6f1c2d7e", publicKey = "pk1", shortId = "a1b2",
        sni = "www.example.com", flow = "xtls-rprx-vision", security = "reality", allowInsecure = false, name = "Frankfurt",
    )

    @Test
    fun connectStartsXrayOnTheSocksPortAndDisconnectStopsIt() = runBlocking {
        val dir = appDir(useTempHome())
        val controller = MacVpnController()
        // Starting the VPN writes xray_config.json and xray.pid into the app folder and opens the
        // SOCKS port. All of these are checked below.
        controller.startVpn(config)
        assertTrue(controller.isVpnRunning())
        assertTrue(isListening(10808))
        assertTrue(File(dir, "xray_config.json").readText().contains("fra1.vpn.example.net"))
        assertTrue(File(dir, "xray.pid").exists())

        controller.stopVpn()
        assertFalse(controller.isVpnRunning())
        assertFalse(File(dir, "xray.pid").exists())
        // The wait gives the stopped process time to release the port before the check.
        Thread.sleep(300)
        assertFalse(isListening(10808))
    }

    @Test
    fun connectFailsWhenXrayIsMissing() = runBlocking {
        val dir = appDir(useTempHome())
        val controller = MacVpnController()
        // The xray file is removed after the controller is built, so startVpn has to find it
        // missing.
        File(dir, "xray").delete()
        try {
            controller.startVpn(config)
            // fail throws AssertionError, which is not an Exception, so the empty catch below does
            // not swallow it.
            fail("startVpn should throw without xray")
        } catch (_: Exception) {
        }
        assertFalse(controller.isVpnRunning())
    }

    @Test
    fun generatorWritesRealityOrTlsSettingsBySecurity() {
        // A quote in publicKey checks that the value is escaped and comes back out unchanged.
        val reality = Json.parseToJsonElement(XrayConfigGenerator.generate(config.copy(publicKey = "pk\"1"))).jsonObject
        val inbound = reality["inbounds"]!!.jsonArray[0].jsonObject
        assertEquals("127.0.0.1 10808 socks", listOf("listen", "port", "protocol").joinToString(" ") { inbound[it]!!.jsonPrimitive.content })
        val outbound = reality["outbounds"]!!.jsonArray[0].jsonObject
        // Comparing the whole serialized object pins both the values and the key order of the
        // vnext entry.
        assertEquals(
            """{"address":"fra1.vpn.example.net","port":443,"users":[{"id":"6f1c2d7e","encryption":"none","flow":"xtls-rprx-vision"}]}""",
            outbound["settings"]!!.jsonObject["vnext"]!!.jsonArray[0].toString(),
        )
        assertEquals(
            """{"serverName":"www.example.com","publicKey":"pk\"1","shortId":"a1b2","fingerprint":"chrome"}""",
            outbound["streamSettings"]!!.jsonObject["realitySettings"].toString(),
        )

        // Switching security to tls must drop realitySettings and write only serverName and
        // allowInsecure.
        val tls = Json.parseToJsonElement(XrayConfigGenerator.generate(config.copy(security = "tls", allowInsecure = true)))
        val stream = tls.jsonObject["outbounds"]!!.jsonArray[0].jsonObject["streamSettings"]!!.jsonObject
        assertNull(stream["realitySettings"])
        assertEquals("""{"serverName":"www.example.com","allowInsecure":true}""", stream["tlsSettings"].toString())
    }

    @Test
    fun activeConfigRegionAndServerAreSavedReadAndCleared() {
        useTempHome()
        val controller = MacVpnController()
        val region = Region(id = "de", name = "Germany", flag = "DE", serverCount = 2)
        val server = CustomServer(id = 7, name = "Home", ipAddress = "203.0.113.10", isActive = 0)
        assertNull(controller.getActiveConfig())
        // A changed port and allowInsecure prove the values come back from storage rather than
        // from the fixture.
        controller.saveActiveConfig(config.copy(port = 8443, allowInsecure = true))
        controller.saveActiveRegion(region)
        controller.saveActiveCustomServer(server)
        // Data-class equality compares every field of what was saved with what was read back.
        assertEquals(config.copy(port = 8443, allowInsecure = true), controller.getActiveConfig())
        assertEquals(region, controller.getActiveRegion())
        assertEquals(server, controller.getActiveCustomServer())

        controller.clearActiveConfig()
        controller.clearActiveRegion()
        controller.clearActiveCustomServer()
        assertNull(controller.getActiveConfig())
        assertNull(controller.getActiveRegion())
        assertNull(controller.getActiveCustomServer())
    }
}
