/*
 * Shows the main screen. It has a status line, a region list, a custom-server list and one button
 * that connects or disconnects. Every value comes from the view model's state flows, so any change
 * the view model makes, including one started from the tray, redraws this screen. Clicking a row
 * sends the selection back to the view model. That clears the other list's selection, so at most
 * one row is highlighted across both lists.
 */
package net.synoro.shared.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import net.synoro.shared.viewmodel.MainViewModel

@Composable
fun MainScreen(viewModel: MainViewModel) {
    val regions by viewModel.regions.collectAsState()
    val customServers by viewModel.customServers.collectAsState()
    val selectedRegion by viewModel.selectedRegion.collectAsState()
    val selectedCustomServer by viewModel.selectedCustomServer.collectAsState()
    val isConnected by viewModel.isConnected.collectAsState()
    val isConnecting by viewModel.isConnecting.collectAsState()
    val statusText by viewModel.statusText.collectAsState()

    // Padding is applied before verticalScroll, so the 16 dp inset stays fixed while the content
    // scrolls inside it.
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(16.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(statusText, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        Text("Regions", style = MaterialTheme.typography.labelLarge)
        regions.forEach { region ->
            ServerRow("${region.flag} ${region.name} (${region.serverCount} servers)", region == selectedRegion) {
                viewModel.selectRegion(region)
            }
        }
        Spacer(Modifier.height(12.dp))
        Text("Custom servers", style = MaterialTheme.typography.labelLarge)
        customServers.forEach { server ->
            ServerRow("${server.name} (${server.ipAddress})", server == selectedCustomServer) {
                viewModel.selectCustomServer(server)
            }
        }
        Spacer(Modifier.height(16.dp))
        // The button is disabled while a connect is in progress, which matches the early return in
        // connectOrDisconnect.
        Button(onClick = { viewModel.connectOrDisconnect() }, enabled = !isConnecting) {
            Text(if (isConnected) "Disconnect" else "Connect")
        }
    }
}

/**
 * Draws one clickable list row. It is highlighted with the primary container colours when selected
 * and transparent otherwise.
 */
@Composable
private fun ServerRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onBackground,
        modifier = Modifier.fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .clickable(onClick = onClick).padding(8.dp),
    )
}
