package com.altatix.tracer.sidecar

import com.altatix.client.Json
import com.altatix.tracer.adapter.AdapterRegistry
import com.altatix.tracer.adapter.AttachRefused
import com.altatix.tracer.adapter.Capability
import com.altatix.tracer.adapter.LaunchEndpoint
import com.altatix.tracer.adapter.ProcessCandidate
import com.altatix.tracer.adapter.SourceGone
import com.altatix.tracer.adapter.TraceAdapter
import com.altatix.tracer.adapter.TraceOptions
import com.altatix.tracer.adapter.TraceSource
import com.altatix.tracer.adapter.jvm.JvmAgentLoader
import com.altatix.tracer.protocol.AdapterInfo
import com.altatix.tracer.protocol.Attached
import com.altatix.tracer.protocol.Command
import com.altatix.tracer.protocol.Hello
import com.altatix.tracer.protocol.Launch
import com.altatix.tracer.protocol.Message
import com.altatix.tracer.protocol.PROTOCOL_VERSION
import com.altatix.tracer.protocol.SampleBatch
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

// Entry point: runs the sidecar over stdin/stdout.
fun main() {
  // Blocks in run over stdin/stdout; a normal return always exits with status 0.
  Sidecar(System.`in`, System.out).run()
  // Exit explicitly once the relay returns.
  exitProcess(0)
}

/**
 * The JSON-lines server: reads commands from [input], writes messages through [Outbox].
 *
 * Commands are answered on a pool of worker threads, and each session samples on a thread
 * of its own. Everything that writes goes through the outbox.
 */
class Sidecar(
    private val input: InputStream,
    output: OutputStream,
    private val registry: AdapterRegistry = AdapterRegistry.default(),
    private val discovery: ProcessDiscovery = ProcessDiscovery(registry),
    /** How many sessions may be open at once. */
    private val maxSessions: Int = 4,
) {
    private val outbox = Outbox(output)
    private val sessions = ConcurrentHashMap<String, Session>()
    private val ids = AtomicLong()
    private val workers = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "tracer-command").apply { isDaemon = true }
    }

    /** Opened lazily, on the first launch. */
    private val launches by lazy { LaunchServer(::join) }

    /**
     * Set inside the lazy block, so shutdown can see whether the collector was ever created
     * without touching `collector`, which would start it just to close it.
     */
    private val collecting = AtomicBoolean(false)
    private val collector by lazy {
        collecting.set(true)
        Collector(
            outbox::recorder,
            { connection, reason ->
                outbox.send(Message(event = "recorder-gone", connection = connection, reason = reason))
            },
        )
    }

    private val web = WebAttach()

    /** A running attach: the sampler streams feeding one session id. A launched program
     * has none until its recorder introduces itself, so those sessions wait in [sessions]
     * by launch id. */
    private inner class Session(val id: String, val launch: Boolean) {
        // Copy-on-write because shutdown and detach iterate this list while `join` and stream
        // endings change it.
        val streams = CopyOnWriteArrayList<Stream>()

        /** Set when the client detaches, so a recorder dropping out behind it is not
         * reported as though the target ended on us. */
        val stopping = AtomicBoolean(false)
    }

    private inner class Stream(
        val session: String,
        val source: TraceSource,
        private val onEnd: (Stream, String) -> Unit,
    ) {
        val running = AtomicBoolean(true)
        /**
         * Only the sampler thread touches these counters.
         */
        private var seq = 0L
        private var dropped = 0
        private val thread = Thread({ loop() }, "tracer-$session").apply { isDaemon = true }

        fun start() = thread.start()

        /** Stop sampling and wake the sampler, so we do not leave a thread polling a
         * program nobody is watching any more. */
        fun stop() {
            running.set(false)
            runCatching { source.close() }
            thread.interrupt()
        }

        /**
         * Waits at most 2 s, so a stuck sampler cannot hold up shutdown for long.
         */
        fun join() = thread.join(2000)

        private fun loop() {
            var reason = "Detached."
            try {
                while (running.get()) {
                    val started = System.currentTimeMillis()
                    val window = source.window()
                    // The source may return a window after `stop` has run. Without this check, a
                    // batch would go out for a session the client has already detached.
                    if (!running.get()) break
                    dropped += window.dropped
                    // The sequence number advances for every window, sent or not, so a gap in
                    // `seq` on the client side marks batches that were never delivered.
                    seq += 1
                    val batch = SampleBatch(
                        seq = seq,
                        windowStart = started,
                        windowEnd = System.currentTimeMillis(),
                        samples = window.samples,
                        idle = window.idle,
                        dropped = dropped,
                        stacks = window.stacks,
                        executed = window.executed,
                    )
                    val sent = outbox.offer(Message(event = "samples", session = session, batch = batch))
                    // Drops are reported, not hidden, and travel with the next batch.
                    dropped = if (sent) 0 else dropped + window.samples
                }
            } catch (gone: SourceGone) {
                // A source closed by `stop` fails its window too; that is the detach, not the program going.
                if (running.get()) reason = gone.message
            } catch (_: InterruptedException) {
                // Detached or shutting down: the message below is all there is to say.
            } catch (it: Exception) {
                reason = "Sampling failed: ${it.message ?: it::class.java.simpleName}"
            } finally {
                // Always runs, whatever ended the loop, so `onEnd` fires exactly once per stream.
                // Closing the source a second time after `stop` is absorbed by `runCatching`.
                running.set(false)
                runCatching { source.close() }
                onEnd(this, reason)
            }
        }
    }

    /** Read commands until the client goes away or sends `shutdown`, then stop every sampler.
     *
     * Each command is answered on a worker thread, so a slow one does not hold up the
     * commands behind it. */
    fun run() {
        try {
            input.bufferedReader().useLines { lines ->
                for (line in lines) {
                    if (line.isBlank()) continue
                    // A line that does not parse has no id to answer under, so it is skipped
                    // without a reply.
                    val command = runCatching { Json.read<Command>(line) }
                        .getOrNull() ?: continue
                    // Commands already handed to workers are not awaited. The `finally` block
                    // interrupts them.
                    if (command.op == "shutdown") break
                    workers.execute { outbox.send(answer(command)) }
                }
            }
        } finally {
            // A snapshot, because stream `onEnd` handlers remove entries from `sessions` while
            // this runs.
            val open = sessions.values.toList()
            open.forEach { session ->
                session.stopping.set(true)
                session.streams.forEach(Stream::stop)
            }
            // All streams are stopped first and only then joined, so the waits overlap instead of
            // adding up to 2 s per stream.
            open.forEach { session -> session.streams.forEach(Stream::join) }
            runCatching { launches.close() }
            if (collecting.get()) runCatching { collector.close() }
            runCatching { web.close() }
            // Interrupts commands still in progress, so nothing is left writing when the outbox
            // closes on the next line.
            workers.shutdownNow()
            outbox.close()
        }
    }

    private fun answer(command: Command): Message = try {
        when (command.op) {
            "hello" -> Message(
                reply = command.id,
                hello = Hello(
                    protocol = PROTOCOL_VERSION,
                    pid = ProcessHandle.current().pid(),
                    os = System.getProperty("os.name"),
                    // Sent even when an adapter cannot run here, with the reason it cannot.
                    adapters = registry.adapters.map {
                        AdapterInfo(it.id, it.runtime, it.capabilities.map { c -> c.name }, it.unavailable)
                    },
                ),
            )

            "processes" -> Message(reply = command.id, processes = discovery.list())

            "attach" -> Message(reply = command.id, attached = attach(command))

            "launch" -> Message(reply = command.id, launch = launch(command))

            "start" -> Message(reply = command.id, attached = start(command))

            "detach" -> {
                // A missing or unknown session id still gets a plain answer.
                command.session?.let(::detach)
                Message(reply = command.id)
            }

            // Where recorders report to; the collector starts on first use.
            "collect" -> Message(reply = command.id, collector = collector.info)

            // Load the Java recorder into an already-running JVM.
            "instrument" -> {
                instrument(command)
                Message(reply = command.id)
            }

            // Pass a line on to a recorder connected to the collector.
            "recorder-send" -> {
                val connection = command.connection.orEmpty()
                val line = command.line.orEmpty()
                // False means no connection by that name is open.
                if (!collector.send(connection, line)) throw AttachRefused("That program is no longer connected.")
                Message(reply = command.id)
            }

            // Open a web target through the browser helper.
            "open-web" -> Message(reply = command.id, pid = openWeb(command))

            else -> Message(reply = command.id, error = "Unknown command ${command.op}")
        }
    } catch (refused: AttachRefused) {
        // Refusals carry a message meant for the user and are passed on as they are.
        Message(reply = command.id, error = refused.message)
    } catch (it: Exception) {
        // Unlike a sampling failure, which ends just that session, a bad command is
        // answered under its own id.
        Message(reply = command.id, error = it.message ?: it::class.java.simpleName)
    }

    private fun attach(command: Command): Attached {
        val pid = command.pid ?: throw AttachRefused("No process given.")
        // Waiting launch sessions count toward this limit as well.
        if (sessions.size >= maxSessions) {
            throw AttachRefused("$maxSessions sessions are open already. Stop one first.")
        }
        val handle = ProcessHandle.of(pid).orElse(null) ?: throw AttachRefused("That process has ended.")

        // The pid came from the client, so it is checked against the live process.
        val process = discovery.candidate(handle)
            ?: throw AttachRefused("That process has ended, or is not one of yours.")

        // Same number, new owner: the pid was reused under our feet.
        if (command.startedAt != null && command.startedAt != process.startedAt) {
            throw AttachRefused("That process has ended; another one now has its ID. Refresh the list.")
        }
        val adapter = registry.claim(process)
            ?: throw AttachRefused("That process is part of the system; it is not offered for tracing.")
        adapter.unavailable?.let { throw AttachRefused(it) }
        if (Capability.ATTACH_RUNNING !in adapter.capabilities) throw AttachRefused(adapter.describe(process))

        // The client's interval, clamped to 1..2000 ms; execution counts only where the
        // adapter supports them.
        val interval = (command.intervalMs
            ?: defaultInterval(adapter.runtime)).coerceIn(1, 2000)
        // Execution counts are on only when both requested and supported.
        val exact = command.exact && Capability.EXECUTION_COUNTS in adapter.capabilities

        return follow(
            source = adapter.attach(process, TraceOptions(intervalMs = interval, exact = exact)),
            session = "t${ids.incrementAndGet()}-$pid",
            adapter = adapter,
            process = process,
            executionCounts = exact,
        )
    }

    /**
     * Load the Java recorder into a running JVM, given by pid.
     */
    private fun instrument(command: Command) {
        val pid = command.pid ?: throw AttachRefused("No process given.")
        val handle = ProcessHandle.of(pid).orElse(null) ?: throw AttachRefused("That process has ended.")
        val process = discovery.candidate(handle) ?: throw AttachRefused("That process has ended, or is not one of yours.")

        if (command.startedAt != null && command.startedAt != process.startedAt) {
            throw AttachRefused("That process has ended; another one now has its ID. Refresh the list.")
        }

        // The pid came from the client: this must never load code into something that is
        // not a JVM.
        if (registry.claim(process)?.runtime != "jvm") {
            throw AttachRefused("That process is not a JVM: the Java recorder cannot be loaded into it.")
        }

        JvmAgentLoader.load(pid, command.agent ?: throw AttachRefused("No agent given."), command.options.orEmpty())
    }

    /**
     * Open the web target through the browser helper, run by Node.js, and return what
     * [WebAttach.open] answers.
     */
    private fun openWeb(command: Command): Long {
        // An optional dev server, checked against the live process the same way attach is.
        val server = command.pid?.let { pid ->
            val handle = ProcessHandle.of(pid).orElse(null) ?: throw AttachRefused("That dev server has ended. Refresh the list.")
            val process = discovery.candidate(handle)
                ?: throw AttachRefused("That dev server has ended, or is not one of yours.")
            if (command.startedAt != null && command.startedAt != process.startedAt) {
                throw AttachRefused("That dev server has ended; another process now has its ID. Refresh the list.")
            }
            handle
        }
        val node = WebAttach.node(server)
            ?: throw AttachRefused("Node.js was not found to open the browser with. Start the app with its recorder instead.")

        // The server's own working folder when it is known, else the folder the client gives.
        val root = server?.let { discovery.workingFolders(listOf(it.pid())).get(it.pid()) }
            ?: command.root
            ?: throw AttachRefused("No project folder given.")
        val helper = command.agent ?: throw AttachRefused("No browser helper given.")

        // Blocks this worker thread until `open` returns. Reading `collector.info` starts the
        // collector if needed.
        return runBlocking { web.open(node, helper, command.target.orEmpty(), root, collector.info) }
    }

    private fun start(command: Command): Attached {
        val adapter = registry.byId(command.adapter.orEmpty())
            ?: throw AttachRefused("No adapter ${command.adapter}.")
        adapter.unavailable?.let { throw AttachRefused(it) }
        if (Capability.START !in adapter.capabilities) throw AttachRefused("${adapter.id} cannot start a program.")
        if (sessions.size >= maxSessions) {
            throw AttachRefused("$maxSessions sessions are open already. Stop one first.")
        }
        val interval = (command.intervalMs ?: defaultInterval(adapter.runtime)).coerceIn(1, 2000)
        val exact = command.exact && Capability.EXECUTION_COUNTS in adapter.capabilities

        val started = adapter.start(command.target.orEmpty(), TraceOptions(intervalMs = interval, exact = exact))

        return follow(
            session = "s${ids.incrementAndGet()}-${adapter.runtime}",
            source = started.source,
            adapter = adapter,
            process = started.process,
            executionCounts = exact,
        )
    }

    private fun follow(
        session: String,
        source: TraceSource,
        adapter: TraceAdapter,
        process: ProcessCandidate,
        executionCounts: Boolean,
    ): Attached {
        val entry = Session(session, launch = false)
        // Registered before the stream starts, so an immediate end still finds the entry to
        // remove.
        sessions[session] = entry
        val stream = Stream(session, source) { _, reason ->
            sessions.remove(session)
            outbox.send(Message(event = "ended", session = session, reason = reason))
        }
        entry.streams += stream
        stream.start()
        return Attached(
            session = session,
            adapter = adapter.id,
            intervalMs = source.intervalMs,
            note = source.note,
            process = discovery.info(process, adapter),
            exact = executionCounts,
        )
    }

    /**
     * Prepare a program to be traced from launch. The session waits, with no stream, until
     * the launched program's recorder reports in through [join].
     */
    private fun launch(command: Command): Launch {
        val adapter = registry.byId(command.adapter.orEmpty())
            ?: throw AttachRefused("No adapter ${command.adapter}.")
        adapter.unavailable?.let { throw AttachRefused(it) }
        if (Capability.LAUNCH !in adapter.capabilities) throw AttachRefused("${adapter.id} cannot trace a program from launch.")
        if (sessions.size >= maxSessions) {
            throw AttachRefused("$maxSessions sessions are open already. Stop one first.")
        }

        val interval = (command.intervalMs ?: defaultInterval(adapter.runtime)).coerceIn(1, 2000)
        val session = "l${ids.incrementAndGet()}-${adapter.runtime}"
        // The token is issued before `prepareLaunch`, and forgotten if that throws, so no
        // expectation outlives a failed launch.
        val token = launches.expect(session)

        val prepared = try {
            adapter.prepareLaunch(LaunchEndpoint(launches.address, token), TraceOptions(intervalMs = interval))
        } catch (refused: Exception) {
            launches.forget(session)
            throw refused
        }

        // Added only once preparation succeeded. Until its recorder joins, the session has no
        // streams but still counts toward `maxSessions`.
        sessions[session] = Session(session, launch = true)
        return Launch(
            session = session,
            adapter = adapter.id,
            runtime = adapter.runtime,
            intervalMs = interval,
            env = prepared.env,
            shell = prepared.shell,
            note = prepared.note,
        )
    }

    /** The launched program has reported in. From here it is an ordinary session. */
    internal fun join(launch: String, hello: AgentHello, source: AgentSource) {
        val session = sessions[launch]
        if (session == null || !session.launch || session.stopping.get()) {
            // Detached while it was waiting, or nobody ever asked for this: there is
            // nothing to show it to.
            source.close()
            return
        }
        // If the process cannot be looked up, a candidate is built from the recorder's hello, with
        // the current time standing in as its start.
        val process = ProcessHandle.of(hello.pid).orElse(null)
            ?.let(discovery::candidate)
            ?: ProcessCandidate(hello.pid, System.currentTimeMillis(), hello.runtime, hello.argv)
        val adapter = registry.claim(process) ?: registry.adapters.first { it.runtime == hello.runtime }

        // A launch session outlives its stream. Only the stream is dropped, and the session stays
        // until the client detaches.
        val stream = Stream(launch, source) { ended, reason ->
            session.streams.remove(ended)
            // Only a program dying on us is news. One being detached is the client's doing.
            if (!session.stopping.get()) {
                outbox.send(Message(event = "disconnected", session = launch, reason = reason, process = discovery.info(process, adapter)))
            }
        }
        session.streams += stream
        // Sent before the stream starts, so `connected` always precedes that session's first
        // `samples` message.
        outbox.send(Message(event = "connected", session = launch, process = discovery.info(process, adapter)))
        stream.start()
    }

    private fun detach(id: String) {
        val session = sessions[id] ?: return

        // Attached and started sessions are removed, and reported ended, by their stream's
        // `onEnd`.
        if (!session.launch) {
            session.streams.forEach(Stream::stop)
            // Removed, and reported ended, when its stream ends.
            return
        }

        // Set first, so the stream's `onEnd` stays silent and the single `ended` message below is
        // the only report.
        session.stopping.set(true)
        // Forgetting the launch id makes a recorder that reports in after this point be refused by
        // `join`.
        launches.forget(id)
        session.streams.forEach(Stream::stop)
        // Launch streams never remove their session on ending, so it is removed here.
        sessions.remove(id)
        // Its streams see the session stopping and end without a message of their own.
        outbox.send(Message(event = "ended", session = id, reason = "Stopped."))
    }

    companion object {
        /** Sampling interval in ms when the command names none. */
        fun defaultInterval(runtime: String): Int = if (runtime == "jvm") 50 else 10
    }
}
