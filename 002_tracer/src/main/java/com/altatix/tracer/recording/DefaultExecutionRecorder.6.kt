package com.altatix.tracer.recording

import com.altatix.client.response.RecorderProducerResponse
import com.altatix.tracer.TracerException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.newSingleThreadContext
import tools.jackson.databind.JsonNode

class DefaultExecutionRecorder(
    // Directory holding tracer/recorder.json; null when nothing is written.
    private val home: Path?,

    // The clock.
    private val now: () -> Long,
) : ExecutionRecorder, RecorderListener {

    companion object {
        private const val MAX_PRODUCERS = 32
    }

    private val scope = CoroutineScope(newSingleThreadContext("recorder") + Job())
    private val overflowed = AtomicInteger(0)

    private val recordingsById = ConcurrentHashMap<String, Recording>()
    private val connections = LinkedHashMap<String, RecorderConnection>()
    private val kept = ArrayList<Recording>()

    // Callers waiting for a connection from a given pid to say hello.
    private val awaited = HashMap<Long, CompletableDeferred<RecorderConnection>>()

    override fun close() {
        // A failed delete is ignored so the scope is still cancelled.
        runCatching {
            home?.let { Files.deleteIfExists(it.resolve("tracer/recorder.json")) }
        }
        scope.cancel()
    }

    
    /**
     * An unknown id becomes a 404 rather than a null.
     */
    private fun held(id: String): Recording = recordingsById[id] ?: throw TracerException(404, "That recording is gone.")

    private fun find(id: String): Recording = held(id)

    // Dispatches one line a client sent, by its "type".
    private suspend fun line(input: Input.Line) {
        // Hello is handled before the connection lookup, since that lookup only finds a connection
        // after its hello.
        val type = input.line.path("type").asString("")
        when (type) {
            "hello" -> {
                joined(input.connection, input.line)
                return
            }
        }
        val connection = connections[input.connection]
        // Lines from a connection that never said hello, or is gone, are ignored.
        if (connection == null || connection.gone) return
        when (type) {
            "sources" -> {
                for (manifest in input.line.path("sources")) SourceVersion.read(manifest)?.let { keep(connection, it) }
            }
            "producer" -> {
                producer(connection, input.line)
                return
            }
            "status" -> {
                status(connection, input.line)
                return
            }
            "batch" -> {
                // The counter is read and reset only when input.dropped is zero; otherwise it
                // carries over to a later batch.
                batch(connection, input.line, input.dropped > 0 || overflowed.getAndSet(0) > 0)
                return
            }
        }
    }

    // Registers a connection from its hello line and hands it a waiting recording, if one matches.
    private suspend fun joined(id: String, hello: JsonNode) {
        val kind = hello.path("kind").asString("")
        val name = hello.path("name").asString("").ifEmpty { "program" }
        val root = hello.path("root").asString("")
        val urls = hello.path("urls").mapNotNull { it.asString(null) }
        val pid = hello.path("pid").asLong(0L)
        val runtime = hello.path("runtime").asString("")
        val version = hello.path("version").asString("")
        val capabilities = hello.path("capabilities").mapNotNull { it.asString(null) }
        val note: String? = hello.path("note").asString(null)
        val connectedAt = now()
        // An empty tag becomes null, so an untagged connection never claims a recording by tag.
        val tag = hello.path("tag").asString("").take(80).ifEmpty { null }
        val connection = RecorderConnection(id, kind, name, root, urls, pid, runtime, version, capabilities, note, connectedAt, tag)
        connections[id] = connection
        // Removing the waiter means it is completed at most once; a hello without a pid uses 0.
        awaited.remove(connection.pid)?.complete(connection)

        // A waiting recording is claimed by the same identity, or by the same tag.
        val waiting = kept.firstOrNull { it.state == "waiting" && (it.identity == connection.identity || it.tag != null && it.tag == connection.tag) }

        if (waiting != null) {
            waiting.connection = connection
            waiting.state = "recording"
            waiting.reason = null
            if (connection.whole) waiting.enrolled = null
            control(waiting)
            tell(waiting)
        } else {
            control(connection, null)
        }
        publishAll()
    }

    private suspend fun producer(connection: RecorderConnection, node: JsonNode) {
        val id = node.path("producer").asString("").take(80)
        if (id.isEmpty()) return
        // Each connection keeps at most MAX_PRODUCERS ids; already known ids can still be updated
        // once the limit is reached.
        if (id !in connection.producers && connection.producers.size >= MAX_PRODUCERS) return
        // Any state but "gone", including a missing one, counts as connected.
        val connected = node.path("state").asString("connected") != "gone"
        val known = connection.producers[id]
        // Fields missing from the line keep their previous values, and joinedAt stays at the first
        // sighting.
        connection.producers[id] = RecorderProducerResponse(
            id,
            node.path("generation").asInt(known?.generation ?: 0),
            node.path("title").asString(known?.title.orEmpty()).take(200),
            node.path("url").asString(known?.url.orEmpty()).take(500),
            connected,
            false,
            known?.joinedAt ?: now(),
        )

        // The first connected producer enrolls a recording that is not whole and not yet enrolled.
        following(connection)?.let { recording ->
            if (!connection.whole && recording.enrolled == null && connected) {
                recording.enrolled = id
                control(recording)
            }
            tell(recording)
        }
        publishAll()
    }
}
