/*
 * Defines what MainViewModel needs from the platform. The tunnel operations suspend. Three small
 * stores, for the config, the region and the custom server, are saved on connect, read back by
 * init and cleared on disconnect.
 */
package net.synoro.shared.viewmodel

import net.synoro.shared.data.model.CustomServer
import net.synoro.shared.data.model.Region
import net.synoro.shared.data.model.VlessConfig

/**
 * Platform VPN backend: starts and stops the tunnel and remembers the active choice.
 */
interface VpnController {
    /**
     * The view model calls this before it saves anything. Throwing here marks the connect as
     * failed, and the view model then saves nothing.
     */
    suspend fun startVpn(config: VlessConfig)
    suspend fun stopVpn()
    /**
     * This is not a suspend function, because init queries it directly.
     */
    fun isVpnRunning(): Boolean
    fun saveActiveConfig(config: VlessConfig)
    fun getActiveConfig(): VlessConfig?
    fun clearActiveConfig()
    fun saveActiveRegion(region: Region)
    fun getActiveRegion(): Region?
    fun clearActiveRegion()
    fun saveActiveCustomServer(server: CustomServer)
    fun getActiveCustomServer(): CustomServer?
    fun clearActiveCustomServer()
}
