/*
 * Draws the bundled logo.png resource as an image, passing the caller's modifier through so the
 * caller decides its size and placement.
 */
package net.synoro.desktop

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

/**
 * The app logo: a placeholder image (one honey-coloured hexagon), also the tray and window icon.
 */
@Composable
internal fun AppLogo(modifier: Modifier = Modifier) {
    Image(painter = painterResource("logo.png"), contentDescription = "SynoRo", modifier = modifier)
}
