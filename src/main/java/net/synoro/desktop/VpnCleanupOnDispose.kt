/*
 * Calls the controller's cleanup once, when the application composition that hosts this effect is
 * disposed.
 */
package net.synoro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
internal fun VpnCleanupOnDispose(vpnController: MacVpnController) = DisposableEffect(Unit) {
    // The Unit key means cleanup runs only when this leaves composition, never on recomposition.
    onDispose {
        vpnController.cleanup()
    }
}
