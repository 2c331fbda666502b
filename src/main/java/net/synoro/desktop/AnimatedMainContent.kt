/*
 * Picks the screen for the window's animated content: a splash screen with the 56 dp app logo
 * while isSplash is true, else the main screen driven by the view model held from construction.
 */
package net.synoro.desktop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.synoro.shared.ui.screens.MainScreen
import net.synoro.shared.ui.screens.SplashScreen
import net.synoro.shared.viewmodel.MainViewModel

/**
 * Routes the animated content between splash and main screen.
 */
internal class AnimatedMainContent(
    private val viewModel: MainViewModel,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        isSplash: Boolean,
    ) {
        if (isSplash) {
            SplashScreen(content = { AppLogo(modifier = Modifier.size(56.dp)) })
        } else {
            // Only this branch uses the view model.
            MainScreen(viewModel)
        }
    }
}
