/*
 * Adds one menu item per custom server, labelled "name (ipAddress)"; clicking it selects that
 * server, then calls connectOrDisconnect.
 */
package net.synoro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.window.MenuScope
import net.synoro.shared.data.model.CustomServer
import net.synoro.shared.viewmodel.MainViewModel

@Composable
internal fun MenuScope.CustomServerMenuItems(customServers: State<List<CustomServer>>, viewModel: MainViewModel) {
    // Reading the State's value during composition re-runs this loop whenever the server list
    // changes.
    customServers.value.forEach { server ->
        val label = server.name + " (" + server.ipAddress + ")"
        Item(text = label, onClick = {
            viewModel.selectCustomServer(server)
            viewModel.connectOrDisconnect()
        })
    }
}
