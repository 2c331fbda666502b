/*
 * Builds the tray icon's context menu from state captured at construction: a disabled status line,
 * then disconnect, connect submenus or a disabled waiting item, then window and quit actions. The
 * show/hide item flips the shared visibility state and increments the counter that
 * bringWindowToFront requires above zero before raising the window. Quit cleans up the VPN
 * controller, view model and API client, in that order, before exiting the application.
 */
package net.synoro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope

import net.synoro.shared.data.api.SynoRoApi
import net.synoro.shared.data.model.CustomServer
import net.synoro.shared.data.model.Region
import net.synoro.shared.viewmodel.MainViewModel

/**
 * Tray context-menu content.
 */
internal class TrayMenuContent(
    private val statusText: String,
    private val isConnected: Boolean,
    private val viewModel: MainViewModel,
    private val isConnecting: Boolean,
    private val vpnController: MacVpnController,
    private val api: SynoRoApi,
    private val application: ApplicationScope,
    private val regions: State<List<Region>>,
    private val customServers: State<List<CustomServer>>,
    private val isWindowVisible: MutableState<Boolean>,
    private val bringToFrontTrigger: MutableState<Int>,
) {
    @Composable
    operator fun invoke(tray: MenuScope) {
        // Status line
        tray.Item(text = statusText, enabled = false, onClick = {})
        tray.Separator()

        // Connect/Disconnect
        if (isConnected) {
            tray.Item(text = "Disconnect", onClick = {
                viewModel.connectOrDisconnect()
            })
        } else if (!isConnecting) {
            // Each submenu appears only when its list is non-empty, so with neither list loaded
            // the menu offers no connect entry.
            if (regions.value.isNotEmpty()) {
                tray.Menu("Connect to Region") {
                    RegionMenuItems(regions, viewModel)
                }
            }
            if (customServers.value.isNotEmpty()) {
                tray.Menu("Connect to Server") {
                    CustomServerMenuItems(customServers, viewModel)
                }
            }
        } else {
            tray.Item(text = "Connecting...", enabled = false, onClick = {})
        }

        tray.Separator()
        // The counter is incremented only when the window becomes visible, so hiding never
        // triggers a raise.
        tray.Item(
            text = if (isWindowVisible.value) "Hide Window" else "Show Window",
            onClick = {
                isWindowVisible.value = !isWindowVisible.value
                if (isWindowVisible.value) bringToFrontTrigger.value++
            },
        )
        tray.Item(text = "Quit", onClick = {
            vpnController.cleanup()
            viewModel.onCleared()
            api.close()
            application.exitApplication()
        })
    }
}
