/*
 * Coordinates execution recordings of running programs whose recorders connect back through a
 * RecorderLink. It attaches or launches recorders, tracks each connection and its producers, and
 * files their event batches into per-recording event logs. All mutable bookkeeping is owned by one
 * coroutine that drains a bounded inbox: link callbacks post lines, disconnects and collector
 * stops there, and the public suspend methods run their work there through ask. A recording moves
 * from waiting or recording to stopping, then to stopped, and finally to discarded, and control
 * messages tell its connection which session, epoch and producers to send. Each recording's own
 * status flow is updated by tell, while publishAll rebuilds the combined list under a rising
 * revision; starting a recording first finishes every recording that is still live.
 */
package com.altatix.tracer.recording

import com.altatix.client.Json
import com.altatix.client.request.RecordingStartRequest
import com.altatix.client.response.RecordedSourceResponse
import com.altatix.client.response.RecorderProducerResponse
import com.altatix.client.response.RecorderTargetResponse
import com.altatix.client.response.RecordingLaneResponse
import com.altatix.client.response.RecordingLossResponse
import com.altatix.client.response.RecordingResponse
import com.altatix.client.response.RecordingTargetsResponse
import com.altatix.client.response.RecordingsResponse
import com.altatix.eventlog.EventLog
import com.altatix.eventlog.LogLimits
import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Running
import com.altatix.notification.Work
import com.altatix.tracer.TracerException
import com.altatix.tracer.host.SourceResolver
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.plus
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.databind.JsonNode

/**
 * root and files are read again on every use, so the open folder and its file list may change
 * between calls. now defaults to a monotonic millisecond clock, so its values only mean something
 * as differences and order. close cancels scope, including a scope the caller supplied.
 */
class DefaultExecutionRecorder(
    private val link: RecorderLink,
    private val root: () -> Path,
    private val files: () -> List<String>,
    private val notifier: Notifier = Notifier.NONE,
    private val home: Path? = null,
    artifactHome: Path = RecorderArtifacts.defaultHome(),
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val historyBytes: Long = HISTORY_BYTES,
    private val stopDrainMs: Long = STOP_DRAIN_MS,
    private val attachWaitMs: Long = ATTACH_WAIT_MS,
    artifact: ((String) -> ByteArray)? = null,
) : ExecutionRecorder, RecorderListener {
    private val artifacts = artifact
        ?.let { RecorderArtifacts(artifactHome, it) }
        ?: RecorderArtifacts(artifactHome)
    // Used only by source() to match a recorded source version against the open folder's files.
    private val matcher = SourceMatcher(root, SourceResolver(root, files))

    // Exposes the list that publishAll replaces; updates that tell makes alone reach it only at
    // the next publishAll (see list()).
    override val recordings: StateFlow<RecordingsResponse>
        get() = state
    // Bounded inbox; lines that do not fit are counted in overflowed instead of waiting.
    private val inbox = Channel<Input>(INBOX)
    // Lines dropped because the inbox was full.
    private val overflowed = AtomicInteger()
    // The only collection read off the inbox loop: recording(), list(), status(), read(), follow()
    // and source() look recordings up here from any thread. That is why it is concurrent while the
    // other collections are not.
    private val recordingsById = ConcurrentHashMap<String, Recording>()
    private val state = MutableStateFlow(RecordingsResponse(emptyList()))
    // Collector connections by id.
    private val connections = mutableMapOf<String, RecorderConnection>()
    // Recordings in creation order, oldest first: pruning in create forgets from the front, and
    // publishAll lists them newest first.
    private val kept = mutableListOf<Recording>()
    // Attach waits keyed by the pid, or browser helper id, that the joining hello line is expected
    // to report; joined completes and removes the entry.
    private val awaited = HashMap<Long, CompletableDeferred<RecorderConnection>>()
    // Counter behind the ids r1, r2 and so on; it only rises, so an id is not reused within one
    // instance.
    private var ids = 0
    // Bytes of source versions held across all connections, checked against SOURCE_BYTES by keep
    // and given back by release.
    private var sourceBytes = 0L
    // Endpoint last written to recorder.json; publish skips the write while it is unchanged, and
    // collectorStopped clears it.
    private var published: CollectorEndpoint? = null
    // Rises on every publishAll, so consumers can tell a newer list from an older one.
    private var revision = 0L

    init {
        // Registers before the loop is launched; lines that arrive first simply wait in the
        // buffered inbox.
        link.listen(this)
        // Single consumer of the inbox; a failing input is logged and the loop goes on.
        scope.launch {
            // Because only this loop touches connections, kept, awaited and the counters, they
            // need no locks. Code running here must never call ask, because the loop would then
            // wait on work that only it can run.
            for (input in inbox) try {
                when (input) {
                    is Input.Line -> line(input)
                    is Input.Gone -> connectionGone(input.connection, input.reason)
                    is Input.Stopped -> collectorStopped(input.reason)
                    is Input.Ask -> input.run()
                }
            } catch (error: Exception) {
                // Only the exception's class and the first 200 characters of its message are
                // printed; the failed input itself is not retried.
                System.err.println("Execution recorder: ${error::class.simpleName}: ${error.message?.take(200)}")
            }
        }
    }

    override fun line(
        connection: String,
        dropped: Int,
        line: JsonNode,
    ) {
        // Called from the link's threads; trySend never suspends, so a busy loop costs lines
        // rather than stalling the link. The next batch line is then flagged as following lost
        // lines.
        if (inbox.trySend(Input.Line(connection, dropped, line)).isFailure) overflowed.incrementAndGet()
    }

    override fun gone(
        connection: String,
        reason: String,
    ) {
        // Unlike line, this is not dropped: send suspends in its own coroutine until the inbox has
        // room, so disconnects get through even while lines overflow.
        scope.launch { inbox.send(Input.Gone(connection, reason)) }
    }

    override fun stopped(reason: String) {
        // Posted the same way as gone, so a collector stop is delivered even when the inbox is
        // full.
        scope.launch { inbox.send(Input.Stopped(reason)) }
    }

    // Runs the block on the inbox loop and replies even when the work throws, so a failure
    // surfaces to the caller instead of hanging it.
    private suspend fun <T> ask(block: suspend () -> T): T {
        val result = CompletableDeferred<T>()
        inbox.send(
            Input.Ask {
                try {
                    result.complete(block())
                } catch (error: Throwable) {
                    result.completeExceptionally(error)
                }
            },
        )
        // The caller suspends here, off the loop, until the loop has run block and filled the
        // deferred.
        return result.await()
    }

    override suspend fun targets(): RecordingTargetsResponse {
        // Each call rewrites recorder.json when the collector endpoint differs from the one last
        // written.
        val endpoint = link.collector()
        publish(endpoint)
        // Package scanning and launch discovery touch the file system, so they run on the IO
        // dispatcher; only the connection snapshot is taken on the loop.
        val packages = runInterruptible(Dispatchers.IO) { packages() }
        val launches = runInterruptible(Dispatchers.IO) { artifacts.launches(endpoint, packages, root()) }
        return ask {
            RecordingTargetsResponse(
                connections.values.filter { !it.gone }.map { target(it) },
                launches,
                packages,
            )
        }
    }

    override suspend fun arm(tag: String): ArmedRecording {
        // For example, an empty tag or a 90-character one is refused before anything is published
        // or created.
        require(tag.isNotBlank() && tag.length <= 80) { "A run's tag is 1 to 80 characters." }
        val endpoint = link.collector()
        publish(endpoint)
        // Read once here, so the placeholder's root and WTFCODE_TRACE_ROOT name the same folder.
        val root = root()
        // A placeholder entry that carries the tag; marked gone so targets() leaves it out.
        val connection = RecorderConnection(
            id = "armed:$tag",
            kind = "run",
            name = tag,
            root = root?.toString().orEmpty(),
            urls = emptyList(),
            0L,
            "",
            "",
            emptyList(),
            null,
            joinedAt = now(),
            tag = tag,
        ).also { it.gone = true }
        // With a tag, create leaves the recording waiting, with no control message and no notifier
        // task. joined later hands it the first connection whose hello carries the same tag.
        val run = ask { create(connection, tag) }
        val packages = runInterruptible(Dispatchers.IO) { packages() }
        return runInterruptible(Dispatchers.IO) {
            // A LinkedHashMap keeps the variables in this order; RUN_WAIT_MS goes out as decimal
            // text, 3000 by default.
            val env = linkedMapOf(
                "WTFCODE_TRACE_ADDR" to endpoint.address,
                "WTFCODE_TRACE_TOKEN" to endpoint.token,
                "WTFCODE_TRACE_TAG" to tag,
                "WTFCODE_TRACE_WAIT" to RUN_WAIT_MS.toString(),
                "WTFCODE_TRACE_VALUES" to "1",
            )
            if (root != null) env["WTFCODE_TRACE_ROOT"] = root.toString()
            // Artifact paths become strings, or null where the artifact lookup returned null;
            // goTool gives a list.
            ArmedRecording(
                recording = run,
                env = env,
                agent = artifacts.agent()?.toString(),
                include = packages,
                nodeImport = artifacts.nodeImport(),
                pythonPath = artifacts.pythonPath()?.toString(),
                goTool = artifacts.goTool().map { it.toString() },
                lldbDriver = artifacts.lldbDriver()?.toString(),
            )
        }
    }

    // A connection is handled first, then a web address; anything else must carry a pid to attach to.
    override suspend fun start(request: RecordingStartRequest): RecordingResponse {
        // A gone or unknown connection id is a 404 and does not fall through to url or pid.
        request.connection?.let { id ->
            return ask { begin(connections[id]?.takeIf { !it.gone } ?: throw TracerException(404, "That program is no longer connected.")) }
        }

        // A blank url counts as absent, so the pid path is tried next.
        request.url?.trim()?.takeIf(String::isNotEmpty)?.let { return openWeb(it, request) }

        val pid = request.pid
            ?: throw TracerException(400, "Say which program to record.")

        val collector = link.collector()
        publish(collector)

        val recorder = runInterruptible(Dispatchers.IO) { artifacts.agent() }
            ?: throw TracerException(503, "The Java agent is not packaged in this build.")

        // Without packages in the request, fall back to those read from the open folder.
        val include = request.include
            .map { it.trim() }.filter(String::isNotEmpty)
            .ifEmpty { runInterruptible(Dispatchers.IO) { packages() } }
        // Reached only when the request named no packages and packages() could derive none from
        // the folder either.
        if (include.isEmpty()) {
            throw TracerException(
                400,
                "Say which packages to record (for example com.shop.*): none could be read from the open folder.",
            )
        }

        // Looked up on the loop because connections is not shared; only the result leaves it.
        val running = ask { connections.values.firstOrNull { it.pid == pid && it.kind == "jvm" && !it.gone } }
        if (running != null) {
            // The recorder is already in this JVM: reuse its connection instead of attaching again.
            return ask { begin(running) }
        }

        val root = root()
        val work = Work("execution-attach", "Recorder attach", root?.toString(), EXECUTION)
        val handle = notifier.begin(work)
        try {
            // The wait is registered before instrument runs, because joined completes an awaited
            // entry as soon as the hello arrives. Registered afterwards, a fast hello would be
            // missed and the call would run into the timeout.
            val joining = ask { CompletableDeferred<RecorderConnection>().also { awaited[pid] = it } }
            return try {
                // Example: address A, token T and packages com.shop.* and org.x.* give
                // addr=A,token=T,include=com.shop.*;org.x.*.
                link.instrument(
                    pid = pid,
                    startedAt = request.startedAt ?: 0L,
                    agent = recorder,
                    options = "addr=${collector.address},token=${collector.token}," +
                        "include=${include.joinToString(";")}",
                )
                // With the default attachWaitMs the recorder has 20 seconds to send its hello; the
                // null from withTimeoutOrNull becomes a 504.
                val joined = withTimeoutOrNull(attachWaitMs) { joining.await() }
                    ?: throw TracerException(
                        504,
                        "The recorder was loaded into that JVM but did not report. It may have no classes " +
                            "matching ${include.joinToString(", ")}.",
                    )
                ask { begin(joined) }
            } finally {
                // remove with a value drops only this call's deferred, so another attach that has
                // since replaced the entry for the same pid keeps its own.
                ask { awaited.remove(pid, joining) }
            }.also { result ->
                handle.done("Recording ${result.target.name}.")
            }
        } catch (cancelled: CancellationException) {
            // Cancellation and interruption close the notifier task as cancelled and are rethrown
            // unchanged; any other failure closes it as failed.
            handle.cancelled()
            throw cancelled
        } catch (cancelled: InterruptedException) {
            handle.cancelled()
            throw cancelled
        } catch (cause: Throwable) {
            handle.failed(FailureReason.of(cause))
            throw cause
        }
    }

    // Opens a browser recording: reuses a known recorder connection, or launches the
    // browser helper and waits for its recorder to join.
    suspend fun openWeb(url: String, request: RecordingStartRequest): RecordingResponse {
        val endpoint = link.collector()
        publish(endpoint)
        val helper = runInterruptible(Dispatchers.IO) { artifacts.webAttach() }
            ?: throw TracerException(503, "The browser recorder is not packaged in this build (run pnpm build in deployable/tracer-vite).")

        // Reuse needs an exact match against the urls a connection reported in its hello.
        ask { connections.values.firstOrNull { !it.gone && url in it.urls } }?.let {
            return ask { begin(it) }
        }

        val handle = notifier.begin(Work("execution-attach", "Recorder attach", root()?.toString(), EXECUTION))
        try {
            // The returned helper id becomes the awaited key, and it is completed by the hello
            // whose pid equals it.
            val helperId = link.openWeb(url, helper, root()?.toString(), request.pid, request.startedAt)
            val deferred = ask { CompletableDeferred<RecorderConnection>().also { awaited[helperId] = it } }
            val response = try {
                // Same 20-second default as start. The awaited entry is removed before any failure
                // is rethrown, and right after a success.
                val opened = withTimeoutOrNull(attachWaitMs) { deferred.await() }
                    ?: throw TracerException(504, "The browser opened but its recorder did not report.")
                ask { begin(opened) }
            } catch (e: Throwable) {
                ask { awaited.remove(helperId, deferred) }
                throw e
            }
            ask { awaited.remove(helperId, deferred) }
            handle.done("Recording ${response.target.name}.")
            return response
        } catch (e: CancellationException) {
            handle.cancelled()
            throw e
        } catch (e: InterruptedException) {
            handle.cancelled()
            throw e
        } catch (e: Throwable) {
            handle.failed(FailureReason.of(e))
            throw e
        }
    }

    override suspend fun stop(id: String): RecordingResponse {
        // stopping only registers the deferred on the loop. Awaiting it outside ask leaves the
        // loop free to take the final batches and the drain deadline that complete it.
        val ended = ask {
            val recording = find(id)
            val deferred = CompletableDeferred<RecordingResponse>()
            stopping(recording, deferred)
            deferred
        }
        return ended.await()
    }

    // Starts a new epoch for a running recording and clears its log and counters.
    override suspend fun fresh(id: String): RecordingResponse = ask {
        val recording = find(id)
        // Only waiting or recording recordings can start afresh; a stopping one is refused like a
        // stopped one.
        if (recording.state != "recording" && recording.state != "waiting") {
            throw TracerException(409, "That recording has stopped.")
        }
        // Raising the epoch makes batches still stamped with the old one count as stale. For
        // example, after epoch 1 becomes 2, a late epoch-1 batch only raises the stale count.
        recording.epoch += 1
        recording.log.clear()
        recording.ledger.reset()
        recording.events = 0L
        recording.overflow = 0L
        recording.collector = 0L
        recording.unreported = 0L
        recording.lanes = 0L
        recording.rejected = 0L
        recording.stale = 0L
        recording.duplicates = 0L
        recording.lastBatchAt = null
        // control sends the new epoch, with no effect when the connection is gone; tell publishes
        // the zeroed counters on the recording's flow.
        control(recording)
        tell(recording)
    }

    override suspend fun enroll(id: String, producer: String): RecordingResponse = ask {
        val recording = find(id)
        val connection = recording.connection
        // A whole connection records all of its producers, so choosing one is refused. The
        // producer must be one this connection has reported, whether or not it is still connected.
        if (connection.whole) {
            throw TracerException(409, "This program is recorded whole.")
        }
        if (producer !in connection.producers) {
            throw TracerException(404, "That tab is not connected.")
        }
        recording.enrolled = producer
        control(recording)
        tell(recording)
    }

    override suspend fun discard(id: String) {
        ask {
            // An unknown id is ignored, so a second discard returns quietly.
            val recording = recordingsById[id] ?: return@ask
            forget(recording)
            publishAll()
        }
    }

    // Read outside the loop from the recording's flow, so it may be newer than the entry in
    // recordings.
    override fun recording(id: String): RecordingResponse = held(id).status.value

    override fun list(): RecordingsResponse {
        // batch calls tell without publishAll, so each entry is refreshed from its recording's
        // live flow. Entries whose recording has since been forgotten keep their last published
        // status.
        val told = state.value
        return told.copy(
            recordings = told.recordings.map { status ->
                recordingsById[status.id]?.status?.value ?: status
            },
        )
    }

    // The flow ends before emitting the first status whose state is Recording.DISCARDED, which
    // forget sets. An unknown id gives an empty flow, not an error.
    override fun status(id: String): Flow<RecordingResponse> =
        recordingsById[id]?.status?.takeWhile { it.state != Recording.DISCARDED } ?: emptyFlow()

    // Runs off the loop against the recording's own log; a gone recording is a 404 through held.
    override fun read(id: String, from: Long, maxBytes: Int): EventPage =
        EventPages.encode(held(id).log.read(from, maxBytes))

    override fun follow(id: String, from: Long, pageBytes: Int): Flow<EventPage> =
        held(id).log.follow(from, pageBytes).map(EventPages::encode)

    override suspend fun source(
        id: String,
        connection: String,
        source: Int,
        text: Boolean,
    ): RecordedSourceResponse {
        // Only checks that the recording still exists. The source is looked up by connection,
        // which stays registered while any kept recording refers to it.
        held(id)
        // A missing connection or source index yields an empty reply with fidelity missing rather
        // than an error.
        val version = ask { connections[connection]?.sources?.get(source) }
            ?: return RecordedSourceResponse(connection, source, "", fidelity = "missing")
        return matcher.match(connection, version, text)
    }

    override fun close() {
        runCatching {
            // A failed delete is ignored so the scope is still cancelled.
            home?.let { Files.deleteIfExists(it.resolve("tracer/recorder.json")) }
        }
        // Cancelling the scope ends the inbox loop and any pending drain deadlines launched in it.
        scope.cancel()
    }

    
    private fun held(id: String): Recording = recordingsById[id] ?: throw TracerException(404, "That recording is gone.")

    private fun find(id: String): Recording = held(id)

    // Dispatches one line a client sent, by its "type".
    private suspend fun line(input: Input.Line) {
        // A missing type reads as empty and matches no case.
        val type = input.line.path("type").asString("")
        // hello is handled before the lookup because it is what registers the connection; every
        // other type needs a known connection that is not gone.
        when (type) {
            "hello" -> {
                joined(input.connection, input.line)
                return
            }
        }
        val connection = connections[input.connection]
        if (connection == null || connection.gone) return
        when (type) {
            "sources" -> {
                // Manifests for which SourceVersion.read returns null are skipped. This branch has
                // no return and simply falls out of the when.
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
                // Because || short-circuits, the shared overflowed count is read and zeroed only
                // when the line itself reports no drops. Either way the batch is flagged as
                // following lost lines.
                batch(connection, input.line, input.dropped > 0 || overflowed.getAndSet(0) > 0)
                return
            }
        }
    }

    // Registers a connection from its hello line and hands it a waiting recording, if one matches.
    private suspend fun joined(id: String, hello: JsonNode) {
        // Missing fields fall back: kind, root, runtime and version to empty, name to program, pid
        // to 0. tag is cut to 80 characters and becomes null when absent or empty.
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
        val tag = hello.path("tag").asString("").take(80).ifEmpty { null }
        val connection = RecorderConnection(id, kind, name, root, urls, pid, runtime, version, capabilities, note, connectedAt, tag)
        // A second hello on the same id replaces the earlier entry.
        connections[id] = connection
        // Completes a pending start or openWeb whose awaited key equals the reported pid.
        awaited.remove(connection.pid)?.complete(connection)

        // A waiting recording is claimed by the same identity, or by the same tag.
        val waiting = kept.firstOrNull { it.state == "waiting" && (it.identity == connection.identity || it.tag != null && it.tag == connection.tag) }

        // Example: arm("nightly") left a waiting recording, and the first hello tagged nightly
        // claims it, switches it to recording and sends its control. A connection that claims
        // nothing is sent the idle control.
        if (waiting != null) {
            waiting.connection = connection
            waiting.state = "recording"
            waiting.reason = null
            // A whole connection records every producer, so an earlier enrollment no longer
            // applies.
            if (connection.whole) waiting.enrolled = null
            control(waiting)
            tell(waiting)
        } else {
            control(connection, null)
        }
        publishAll()
    }

    private suspend fun producer(connection: RecorderConnection, node: JsonNode) {
        // Producer ids are cut to 80 characters, and an empty id is ignored.
        val id = node.path("producer").asString("").take(80)
        if (id.isEmpty()) return
        // Once 32 producers are known, new ids are ignored, but known ids still update.
        if (id !in connection.producers && connection.producers.size >= MAX_PRODUCERS) return
        // Any state other than gone, including a missing one, counts as connected.
        val connected = node.path("state").asString("connected") != "gone"
        val known = connection.producers[id]
        // Generation, title and url keep their earlier values when absent. joinedAt is kept from
        // the first sighting, which create uses to pick the latest joiner, and the stored live
        // flag is recomputed per recording in target.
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

    // Replaces the connection's status line, but only when it changed.
    private fun status(connection: RecorderConnection, body: JsonNode) {
        // Example: instrumented 12, no unit on a jvm connection, refusedCount 2, and a first
        // refused entry with class com.shop.Cart and reason too large give "12 classes recorded, 2
        // left as they were (Cart: too large)".
        val refused = body.path("refusedCount").asInt(0)
        val methods = connection.kind == "jvm"
        // The unit keeps only letters and spaces, up to 24 characters, and defaults to classes for
        // jvm connections and files otherwise.
        val units = body.path("unit").asString("").filter { it.isLetter() || it == ' ' }.take(24)
            .ifEmpty { if (methods) "classes" else "files" }
        val line = buildString {
            append(body.path("instrumented").asInt(0)).append(' ').append(units).append(" recorded")
            if (refused > 0) {
                append(", ").append(refused).append(" left as they were")
                body.path("refused").firstOrNull()?.let { first ->
                    // Only the first refused file or class is named, with its reason.
                    val file = first.path("file").asString(null)?.substringAfterLast('/')
                        ?: first.path("class").asString("").let { if (methods) it.substringAfterLast('.') else it.substringAfterLast('/') }
                    append(" (").append(file.take(60)).append(": ")
                        .append(first.path("reason").asString("").take(120)).append(')')
                }
            }
            body.path("note").asString(null)?.takeIf { it.isNotBlank() }?.let {
                append(". ").append(it.take(200))
            }
        }
        // An unchanged line neither updates the recording nor raises the revision.
        if (line == connection.status) return
        connection.status = line
        following(connection)?.let(::tell)
        publishAll()
    }

    // Holds the newest version of each source and counts its bytes against a shared 16 MiB allowance.
    private fun keep(connection: RecorderConnection, version: SourceVersion) {
        // A replaced version's bytes are given back first. Example: with 15 MiB held, a 2 MiB
        // version that replaces a 1.5 MiB one brings the total to 15.5 MiB, while a brand-new 2
        // MiB one would pass 16 MiB.
        connection.sources[version.source]?.let { replaced ->
            replaced.bytes.also { sourceBytes -= it; connection.sourceBytes -= it }
        }
        // A version that does not fit loses its text first, and is dropped if it still does not fit.
        if (sourceBytes + version.bytes > SOURCE_BYTES) version.withoutText()
        if (sourceBytes + version.bytes > SOURCE_BYTES) return
        connection.sources[version.source] = version
        connection.sourceBytes += version.bytes
        sourceBytes += version.bytes
    }

    // Files a batch into the connection's live recording, accepting only batches of its session and epoch and,
    // unless the connection is whole, of its enrolled producer; anything else is counted as stale.
    private fun batch(connection: RecorderConnection, body: JsonNode, collectorDead: Boolean) {
        // Batches for a connection with no live recording are ignored outright and are not counted
        // as stale.
        val recording = following(connection) ?: return
        // stopping still accepts batches, so the final batches of a stop can arrive.
        val live = recording.state == "recording" || recording.state == "stopping"
        val knownProducer = body.path("producer").asString("")
        // Example: a batch carrying session r2 while the recording is r3, or epoch 1 after fresh
        // raised it to 2, counts as stale.
        val sameSession = live
            && body.path("session").asString("") == recording.id
            && body.path("epoch").asInt(-1) == recording.epoch
            && (connection.whole || knownProducer == recording.enrolled)
        if (sameSession) {
            // A batch the ledger refuses adds one to rejected and files nothing.
            val ingested = recording.ledger.ingest(connection.id, body, now(), collectorDead)
            if (ingested.refused != null) { recording.rejected++; tell(recording); return }
            for (chunk in ingested.chunks) recording.log.append(chunk, chunk.events, chunk.json.size.toLong())
            recording.events += ingested.events; recording.duplicates += ingested.duplicates
            recording.overflow += ingested.overflow; recording.collector += ingested.collector
            recording.unreported += ingested.unreported; recording.lanes += ingested.lanes
            recording.lastBatchAt = now()
            // A stopping recording completes once every producer has sent its final batch.
            if (ingested.final && recording.state == "stopping") {
                // finals collects producer ids; once drained reports every expected one, the
                // recording finishes here, before the drain deadline.
                recording.finals += knownProducer
                if (drained(recording)) finish(recording, "complete")
            }
            tell(recording)
        } else {
            recording.stale++; tell(recording)
        }
    }

    // The first kept recording of the connection that is still live.
    private fun following(connection: RecorderConnection): Recording? =
        kept.toList().asReversed().lastOrNull { it.connection === connection && it.live }

    // When the connection's recording is already running, its current status is returned
    // unchanged. A waiting or stopping one does not count: create finishes it and starts a new
    // one.
    internal suspend fun begin(connection: RecorderConnection): RecordingResponse {
        (following(connection)?.takeIf { it.state == "recording" })?.let { return it.status.value }
        return create(connection, tag = null)
    }

    private suspend fun create(connection: RecorderConnection, tag: String?): RecordingResponse {
        // Live recordings on every connection are finished here. A stopping one was already told
        // to stop, so only the others get the idle control.
        for (busy in kept.filter { it.live }) {
            if (busy.state != "stopping") control(busy.connection, null)
            finish(busy, null, "Stopped: another recording began.")
        }
        // Forgets finished recordings, oldest first, until fewer than four are kept and their bytes,
        // the new recording's history and the source allowance fit in 128 MiB.
        while (true) {
            // Example with the defaults: 64 MiB of history plus 16 MiB of sources leave 48 MiB of
            // the 128 MiB for kept logs. Finished recordings are forgotten until at most three
            // remain and they hold at most 48 MiB.
            val heldCount = kept.size
            val heldBytes = kept.sumOf { it.log.stats().bytes }
            if (heldCount < MAX_KEPT && heldBytes + historyBytes + SOURCE_BYTES <= AGGREGATE_BYTES) break
            // The loop also stops when no finished recording is left to forget, and the new
            // recording is added anyway.
            val oldest = kept.firstOrNull { !it.live } ?: break
            forget(oldest)
        }
        // Example: the third recording created by this instance gets id r3.
        ids++
        val id = "r$ids"
        val captured = root()
        val location = captured?.toString()
        val recording = Recording(
            id = id,
            connection = connection,
            root = location,
            startedAt = now(),
            log = EventLog(LogLimits(maxBytes = historyBytes)),
            limitBytes = historyBytes,
            // A recording waiting for a tag starts no task of its own.
            told = if (tag != null) Running.UNTOLD else
                notifier.begin(Work(
                    id = "execution-recording",
                    kind = "Execution recording",
                    root = location,
                    link = Link(EXECUTION.view, mapOf("recording" to id)),
                )),
            first = RecordingResponse(
                id = id,
                state = if (tag == null) "recording" else "waiting",
                target = target(connection),
                epoch = 1,
                startedAt = now(),
            ),
            tag = tag,
        )
        // A tagged recording waits with this reason until joined hands it a connection.
        if (tag != null) { recording.state = "waiting"; recording.reason = "Waiting for the run to start." }
        // Enrolls the connected producer that joined last.
        if (!connection.whole) {
            // Example: producers a, joined at 5, and b, joined at 9, both connected, enroll b;
            // with none connected nothing is enrolled. Among equal joinedAt values the one later
            // in the map's order wins, because the list is reversed before maxByOrNull.
            recording.enrolled = connection.producers.values
                .filter { it.connected }
                .reversed()
                .maxByOrNull { it.joinedAt }
                ?.id
        }
        kept += recording
        recordingsById[id] = recording
        // A waiting recording is not controlled yet.
        if (tag == null) control(recording)
        // tell fills the status flow before publishAll reads it, so the published list already
        // includes the new recording.
        val out = tell(recording)
        publishAll()
        return out
    }

  private suspend fun stopping(
    recording: Recording,
    ended: CompletableDeferred<RecordingResponse>,
  ) {
    // Stopping a recording that is already stopped or discarded returns its current status at
    // once.
    when (recording.state) {
      "stopped" -> ended.complete(recording.status.value)
      "discarded" -> ended.complete(recording.status.value)
      "waiting" -> {
        // A waiting tagged recording counts as complete only when it has already filed events. An
        // untagged one waits only after losing its connection, so it ends incomplete.
        val outcome =
          when {
            recording.tag == null -> "incomplete"
            recording.events > 0 -> "complete"
            else -> "incomplete"
          }
        val reason =
          if (recording.tag == null) null
          else if (recording.events > 0) "The run ended."
          else "The run ended before its recorder reported a line."
        finish(recording, outcome, reason)
        ended.complete(recording.status.value)
      }
      "stopping" -> recording.stopped.add(ended)
      else -> {
        // Any other state moves to stopping, and control then sends recording false. Clearing
        // finals means only final batches sent from this point count toward draining.
        recording.stopped.add(ended)
        recording.state = "stopping"
        recording.finals.clear()
        control(recording)
        tell(recording)
        // When nothing needs draining, for example when the enrolled producer has disconnected,
        // the recording finishes immediately.
        if (drained(recording)) finish(recording, "complete")
        else
          // give the producers stopDrainMs to report their final lines, then settle on the actor
          recording.deadline =
            scope.launch {
              delay(stopDrainMs)
              // The deadline posts finish to the inbox rather than calling it, so it runs on the
              // loop. finish ignores it when the recording already stopped, and finish also
              // cancels this job.
              inbox.send(Input.Ask { finish(recording, "incomplete") })
            }
      }
    }
  }

  // A whole connection is drained once every connected producer has sent a final batch; otherwise
  // only the enrolled producer counts. When that producer is gone the list is empty, and
  // containsAll of an empty list is true.
  private fun drained(recording: Recording): Boolean =
    (if (recording.connection.whole) {
        recording.connection.producers.values
          .filter { it.connected }
          .map { it.id }
      } else listOfNotNull(recording.enrolled?.takeIf { recording.connection.producers[it]?.connected == true }))
      .let { recording.finals.containsAll(it) }

  internal fun finish(
    recording: Recording,
    tail: String?,
    reason: String? = null,
    failed: Boolean = false,
  ) {
    // Finishing twice does nothing, so the drain deadline, a final batch and a disconnect cannot
    // complete the same recording twice.
    if (
      recording.state == "stopped" ||
        recording.state == "discarded"
    ) return

    recording.deadline?.cancel()
    recording.state = "stopped"
    recording.tail = tail
    recording.endedAt = now()
    reason?.let { recording.reason = it }

    // Only collectorStopped passes failed. Every other ending, complete ones included, closes the
    // notifier task as cancelled.
    if (failed) recording.told.failed(reason ?: "The recording ended.")
    else recording.told.cancelled()

    val status = tell(recording)
    // Every stop call waiting on this recording gets the same final status.
    recording.stopped.forEach { it.complete(status) }
    recording.stopped.clear()
    publishAll()
  }

  private suspend fun forget(recording: Recording) {
    // A stopping recording was already told to stop, so it gets no idle control here.
    if (recording.live && recording.state != "stopping")
      control(recording.connection, null)
    finish(recording, null)
    // Set after finish, because finish returns early once a recording is discarded; in the other
    // order, stop callers and the notifier task would never be completed.
    recording.state = "discarded"
    recording.log.clear()
    recording.log.close()
    // This tell emits the discarded status that ends the flows returned by status().
    tell(recording)
    kept.remove(recording)
    recordingsById.remove(recording.id)
    // release gone connections that no kept recording refers to any more
    connections.values
      .filter { it.gone && kept.none { r -> r.connection === it } }
      .forEach(::release)
  }

  /** Drops the connection and gives back its source bytes. */
  private fun release(c: RecorderConnection) {
    // Called only for connections that no kept recording refers to, so their sources can no longer
    // be read.
    connections.remove(c.id)
    sourceBytes -= c.sourceBytes
  }

  private fun connectionGone(id: String, reason: String) {
    val connection = connections[id] ?: return
    // Producers stay listed but marked disconnected, so drained and target see them as not
    // connected.
    connection.gone = true
    connection.producers.replaceAll { _, producer -> producer.copy(connected = false) }

    for (recording in kept.filter { it.connection === connection && it.live }) {
      // A stopping recording cannot drain without its connection, so it ends incomplete now rather
      // than at the deadline.
      if (recording.state == "stopping") finish(recording, "incomplete")
      else {
        // Other live recordings wait, and joined gives them back to a hello with the same identity
        // or tag.
        recording.state = "waiting"
        recording.reason =
          if (recording.tag != null) "Waiting for the run's next process."
          else "$reason Start it again the same way to keep recording."
        tell(recording)
      }
    }
    // release the connection once no kept recording refers to it
    if (kept.none { it.connection === connection }) release(connection)
    publishAll()
  }

  private fun collectorStopped(reason: String) {
    // Clearing published makes the next publish write recorder.json again.
    published = null
    runCatching { home?.let { Files.deleteIfExists(it.resolve("tracer/recorder.json")) } }
    for (connection in connections.values.toList()) {
      connection.gone = true
      connection.producers.replaceAll { _, producer -> producer.copy(connected = false) }
    }
    for (recording in kept.filter { it.live })
      // The only path that reports the notifier task as failed.
      finish(recording, "incomplete", reason = reason, failed = true)
    // Connections that kept recordings still refer to stay, so their sources remain readable.
    connections.values.filter { c -> kept.none { it.connection === c } }.forEach(::release)
    publishAll()
  }

    private suspend fun control(recording: Recording) {
        control(recording.connection, recording)
    }

    private suspend fun control(connection: RecorderConnection, recording: Recording?) {
        // Gone connections, including the placeholder made by arm, are sent nothing.
        if (connection.gone) return

        val message =
            if (recording == null) {
                IDLE
            } else {
                // Example: recording r1 in epoch 2, recording, with tab-1 enrolled on a connection
                // that is not whole, sends session r1, epoch 2, recording true, producers [tab-1]
                // and all false. A stopping or waiting recording sends recording false.
                buildString {
                    append("""{"type":"control","session":""")
                    append(Json.write(recording.id))
                    append(""","epoch":""")
                    append(recording.epoch)
                    append(""","recording":""")
                    append(recording.state == "recording")
                    append(""","producers":""")
                    append(Json.write(listOfNotNull(recording.enrolled)))
                    append(""","all":""")
                    append(connection.whole)
                    append('}')
                }
            }

        // Send failures are ignored; the connection may already be closing.
        runCatching {
            link.send(connection.id, message)
        }
    }

    // Builds the full snapshot and stores it in the recording's own flow. It leaves the combined
    // list alone, so callers that change membership also call publishAll.
    private fun tell(recording: Recording): RecordingResponse {
        val log = recording.log.stats()
        val response =
            RecordingResponse(
                id = recording.id,
                state = recording.state,
                reason = recording.reason,
                target = target(recording.connection, recording),
                epoch = recording.epoch,
                startedAt = recording.startedAt,
                endedAt = recording.endedAt,
                firstOffset = log.start,
                lastOffset = log.end,
                events = recording.events,
                bytes = log.bytes,
                maxBytes = recording.limitBytes,
                evictedRecords = log.evicted,
                loss = RecordingLossResponse(
                    overflowed = recording.overflow,
                    collectorDrops = recording.collector,
                    unreported = recording.unreported,
                    lanes = recording.lanes,
                    rejectedRecords = recording.rejected,
                    staleRecords = recording.stale,
                    duplicateRecords = recording.duplicates,
                ),
                producers =
                    recording.ledger.lanes().map { lane ->
                        RecordingLaneResponse(
                            connectionId = lane.connection,
                            producerId = lane.producer,
                            generation = lane.generation,
                            laneId = lane.lane,
                            laneName = lane.name,
                            nextSequence = lane.next,
                            events = lane.events,
                            sequenceLoss = lane.lost,
                        )
                    },
                lastBatchAt = recording.lastBatchAt,
                lastSequence = recording.tail,
                root = recording.root,
                tag = recording.tag,
            )

        recording.status.value = response
        return response
    }

    private fun publishAll() {
        // kept is oldest first, so reversing lists the newest recording first.
        val recordings = kept.reversed().map { it.status.value }
        // Only connections not marked gone are counted as open.
        val openConnections = connections.values.count { !it.gone }
        revision += 1L
        state.value =
            RecordingsResponse(
                recordings = recordings,
                openConnections = openConnections,
                revision = revision,
            )
    }

    // By default the recording is the connection's live one. tell passes its own recording, so a
    // stopped recording reports no live producers and no recordingId. The status joins a non-blank
    // note and the status line with " · "; for example, note "slow start" and "3 files recorded"
    // give "slow start · 3 files recorded", and with neither it is null.
    private fun target(
        connection: RecorderConnection,
        recording: Recording? = following(connection),
    ): RecorderTargetResponse =
        RecorderTargetResponse(
            connectionId = connection.id,
            kind = connection.kind,
            name = connection.name,
            workingDirectory = connection.root,
            endpoints = connection.urls,
            pid = connection.pid,
            runtime = connection.runtime,
            version = connection.version,
            capabilities = connection.capabilities,
            status =
                listOfNotNull(connection.note?.takeIf(String::isNotBlank), connection.status)
                    .joinToString(" · ")
                    .ifEmpty { null },
            current = inProject(connection.root),
            open = !connection.gone,
            connectedAt = connection.joinedAt,
            producers =
                connection.producers.values.map { producer ->
                    producer.copy(
                        live =
                            recording?.live == true &&
                                (connection.whole || producer.id == recording.enrolled),
                    )
                },
            recordingId = recording?.takeIf(Recording::live)?.id,
        )

    // The folder and the root are each compared both as given and as real paths, so a symlinked
    // root still matches.
    private fun inProject(folder: String): Boolean {
        val root = root() ?: return false
        val roots = listOf(root.toString(), runCatching { root.toRealPath().toString() }.getOrNull()).filterNotNull().distinct()
        val projects = listOf(folder, runCatching { Path.of(folder).toRealPath().toString() }.getOrNull()).filterNotNull().distinct()
        // Example: root /w/app matches the folder /w/app and /w/app/svc but not /w/application; an
        // empty folder never matches.
        return folder.isNotEmpty() && roots.any { root -> projects.any { it == root || it.startsWith("$root/") } }
    }

    // Derives package patterns from the folders of the recorded source files.
    private fun packages(): List<String> {
        val folders = runCatching(files).getOrDefault(emptyList())
            .mapNotNull { path -> SOURCE_ROOT.find(path)?.groupValues?.get(1)?.substringBeforeLast('/', "")?.takeIf(String::isNotEmpty)?.split('/') }
            .distinct()
        if (folders.isEmpty()) return emptyList()
        // Keeps the longest run of leading segments that all folders share.
        val shared = folders.reduce { left, right -> left.zip(right).takeWhile { (a, b) -> a == b }.map { it.first } }
        // Example: com/shop/cart and com/shop/order share com and shop, giving com.shop.*.
        if (shared.size >= 2) return listOf(shared.joinToString(".") + ".*")
        // Example: com/acme/x and org/demo share nothing, giving com.acme.* and org.demo.*; at
        // most eight patterns are returned.
        return folders.map { it.take(2).joinToString(".") + ".*" }.distinct().take(8)
    }

    // Writes the endpoint to a temporary file and moves it atomically into place.
    private suspend fun publish(endpoint: CollectorEndpoint) {
        // Without a home folder nothing is written, and published stays null.
        val directory = home?.resolve("tracer") ?: return
        // The comparison and the assignment below run on the loop; the write between them runs on
        // the IO dispatcher.
        if (ask { published == endpoint }) return
        runInterruptible(Dispatchers.IO) {
            runCatching {
                Files.createDirectories(directory)
                val temporary = Files.createTempFile(directory, "recorder", ".tmp")
                // Owner-only permissions are set before the token is written; on file systems
                // without POSIX permissions that step fails without stopping the write.
                runCatching { Files.setPosixFilePermissions(temporary, PosixFilePermissions.fromString("rw-------")) }
                Files.writeString(temporary, Json.write(mapOf("addr" to endpoint.address, "token" to endpoint.token, "pid" to ProcessHandle.current().pid())))
                // With ATOMIC_MOVE a reader sees either the previous file or the complete new one;
                // any failure in this block is swallowed by runCatching.
                Files.move(temporary, directory.resolve("recorder.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            }
        }
        ask { published = endpoint }
    }

    // Returns the producer copied with connected false; the first argument does not change the
    // result, and the overload below does the same.
    private fun connectionGone(name: String, producer: RecorderProducerResponse): RecorderProducerResponse = producer.copy(connected = false)

    private fun collectorStopped(detail: String, producer: RecorderProducerResponse): RecorderProducerResponse = producer.copy(connected = false)

    // Every input the loop handles. Ask carries code to run on the loop, for ask and for the drain
    // deadline.
    private sealed interface Input {
        class Line(val connection: String, val dropped: Int, val line: JsonNode) : Input

        class Gone(val connection: String, val reason: String) : Input

        class Stopped(val reason: String) : Input

        class Ask(val run: suspend () -> Unit) : Input
    }

    // Holds either a value or a linkage error; get returns the value, or throws the stored error
    // on every call.
    private class BootstrapLinkage(private val value: Any?, private val error: LinkageError?) {
        fun get(): Any? {
            if (error != null) throw error
            return value
        }

        companion object {
            /**
             * Two slots. keep stores only the first holder per slot, so later calls for that slot
             * get the first outcome.
             */
            private val cells = AtomicReferenceArray<BootstrapLinkage?>(2)

            /**
             * Throws error without wrapping it; the RuntimeException return type only lets callers
             * write throw pass(e).
             */
            @Suppress("UNCHECKED_CAST")
            fun <T : Throwable> pass(error: Throwable): RuntimeException = throw error as T

            /**
             * A cause that is already a LinkageError is returned as is. Otherwise the reflective
             * exception maps to the matching error, such as NoSuchMethodException to
             * NoSuchMethodError, with the original cause or the exception itself attached.
             */
            fun failure(error: ReflectiveOperationException): LinkageError =
                error.cause as? LinkageError ?: run {
                    val converted = when (error) {
                        is IllegalAccessException -> IllegalAccessError(error.message)
                        is NoSuchMethodException -> NoSuchMethodError(error.message)
                        is NoSuchFieldException -> NoSuchFieldError(error.message)
                        else -> IncompatibleClassChangeError(error.message)
                    }
                    converted.also { it.initCause(error.cause ?: error) }
                }

            fun keep(slot: Int, value: Any?, error: LinkageError?): BootstrapLinkage {
                cells.compareAndSet(slot, null, BootstrapLinkage(value, error))
                return requireNotNull(cells.get(slot))
            }

            /**
             * args[2] is the expected method type. A result that is not a CallSite, or whose
             * target has another type, is rejected; Errors pass through and any other throwable is
             * wrapped in BootstrapMethodError.
             */
            fun site(bootstrap: MethodHandle, vararg args: Any?): Any? =
                try {
                    bootstrap.invokeWithArguments(*args).let {
                        if (it !is CallSite) throw ClassCastException()
                        if (it.target.type() != args[2]) throw WrongMethodTypeException()
                        it
                    }
                } catch (error: Error) { throw error } catch (error: Throwable) {
                    throw BootstrapMethodError(error)
                }

            fun constant(bootstrap: MethodHandle, vararg args: Any?): Any? =
                try {
                    // Requires at least two parameters with a Lookup first. args[2] is the
                    // constant's Class, and passing the result through identity of that type
                    // rejects a value of another type.
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
                    val type = args[2] as Class<*>
                    MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(*args))
                } catch (error: Error) { throw error } catch (error: Throwable) {
                    throw BootstrapMethodError(error)
                }
        }
    }

    companion object {
        /**
         * Link to the execution view, used by the notifier tasks for attaches and recordings.
         */
        val EXECUTION = Link("execution")

        /**
         * Milliseconds, passed to armed runs as WTFCODE_TRACE_WAIT.
         */
        const val RUN_WAIT_MS = 3000

        /**
         * Default event log size per recording, 64 MiB.
         */
        const val HISTORY_BYTES = 64L * 1024 * 1024
        /**
         * 128 MiB ceiling that create keeps kept logs, one new history and the source allowance
         * under.
         */
        const val AGGREGATE_BYTES = 2 * HISTORY_BYTES
        /**
         * 16 MiB shared by all connections' source versions.
         */
        const val SOURCE_BYTES = 16L * 1024 * 1024

        /**
         * How long a stop waits for final batches before ending incomplete.
         */
        const val STOP_DRAIN_MS = 1_000L
        /**
         * How long start and openWeb wait for the recorder's hello.
         */
        const val ATTACH_WAIT_MS = 20_000L

        /**
         * create prunes until fewer than this many are kept, leaving room for the new recording.
         */
        const val MAX_KEPT = 4
        const val MAX_PRODUCERS = 32

        /**
         * Capacity of the inbox; once it is full, further lines are counted as overflowed.
         */
        const val INBOX = 64
        /**
         * Control for a connection with no recording: no session, epoch 0, not recording and no
         * producers.
         */
        private const val IDLE =
            """{"type":"control","session":null,"epoch":0,"recording":false,""" +
                """"producers":[],"all":false}"""
        /**
         * Captures the path below src/main/java or src/main/kotlin; only .java and .kt files
         * match.
         */
        private val SOURCE_ROOT = Regex("""(?:^|/)src/main/(?:java|kotlin)/(.+\.(?:java|kt))$""")
    }
}
