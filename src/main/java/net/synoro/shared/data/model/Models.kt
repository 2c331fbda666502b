/*
 * Holds the JSON shapes the backend returns. The field names must match the JSON keys unless they
 * are renamed with SerialName.
 */
package net.synoro.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VlessConfig(
    val address: String,
    val port: Int,
    val uuid: String,
    val publicKey: String,
    val shortId: String,
    val sni: String,
    val flow: String,
    val security: String,
    val allowInsecure: Boolean,
    val name: String,
)

@Serializable
data class Region(
    val id: String,
    val name: String,
    val flag: String,
    @SerialName("server_count") val serverCount: Int,
)

@Serializable
data class CustomServer(
    val id: Int,
    val name: String,
    @SerialName("ip_address") val ipAddress: String,
    @SerialName("is_active") val isActive: Int,
)
