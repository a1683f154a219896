/*
 * The constructor blocks until the WebSocket opens. call then gives each request the next id,
 * parks a future under it in pending and waits. Meanwhile the Listener, on the socket's thread,
 * completes that future from the answer with the same id. pending and closed are shared between
 * callers and the listener, and gone fails every waiting call once the socket closes, errs or is
 * closed here.
 */
package com.altatix.tracer.adapter.node

import com.altatix.client.Json
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong
import tools.jackson.databind.JsonNode

/** Where a Node inspector listens, and the socket of its target. */
data class InspectorEndpoint(val host: String, val port: Int, val webSocket: URI)

/** One Chrome DevTools Protocol connection: calls by id, answered in order of arrival. */
class Cdp(socket: URI) : AutoCloseable {
    private val ids = AtomicLong()
    private val pending = ConcurrentHashMap<Long, CompletableFuture<JsonNode>>()
    @Volatile private var closed: String? = null

    /**
     * Construction throws if the socket is not open within ten seconds.
     */
    private val ws: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .buildAsync(socket, Listener())
        .get(10, TimeUnit.SECONDS)

    private inner class Listener : WebSocket.Listener {
        // Collects a message sent in several frames until the last one arrives.
        private val text = StringBuilder()

        override fun onText(socket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            text.append(data)
            if (last) {
                val message = runCatching { Json.mapper.readTree(text.toString()) }.getOrNull()
                text.setLength(0)
                // Messages without an id, such as events, are dropped, and so is text that is not
                // JSON.
                message?.get("id")?.asLong()?.let { id ->
                    val answer = pending.remove(id)
                    val error = message.get("error")
                    // An error answer fails the call with its message, or with the whole error
                    // object when it has no message. An answer without a result gives an empty
                    // object.
                    if (error != null) answer?.completeExceptionally(IOException(error.get("message")?.asString() ?: error.toString()))
                    else answer?.complete(message.get("result") ?: Json.mapper.createObjectNode())
                }
            }
            // Asks for the next message; without this request the listener would receive nothing
            // more.
            socket.request(1)
            return null
        }

        override fun onClose(socket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
            gone("The inspector closed the connection.")
            return null
        }

        override fun onError(socket: WebSocket, error: Throwable) {
            gone("The inspector connection failed: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    private fun gone(why: String) {
        closed = why
        pending.values.forEach { it.completeExceptionally(IOException(why)) }
        pending.clear()
    }

    /** Calls [method] and answers its `result`; throws on an error answer, a timeout or a closed socket. */
    fun call(method: String, params: Map<String, Any?> = emptyMap(), timeoutMs: Long = 10_000): JsonNode {
        closed?.let { throw IOException(it) }
        val id = ids.incrementAndGet()
        val answer = CompletableFuture<JsonNode>()
        // The future is registered before sending, so an answer that arrives at once still finds
        // it.
        pending[id] = answer
        try {
            // Only one send runs at a time, because the socket refuses a new send while another is
            // still under way.
            synchronized(ws) { ws.sendText(Json.write(mapOf("id" to id, "method" to method, "params" to params)), true).join() }
            return answer.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            throw IOException("$method was not answered in $timeoutMs ms.")
        } catch (e: java.util.concurrent.ExecutionException) {
            throw e.cause ?: e
        } finally {
            // A call that timed out leaves no future behind, and its late answer is then ignored.
            pending.remove(id)
        }
    }

    override fun close() {
        gone("Closed.")
        runCatching { ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(2, TimeUnit.SECONDS) }
        ws.abort()
    }
}
