package com.altatix.tracer.sidecar

import com.altatix.client.Json
import com.altatix.tracer.adapter.SourceGone

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.HexFormat
import java.util.concurrent.ConcurrentHashMap

/**
 * The launch-backend rendezvous: one loopback listener a launched JVM's agent dials back into.
 *
 * A launch mints a token with [expect] and hands it to the agent; the agent sends it back in its
 * `hello`, and [onJoin] receives that connection as a live [AgentSource]. Loopback-only, and a hello
 * bearing an unknown token is dropped without ever reaching the handler.
 */
class LaunchServer(private val onJoin: (launch: String, hello: AgentHello, AgentSource) -> Unit) : AutoCloseable {

    /**
     * Port 0 picks a free port, with a backlog of 16 pending connections.
     */
    private val server = ServerSocket(0, 16, InetAddress.getLoopbackAddress())
    private val tokens = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()

    /** "host:port" the agent dials back to. */
    val address: String = "127.0.0.1:${server.localPort}"

    init {
        Thread({ accept() }, "tracer-launch-accept").apply { isDaemon = true; start() }
    }

    /** Mints a random token that lets an agent join as [launch]. */
    fun expect(launch: String): String {
        // 16 random bytes give a 32-character hex token.
        val token = ByteArray(16).also(random::nextBytes)
        val hex = HexFormat.of().formatHex(token)
        tokens[hex] = launch
        return hex
    }

    /** Drops every token minted for [launch]. */
    fun forget(launch: String) {
        tokens.entries.removeIf { it.value == launch }
    }

    private fun accept() {
        while (!server.isClosed) {
            // Accept errors are skipped; the loop ends once close shuts the server.
            val socket = runCatching { server.accept() }.getOrNull() ?: continue
            // One stalled peer must not hold up the rest: read each hello on its own thread.
            Thread({ handshake(socket) }, "tracer-launch-join").apply { isDaemon = true; start() }
        }
    }

    private fun handshake(socket: Socket) {
        try {
            // Bound the wait for a hello to five seconds so a silent peer frees its thread.
            socket.soTimeout = 5_000
            val reader = socket.getInputStream().bufferedReader()
            val hello = Json.mapper.readValue(
                reader.readLine() ?: throw SourceGone("no hello"), AgentHello::class.java
            )
            // Tokens are not consumed here; one stays valid until forget drops it.
            val launch = tokens[hello.token] ?: throw SourceGone("unknown token")
            // Once joined, a read may block up to sixty seconds before timing out.
            socket.soTimeout = 60_000
            onJoin(launch, hello, AgentSource(socket, reader))
        } catch (e: Exception) {
            // Any failure, including one thrown by onJoin, closes the socket.
            runCatching { socket.close() }
        }
    }

    override fun close() {
        runCatching { server.close() }
    }
}
