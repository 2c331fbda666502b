/*
 * Composes the desktop window's root content: a launched effect raises the window whenever the
 * trigger counter changes, and the themed body cross-fades between the splash and main screens as
 * showSplash flips.
 */
package net.synoro.desktop

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import net.synoro.shared.ui.theme.HoneycombTheme
import net.synoro.shared.viewmodel.MainViewModel

/**
 * The caller owns showSplash and bringToFrontTrigger as shared MutableState, so writing either
 * from outside recomposes this function.
 */
@Composable
internal fun MainWindowContent(
    window: FrameWindowScope,
    showSplash: MutableState<Boolean>,
    bringToFrontTrigger: MutableState<Int>,
    viewModel: MainViewModel,
) {
    // Keyed on the counter value, so each change reruns bringWindowToFront; it also runs once on first
    // composition.
    LaunchedEffect(bringToFrontTrigger.value) {
        bringWindowToFront(window, bringToFrontTrigger)
    }
    HoneycombTheme {
        // The fade-in (400 ms) and fade-out (300 ms) run at once, so the old screen is fully gone
        // 100 ms before the new one is fully shown.
        AnimatedContent(
            targetState = showSplash.value,
            transitionSpec = {
                fadeIn(tween(400)) togetherWith fadeOut(tween(300))
            },
            label = "splashToMain",
        ) { isSplash ->
            AnimatedMainContent(viewModel)(this, isSplash)
        }
    }
}
