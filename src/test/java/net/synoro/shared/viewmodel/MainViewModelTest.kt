/*
 * Runs MainViewModel against one shared local backend and real controllers in temporary homes. The
 * tests cover loading the lists, a full connect and disconnect with the choice remembered across a
 * new view model, and the status texts for no selection, an unknown region and an unreachable
 * backend. The expected ids, counts, names and addresses are the data this backend serves.
 */
package net.synoro.shared.viewmodel

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.synoro.ApiServer
import net.synoro.desktop.MacVpnController
import net.synoro.shared.data.api.SynoRoApi
import net.synoro.shared.data.model.Region
import net.synoro.useTempHome
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MainViewModelTest {
    companion object {
        /**
         * One backend process serves every test in the class and is closed after the last one.
         */
        private val server = ApiServer()

        @JvmStatic @AfterClass
        fun stopServer() = server.close()
    }

    @Test
    fun initLoadsRegionsAndServersFromTheApi() = runBlocking {
        useTempHome()
        val viewModel = MainViewModel(SynoRoApi(server.url), MacVpnController())
        viewModel.init()
        // Regions keep the order the backend sends: "de" with 2 servers, then "nl" with 1.
        assertEquals(listOf("de" to 2, "nl" to 1), viewModel.regions.value.map { it.id to it.serverCount })
        assertEquals("203.0.113.10", viewModel.customServers.value.single().ipAddress)
    }

    @Test
    fun connectToServerIsRememberedAndDisconnectForgetsIt() = runBlocking {
        useTempHome()
        val controller = MacVpnController()
        val viewModel = MainViewModel(SynoRoApi(server.url), controller)
        viewModel.init()
        viewModel.selectCustomServer(viewModel.customServers.value.single())
        viewModel.connectOrDisconnect()
        withTimeout(15_000) { viewModel.isConnected.first { it } }
        // The status line uses the selected server's name, here "Home office".
        assertEquals("Connected to Home office", viewModel.statusText.value)
        assertEquals("203.0.113.10", controller.getActiveConfig()?.address)

        // A new start preselects the remembered server.
        val restarted = MainViewModel(SynoRoApi(server.url), controller)
        restarted.init()
        // Only the server was saved, so init restores it and leaves the region unselected.
        assertEquals(7, restarted.selectedCustomServer.value?.id)
        assertNull(restarted.selectedRegion.value)

        // The original view model is still connected, so calling it again takes the disconnect
        // path.
        viewModel.connectOrDisconnect()
        withTimeout(15_000) { viewModel.isConnected.first { !it } }
        assertFalse(controller.isVpnRunning())
        assertNull(controller.getActiveCustomServer())
        assertNull(controller.getActiveConfig())
    }

    @Test
    fun failuresEndInTheStatusLine() = runBlocking {
        useTempHome()
        val viewModel = MainViewModel(SynoRoApi(server.url), MacVpnController())
        viewModel.connectOrDisconnect()
        // With nothing selected the method returns at once and sets the status synchronously, so
        // no wait is needed.
        assertEquals("Select a region or a server first", viewModel.statusText.value)

        // The backend knows no region "xx", so fetching its config throws and the connect fails.
        viewModel.selectRegion(Region(id = "xx", name = "Nowhere", flag = "", serverCount = 0))
        viewModel.connectOrDisconnect()
        // The test waits for the finally block to clear isConnecting, which signals that the
        // attempt has ended.
        withTimeout(15_000) { viewModel.isConnecting.first { !it } }
        assertTrue(viewModel.statusText.value.startsWith("Connection to Nowhere failed"))
        assertFalse(viewModel.isConnected.value)

        // Nothing listens on port 1, so getRegions throws and the error goes to the status line.
        val apiDown = MainViewModel(SynoRoApi("http://localhost:1"), MacVpnController())
        apiDown.init()
        assertTrue(apiDown.statusText.value.startsWith("Failed to load servers"))
        assertTrue(apiDown.regions.value.isEmpty())
    }
}
