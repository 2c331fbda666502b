/*
 * Turns one VlessConfig into a pretty-printed Xray JSON document. The inbound is always the same:
 * a local SOCKS listener. The outbound copies the server's address, port, user id and flow, and
 * then adds a security block chosen by config.security. The JSON builder escapes every value, so a
 * quote in a field such as publicKey stays inside its string. The MacVpnControllerTest checks the
 * key order and the values against exact JSON strings, so renaming or reordering keys here breaks
 * those tests.
 */
package net.synoro.shared.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import net.synoro.shared.data.model.VlessConfig

/**
 * Builds the Xray config: a SOCKS inbound on 127.0.0.1:10808 and a VLESS outbound to the server.
 */
object XrayConfigGenerator {
    private val json = Json { prettyPrint = true }

    fun generate(config: VlessConfig): String = json.encodeToString(JsonObject.serializer(), buildJsonObject {
        putJsonArray("inbounds") {
            add(buildJsonObject {
                // The listener is bound to loopback only, on the fixed port 10808. The controller
                // test checks this port once the VPN has started.
                put("tag", "socks-in"); put("listen", "127.0.0.1"); put("port", 10808); put("protocol", "socks")
                // udp: true lets SOCKS clients also relay UDP through the tunnel.
                putJsonObject("settings") { put("udp", true) }
            })
        }
        putJsonArray("outbounds") {
            add(buildJsonObject {
                // The outbound tag is the config's display name, for example "Frankfurt".
                put("tag", config.name); put("protocol", "vless")
                putJsonObject("settings") {
                    putJsonArray("vnext") {
                        add(buildJsonObject {
                            put("address", config.address); put("port", config.port)
                            putJsonArray("users") {
                                // A VLESS user always gets encryption "none". The flow is copied
                                // from the server config as given, for example "xtls-rprx-vision".
                                add(buildJsonObject { put("id", config.uuid); put("encryption", "none"); put("flow", config.flow) })
                            }
                        })
                    }
                }
                putJsonObject("streamSettings") {
                    // The network is always tcp. The security string is written out as received,
                    // even when it is neither "reality" nor "tls".
                    put("network", "tcp"); put("security", config.security)
                    // Only "reality" or "tls" adds a settings block, and any other value adds
                    // none. For example, security = "tls" with allowInsecure = true gives
                    // tlsSettings {"serverName":…,"allowInsecure":true}, with no realitySettings.
                    when (config.security) {
                        "reality" -> putJsonObject("realitySettings") {
                            put("serverName", config.sni); put("publicKey", config.publicKey); put("shortId", config.shortId)
                            // The REALITY fingerprint is always "chrome", whatever the backend
                            // sends.
                            put("fingerprint", "chrome")
                        }
                        "tls" -> putJsonObject("tlsSettings") {
                            put("serverName", config.sni); put("allowInsecure", config.allowInsecure)
                        }
                    }
                }
            })
        }
    })
}
