/*
 * Gives tests an isolated home folder, a port probe and a local backend process. useTempHome must
 * run before a MacVpnController is built for the folder to take effect.
 */
package net.synoro

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/** Points user.home at a new temporary folder, so MacVpnController works in a folder of its own. */
internal fun useTempHome(): File =
    Files.createTempDirectory("synoro-home").toFile().also { System.setProperty("user.home", it.path) }

/**
 * The app folder lies under the given home. Tests read the files the controller writes here.
 */
internal fun appDir(home: File) = File(home, "Library/Application Support/SynoRo")

/**
 * This tries a TCP connection to loopback. Any failure, such as a refused connection, counts as
 * not listening.
 */
internal fun isListening(port: Int) = try { Socket("127.0.0.1", port).close(); true } catch (_: Exception) { false }

/** The API stand-in (stubs/api_server.py) on a free local port. */
internal class ApiServer : AutoCloseable {
    /**
     * Binding to port 0 makes the system pick a free port, which is read and then released before
     * the script is started on it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * python3 must be on the PATH. The script's output goes to the test's own console.
     */
    private val process = ProcessBuilder("python3", "stubs/api_server.py", "$port").inheritIO().start()
    val url = "http://localhost:$port"

    init {
        var tries = 0
        // This polls every 100 ms, up to 100 times, so it waits about 10 s. It returns without
        // error even if the server never starts listening.
        while (!isListening(port) && tries++ < 100) Thread.sleep(100)
    }

    override fun close() = process.destroy()
}
