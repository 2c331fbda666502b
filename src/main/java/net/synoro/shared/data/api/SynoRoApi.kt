/*
 * Fetches the server lists and connection configs from the backend over HTTP with JSON bodies.
 * Each call is a GET against baseUrl plus a fixed path and is decoded into the model type. The
 * caller must call close when it is done, because that releases the client.
 */
package net.synoro.shared.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import net.synoro.shared.data.model.CustomServer
import net.synoro.shared.data.model.Region
import net.synoro.shared.data.model.VlessConfig

/**
 * HTTP client of the SynoRo backend. A non-2xx answer throws.
 */
class SynoRoApi(private val baseUrl: String) {
    /**
     * The CIO engine with expectSuccess = true makes every error status throw, so callers only
     * need a try/catch.
     */
    private val client = HttpClient(CIO) {
        expectSuccess = true
        // ignoreUnknownKeys lets the backend add fields without breaking decoding. A required
        // field that is missing still throws.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
    }

    suspend fun getRegions(): List<Region> = client.get("$baseUrl/regions").body()

    suspend fun getCustomServers(): List<CustomServer> = client.get("$baseUrl/servers").body()

    /**
     * regionId is placed into the path as given, so an id of "de" requests /regions/de/config.
     */
    suspend fun getRegionConfig(regionId: String): VlessConfig = client.get("$baseUrl/regions/$regionId/config").body()

    suspend fun getCustomServerConfig(serverId: Int): VlessConfig = client.get("$baseUrl/servers/$serverId/config").body()

    fun close() = client.close()
}
