package net.synoro.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

import kotlinx.coroutines.delay

/**
 * Brings the window to front when triggered from the tray menu.
 * Sets always-on-top briefly while bringing the window forward.
 */
internal suspend fun bringWindowToFront(
    frameWindow: FrameWindowScope,
    bringToFrontTrigger: MutableState<Int>,
) {
    // Zero means no tray request yet, so the initial state does nothing.
    if (bringToFrontTrigger.value > 0) {
        frameWindow.window.isAlwaysOnTop = true
        frameWindow.window.toFront()
        frameWindow.window.requestFocus()
        // Always-on-top is held briefly, then cleared so the window is not left pinned.
        delay(100)
        frameWindow.window.isAlwaysOnTop = false
    }
}
