/*
 * Keeps the state of the main screen and the tray as read-only StateFlows. Only this class's
 * methods change them. init must run first: it restores the choice the controller saved, reads
 * whether the tunnel is already running, and loads both server lists. selectRegion and
 * selectCustomServer keep at most one of the two selected. connectOrDisconnect then works in the
 * background scope. It fetches a config, starts the tunnel, saves the choice through the
 * controller and reports every outcome in statusText.
 */
package net.synoro.shared.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.synoro.shared.data.api.SynoRoApi
import net.synoro.shared.data.model.CustomServer
import net.synoro.shared.data.model.Region

/**
 * State of the main screen and the tray: the server lists, the selection and the connection.
 */
class MainViewModel(
    private val api: SynoRoApi,
    private val vpnController: VpnController,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later connects can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _regions = MutableStateFlow<List<Region>>(emptyList())
    val regions: StateFlow<List<Region>> = _regions.asStateFlow()
    private val _customServers = MutableStateFlow<List<CustomServer>>(emptyList())
    val customServers: StateFlow<List<CustomServer>> = _customServers.asStateFlow()
    private val _selectedRegion = MutableStateFlow<Region?>(null)
    val selectedRegion: StateFlow<Region?> = _selectedRegion.asStateFlow()
    private val _selectedCustomServer = MutableStateFlow<CustomServer?>(null)
    val selectedCustomServer: StateFlow<CustomServer?> = _selectedCustomServer.asStateFlow()
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()
    private val _isConnecting = MutableStateFlow(false)
    val isConnecting: StateFlow<Boolean> = _isConnecting.asStateFlow()
    private val _statusText = MutableStateFlow("Disconnected")
    val statusText: StateFlow<String> = _statusText.asStateFlow()

    suspend fun init() {
        // The choice saved by the last connect is preselected.
        _selectedRegion.value = vpnController.getActiveRegion()
        // A saved region takes precedence. The saved custom server is only read when no region was
        // saved, so the two selections stay mutually exclusive.
        _selectedCustomServer.value = if (_selectedRegion.value == null) vpnController.getActiveCustomServer() else null
        // This step is independent of the saved choice, so a running tunnel shows "Connected" even
        // if nothing was saved.
        if (vpnController.isVpnRunning()) {
            _isConnected.value = true
            _statusText.value = "Connected"
        }
        // Regions load first. If that call throws, the custom servers are not requested and both
        // lists stay as they were. If only the second call throws, the regions are kept.
        try {
            _regions.value = api.getRegions()
            _customServers.value = api.getCustomServers()
        } catch (e: Exception) {
            _statusText.value = "Failed to load servers: ${e.message}"
        }
    }

    fun selectRegion(region: Region) {
        _selectedRegion.value = region
        _selectedCustomServer.value = null
    }

    fun selectCustomServer(server: CustomServer) {
        _selectedCustomServer.value = server
        _selectedRegion.value = null
    }

    fun connectOrDisconnect() {
        // This return ignores repeated clicks while a connect is in flight, whether they come from
        // the screen or the tray.
        if (_isConnecting.value) return
        // The disconnect path does not set isConnecting. It stops the tunnel, forgets the config
        // and both choices, and only then reports "Disconnected".
        if (_isConnected.value) {
            scope.launch {
                vpnController.stopVpn()
                vpnController.clearActiveConfig()
                vpnController.clearActiveRegion()
                vpnController.clearActiveCustomServer()
                _statusText.value = "Disconnected"
                _isConnected.value = false
            }
            return
        }
        val region = _selectedRegion.value
        val server = _selectedCustomServer.value
        // The region's name wins, because the two selections are never both set through the select
        // methods.
        val name = region?.name ?: server?.name
        if (name == null) {
            _statusText.value = "Select a region or a server first"
            return
        }
        // isConnecting is set synchronously, before the launch, so a second call that arrives
        // before the coroutine starts already returns at the guard.
        _isConnecting.value = true
        _statusText.value = "Connecting to $name..."
        scope.launch {
            try {
                // When region is null, name came from server, so server is non-null on this
                // branch.
                val config = if (region != null) api.getRegionConfig(region.id) else api.getCustomServerConfig(server!!.id)
                vpnController.startVpn(config)
                // The choice is saved only after startVpn returns. A failed start therefore leaves
                // the earlier saved state untouched.
                vpnController.saveActiveConfig(config)
                if (region != null) {
                    vpnController.saveActiveRegion(region)
                    // The other kind of choice is cleared, so init never restores both after a
                    // restart.
                    vpnController.clearActiveCustomServer()
                } else {
                    vpnController.saveActiveCustomServer(server!!)
                    vpnController.clearActiveRegion()
                }
                _statusText.value = "Connected to $name"
                _isConnected.value = true
            } catch (e: Exception) {
                _statusText.value = "Connection to $name failed: ${e.message}"
            } finally {
                // The finally block re-enables connecting whether the attempt succeeded or threw.
                _isConnecting.value = false
            }
        }
    }

    /**
     * Cancels the scope. After this, coroutines from connectOrDisconnect are cancelled and new
     * ones do not run.
     */
    fun onCleared() {
        scope.cancel()
    }
}
