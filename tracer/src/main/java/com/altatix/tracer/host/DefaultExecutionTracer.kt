/*
 * Connects the plugin to one long-lived sidecar process that lists, attaches to, starts and
 * launches traced programs, and keeps the resulting trace sessions in an immutable map that is
 * swapped atomically. Each sidecar command first goes through sidecar(), which starts the
 * connection lazily under a mutex. The sidecar pushes messages back through onEvent, which sends
 * recorder events to the registered RecorderListener and all other events to the session the
 * message names. Attach and start run a FollowSession, and launch runs a LaunchSession, each on
 * the IO dispatcher, and each returns a "project" snapshot.
 */
package com.altatix.tracer.host

import com.altatix.client.response.TraceAdapterResponse
import com.altatix.client.response.TraceSessionResponse
import com.altatix.client.response.TracedProcessResponse
import com.altatix.client.response.TracerProcessesResponse
import com.altatix.tracer.ExecutionTracer
import com.altatix.tracer.TracerException
import com.altatix.tracer.protocol.Attached
import com.altatix.tracer.protocol.Command
import com.altatix.tracer.protocol.Message
import com.altatix.tracer.protocol.ProcessInfo
import com.altatix.tracer.recording.RecorderLink
import com.altatix.tracer.recording.RecorderListener
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** The tracer the way this plugin sees it: one long-lived sidecar, one kept session per run. */
class DefaultExecutionTracer(
    internal val root: () -> Path?,
    files: () -> List<String>,
    private val command: () -> List<String> = SidecarConnection.Companion::defaultCommand,
    private val maxSessions: Int = 8,
    internal val now: () -> Long = { System.currentTimeMillis() },
) : ExecutionTracer {

    internal val resolver = SourceResolver(root, files)
    // SupervisorJob keeps one failed child from cancelling its siblings; close() cancels the whole
    // scope.
    internal val histories = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // The map itself is never mutated, only replaced, so readers get a consistent view without
    // locking. It keeps insertion order, and sessions() and the eviction in keep() both rely on
    // that order.
    private val kept = AtomicReference(mapOf<String, TraceSession>())
    // Volatile so the unlocked fast path in sidecar() sees a connection published by another
    // thread.
    @Volatile private var connection: SidecarConnection? = null
    // Serialises startup so that concurrent first callers launch only one sidecar.
    private val starting = Mutex()

    /** The listener handed to [RecorderLink]'s consumer, or null when nothing watches recorders. */
    internal val recorders = AtomicReference<RecorderListener?>(null)

    /** Lets the recorder panel register the [RecorderListener] that receives recorder events. */
    val recorderLink: RecorderLink = TracerRecorderLink(this)

    /** Starts the sidecar lazily, on first use. */
    internal suspend fun sidecar(): SidecarConnection {
        // Fast path without the lock; a dead connection falls through and is replaced.
        this.connection?.takeIf { it.alive }?.let { return it }
        return starting.withLock {
            // Checks again after taking the lock, because another caller may have started a
            // sidecar while this one waited.
            this.connection?.takeIf { it.alive }?.let { return it }
            // NonCancellable so a cancelled caller cannot orphan a freshly started sidecar.
            withContext(NonCancellable) {
                SidecarConnection.start(
                    command = command(),
                    onEvent = ::onEvent,
                    onExit = ::onExit,
                ).also { connection = it }
            }
        }
    }

    private fun session(id: String): TraceSession =
        kept.get()[id] ?: throw TracerException(404, "That trace session is gone.")

    internal fun onEvent(message: Message) {
        // Recorder events go to the recorder listener, not to a trace session.
        when (message.event) {
            "recorder" -> {
                // A recorder event without a line is dropped, but it still returns early and never
                // reaches session routing.
                val line = message.line ?: return
                recorders.get()?.line(
                    message.connection.orEmpty(),
                    message.dropped ?: 0,
                    line,
                )
                return
            }
            "recorder-gone" -> {
                recorders.get()?.gone(
                    message.connection.orEmpty(),
                    message.reason ?: "The program disconnected.",
                )
                return
            }
        }
        // Messages for unknown or already discarded sessions are silently ignored.
        val s = kept.get()[message.session] ?: return
        when (message.event) {
            "samples" -> message.batch?.let(s::add)
            "ended" -> s.end(message.reason ?: "Stopped.", now())
            "disconnected" -> s.disconnected(message.reason ?: "The program exited.")
            "connected" -> message.process?.let { s.connected(response(it, root()?.toString())) }
        }
    }

    internal fun onExit(reason: String) {
        // The sidecar's exit ends every kept session with the same reason.
        kept.get().values.forEach { it.end(reason, now()) }
        recorders.get()?.stopped(reason)
    }

    override suspend fun processes(): TracerProcessesResponse {
        val connection = sidecar()
        val reply = connection.call(Command(0, "processes"), timeoutMs = 20_000)
        val listed = reply.processes ?: emptyList()
        val root = root()?.toString()
        // Runs interruptibly on IO because building each response may resolve real paths and guess
        // codebases. Since false sorts before true, in-project processes come first, then the rest
        // by name.
        val processes = runInterruptible(Dispatchers.IO) { listed.map { response(it, root) } }
            .sortedWith(compareBy<TracedProcessResponse> { !it.inProject }.thenBy { it.name })
        return TracerProcessesResponse(
            processes = processes,
            adapters = connection.hello.adapters.map {
                TraceAdapterResponse(
                    id = it.id,
                    runtime = it.runtime,
                    capabilities = it.capabilities,
                    unavailable = it.unavailable,
                )
            },
            os = connection.hello.os,
        )
    }

    // A reply without an attached section makes follow throw a 502.
    override suspend fun attach(pid: Long, startedAt: Long, intervalMs: Int?, exact: Boolean): TraceSessionResponse =
        follow(
            sidecar().call(
                Command(0, "attach", pid, startedAt, intervalMs, exact = exact),
                timeoutMs = 45_000,
            ).attached,
        )

    override suspend fun start(adapter: String, target: String, intervalMs: Int?, exact: Boolean): TraceSessionResponse =
        follow(
            sidecar().call(
                Command(0, "start", intervalMs = intervalMs, adapter = adapter, target = target, exact = exact),
                timeoutMs = 60_000,
            ).attached,
        )

    override suspend fun reset(id: String): TraceSessionResponse {
        val s = session(id)
        s.reset()
        return snapshot(s, "project")
    }

    private suspend fun follow(attached: Attached?): TraceSessionResponse {
        // A missing attached section becomes a 502 rather than a null session.
        val connected = attached ?: throw TracerException(502, "The tracer did not say what it is following.")
        val s = withContext(Dispatchers.IO) {
            FollowSession(connected, this@DefaultExecutionTracer)()
        }
        return snapshot(s, "project")
    }

    override suspend fun launch(adapter: String, intervalMs: Int?): TraceSessionResponse {
        val connection = sidecar()
        val launch = connection.call(
            Command(0, "launch", intervalMs = intervalMs, adapter = adapter),
            timeoutMs = 20_000,
        ).launch ?: throw TracerException(502, "The tracer did not say how to start the program.")
        // An adapter the sidecar did not advertise leaves info null, so the placeholder gets no
        // capabilities.
        val info = connection.hello.adapters.firstOrNull { it.id == launch.adapter }
        // Placeholder process shown until a program connects: pid 0, started now, not usable.
        // Runtime "node" gives the name "Node program".
        val waiting = TracedProcessResponse(
            0,
            now(),
            "${launch.runtime.replaceFirstChar { it.uppercase() }} program",
            "",
            "",
            launch.runtime,
            launch.adapter,
            true,
            info?.capabilities ?: emptyList(),
            "Waiting for a program started with tracing.",
            false,
        )
        val s = withContext(Dispatchers.IO) {
            LaunchSession(launch, waiting, info, this@DefaultExecutionTracer)()
        }
        return snapshot(s, "project")
    }

    /**
     * Adds a session to [kept] by compare-and-swap and closes any session it replaced or evicted.
     * The cap only ever evicts sessions that have ended.
     */
    internal fun keep(session: TraceSession) {
        // Compare-and-swap loop: if another thread replaced the map in between, it rebuilds from
        // the new map and tries again.
        while (true) {
            val before = kept.get()
            // A session with an existing id replaces the old entry in place.
            val after = (before + (session.id to session)).toMutableMap()
            // With maxSessions 8 and nine entries, the oldest ended session is removed. If none
            // has ended, the loop breaks and the map stays over the cap.
            while (after.size > maxSessions) {
                after.values.firstOrNull { it.state == "ended" }
                    ?.let { after.remove(it.id) }
                    ?: break
            }
            if (kept.compareAndSet(before, after)) {
                // Sessions are closed only after the swap succeeds. The identity check means that
                // keeping the same instance again does not close it.
                before.values.filter { after[it.id] !== it }.forEach { it.close() }
                return
            }
        }
    }

    private suspend fun snapshot(session: TraceSession, scope: String): TraceSessionResponse = session.snapshot(scope)

    override suspend fun detach(id: String): TraceSessionResponse {
        val s = session(id)
        // An already ended session skips both the local end and the sidecar call.
        if (s.state != "ended") {
            s.end("Stopped.", now())
            // Uses only an existing live connection, so detaching never starts a sidecar.
            connection?.takeIf { it.alive }?.let { connection ->
                try {
                    connection.call(Command(0, "detach", session = id), timeoutMs = 10_000)
                } catch (ignored: TracerException) {
                    // The session is already ended locally.
                }
            }
        }
        return snapshot(s, "project")
    }

    override suspend fun discard(id: String) {
        // An unknown id fails with 404 in detach before anything is removed.
        detach(id)
        // getAndUpdate returns the map as it was before removal, so the removed session can be
        // closed.
        kept.getAndUpdate { it - id }[id]?.close()
    }

    override suspend fun sessions(): List<TraceSessionResponse> =
        kept.get().values.reversed().map { it.snapshot("project", 0) }

    override suspend fun session(id: String, scope: String): TraceSessionResponse = snapshot(session(id), scope)

    override fun close() {
        // Cancels history work before the sidecar connection is closed.
        histories.cancel()
        connection?.close()
    }

    /** Maps a listed process to its response and marks whether it belongs to the project folder. */
    internal fun response(process: ProcessInfo, root: String?): TracedProcessResponse {
        // With no root folder, no process counts as in-project. Otherwise any one of the command
        // prefix, an exact argument match or the working directory is enough.
        val inProject =
            root != null &&
                (
                    process.command.startsWith(root) ||
                        process.args.contains(root) ||
                        process.cwd?.let { inside(it, root) } == true
                )
        return TracedProcessResponse(
            process.pid,
            process.startedAt,
            process.name,
            process.command,
            process.args,
            process.runtime,
            process.adapter,
            process.usable,
            process.capabilities,
            process.detail,
            inProject,
            process.ports,
            process.listens,
            // runCatching keeps a failed guess from breaking the whole process listing.
            guess = runCatching { Codebases.guess(process) }.getOrNull(),
        )
    }

    /** Checks the cwd against the folder as given and against the folder's real path. */
    private fun inside(cwd: String, root: String): Boolean {
        // Falls back to the given spelling alone when the folder cannot be resolved, and distinct
        // removes the duplicate when both spellings are the same.
        val spellings = listOf(
            root,
            runCatching { Path.of(root).toRealPath().toString() }.getOrNull(),
        ).filterNotNull().distinct()
        // The trailing slash keeps root /work/app from matching cwd /work/app2, while
        // /work/app/src still matches.
        return spellings.any { cwd == it || cwd.startsWith("$it/") }
    }

}
