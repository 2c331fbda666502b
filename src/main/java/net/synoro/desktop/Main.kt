/*
 * Starts the desktop app. It builds the VPN controller, the API client and the view model once,
 * outside composition, and then opens a tray icon and a main window that share them. The
 * application block holds three pieces of UI state: whether the window is visible, whether the
 * splash is showing, and a counter for bringing the window to the front. Both the tray menu and
 * the window content receive this state. Two one-shot effects start the view model and time the
 * splash, and a dispose effect calls the controller's cleanup when the application composition
 * ends.
 */
package net.synoro.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import net.synoro.shared.data.api.SynoRoApi
import net.synoro.shared.viewmodel.MainViewModel

fun main() {
    val vpnController = MacVpnController()
    val api = SynoRoApi(System.getProperty("synoro.api.url", "http://localhost:8765"))
    // These objects are built before application, so recomposition never recreates them and the
    // tray and window always share one view model.
    val viewModel = MainViewModel(api, vpnController)

    application {
        val isWindowVisible = remember { mutableStateOf(true) }
        val showSplash = remember { mutableStateOf(true) }
        // This counter starts at 0. MainWindowContent reads it, and the UI test relies on a value
        // of 0 never touching the window.
        val bringToFrontTrigger = remember { mutableStateOf(0) }
        val regions = viewModel.regions.collectAsState()
        val customServers = viewModel.customServers.collectAsState()
        val statusText by viewModel.statusText.collectAsState()
        val isConnected by viewModel.isConnected.collectAsState()
        val isConnecting by viewModel.isConnecting.collectAsState()
        val icon = painterResource("logo.png")

        // A Unit key runs each effect once for the life of the application composition. The two
        // effects run side by side, so the splash timer does not wait for the servers to load.
        LaunchedEffect(Unit) { initViewModel(viewModel) }
        LaunchedEffect(Unit) { hideSplashAfterDelay(showSplash) }
        VpnCleanupOnDispose(vpnController)

        // TrayMenuContent returns a menu builder, which is applied straight away to the tray's
        // menu scope through (this).
        Tray(icon = icon, tooltip = "SynoRo", menu = {
            TrayMenuContent(
                statusText, isConnected, viewModel, isConnecting, vpnController, api, this@application,
                regions, customServers, isWindowVisible, bringToFrontTrigger,
            )(this)
        })
        // Closing the window only hides it; Quit in the tray ends the app.
        Window(
            onCloseRequest = { isWindowVisible.value = false },
            visible = isWindowVisible.value,
            title = "SynoRo",
            icon = icon,
        ) {
            MainWindowContent(this, showSplash, bringToFrontTrigger, viewModel)
        }
    }
}
