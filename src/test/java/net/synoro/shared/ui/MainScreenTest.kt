package net.synoro.shared.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import net.synoro.ApiServer
import net.synoro.desktop.MacVpnController
import net.synoro.shared.data.api.SynoRoApi
import net.synoro.shared.ui.screens.MainScreen
import net.synoro.shared.ui.theme.HoneycombTheme
import net.synoro.shared.viewmodel.MainViewModel
import net.synoro.useTempHome
import org.junit.Rule
import org.junit.Test

class MainScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun choosingARegionAndConnectShowsTheConnection() = ApiServer().use { server ->
        useTempHome()
        val controller = MacVpnController()
        val viewModel = MainViewModel(SynoRoApi(server.url), controller)
        runBlocking { viewModel.init() }
        rule.setContent { HoneycombTheme { MainScreen(viewModel) } }

        rule.onNodeWithText("Germany (2 servers)", substring = true).performClick()
        rule.onNodeWithText("Connect").performClick()
        rule.waitUntil(15_000) { viewModel.isConnected.value }
        rule.onNodeWithText("Connected to Germany").assertIsDisplayed()
        rule.onNodeWithText("Disconnect").assertIsDisplayed()
        controller.cleanup()
    }
}
