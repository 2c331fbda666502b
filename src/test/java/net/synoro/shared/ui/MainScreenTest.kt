/*
 * Drives the real main window content against a local backend and a real controller. It checks the
 * splash title, then clicks a region and Connect and waits until the view model reports a
 * connection. The labels asserted here must match the texts in MainScreen and MainViewModel.
 */
package net.synoro.shared.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.runBlocking
import net.synoro.ApiServer
import net.synoro.desktop.MacVpnController
import net.synoro.desktop.MainWindowContent
import net.synoro.shared.data.api.SynoRoApi
import net.synoro.shared.viewmodel.MainViewModel
import net.synoro.useTempHome
import org.junit.Rule
import org.junit.Test

class MainScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun afterTheSplashChoosingARegionAndConnectShowsTheConnection() = ApiServer().use { server ->
        useTempHome()
        val controller = MacVpnController()
        val viewModel = MainViewModel(SynoRoApi(server.url), controller)
        // init runs before the content is set, so the region list is already loaded when the
        // screen first draws.
        runBlocking { viewModel.init() }
        val showSplash = mutableStateOf(true)
        val bringToFrontTrigger = mutableStateOf(0)
        // With the trigger at 0 the window is never touched, so the test needs none.
        val noWindow = object : FrameWindowScope { override val window get() = error("no window") }
        rule.setContent { MainWindowContent(noWindow, showSplash, bringToFrontTrigger, viewModel) }
        rule.onNodeWithText("SynoRo").assertIsDisplayed()
        // Hiding the splash through the shared state swaps in the main screen.
        showSplash.value = false

        // The flag prefix comes before the name in the label, so only a substring match finds
        // "Germany (2 servers)".
        rule.onNodeWithText("Germany (2 servers)", substring = true).performClick()
        rule.onNodeWithText("Connect").performClick()
        // The connect runs in the view model's scope, so the test polls the flow for up to 15 s.
        rule.waitUntil(15_000) { viewModel.isConnected.value }
        rule.onNodeWithText("Connected to Germany").assertIsDisplayed()
        rule.onNodeWithText("Disconnect").assertIsDisplayed()
        // This test composes no VpnCleanupOnDispose, so it calls cleanup itself.
        controller.cleanup()
    }
}
