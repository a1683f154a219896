/*
 * Runs a child process that speaks newline-separated JSON over its stdin and stdout. start spawns
 * it, builds the connection (whose init launches one reader coroutine), sends hello and checks the
 * protocol version before returning. call gives each command a fresh id, parks a deferred in
 * pending and writes under the writer lock. The reader completes the deferred whose id matches a
 * message's reply field and hands every other message to onEvent. When reading ends, each waiting
 * call fails with 503 and onExit runs. close sends shutdown, waits up to 3 s, then kills the
 * process.
 */
package com.altatix.tracer.host

import com.altatix.client.Json
import com.altatix.tracer.TracerException
import com.altatix.tracer.protocol.Command
import com.altatix.tracer.protocol.Hello
import com.altatix.tracer.protocol.Message
import com.altatix.tracer.protocol.PROTOCOL_VERSION
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The host's end of one tracer: the spawned process and the coroutines that drive it.
 */
class SidecarConnection private constructor(
    private val process: Process,
    private val onEvent: (Message) -> Unit,
    private val onExit: (reason: String) -> Unit,
) : AutoCloseable {

    private val writer = process.outputStream.bufferedWriter()
    /**
     * Maps request id to its waiting reply; call removes its entry in finally, so only in-flight
     * calls are present.
     */
    private val pending = ConcurrentHashMap<Long, CompletableDeferred<Message>>()
    /**
     * Ids start at 1 because incrementAndGet runs before use.
     */
    private val ids = AtomicLong()
    private val closed = AtomicBoolean(false)

    /** One thread reads the tracer's answers and events; nothing else does. */
    private val reader = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /** The tracer's welcome, set by [start]. */
    lateinit var hello: Hello
        private set

    init {
        val reason = AtomicReference("The tracer stopped.")
        // The handler runs however the reader ends, at end of stream or through cancellation by
        // close, so alive turns false and leftover calls are released.
        reader.launch { read(reason) }.invokeOnCompletion {
            closed.set(true)
            pending.values.forEach { it.completeExceptionally(TracerException(503, reason.get())) }
            // A throwing onExit must not escape the completion handler.
            runCatching { onExit(reason.get()) }
        }
    }

    /** False once closed or the tracer died. */
    val alive: Boolean get() = !closed.get() && process.isAlive

    /**
     * Send one command and wait for its answer.
     */
    suspend fun call(command: Command, timeoutMs: Long): Message = withContext(Dispatchers.IO) {
        val id = ids.incrementAndGet()
        val reply = CompletableDeferred<Message>()
        // Registering before writing means an answer that arrives before await is reached still
        // completes this deferred.
        pending[id] = reply
        try {
            try {
                synchronized(writer) {
                    writer.write(Json.write(command.copy(id = id)))
                    writer.write("\n")
                    writer.flush()
                }
                // The message uses integer seconds, so 20_000 ms reads "20 s" and 1_500 ms reads
                // "1 s".
                val answer = withTimeoutOrNull(timeoutMs.milliseconds) { reply.await() }
                    ?: throw TracerException(
                        504,
                        "The tracer did not answer ${command.op} in ${timeoutMs / 1000} s.",
                    )
                // An answer that carries an error becomes a 409 instead of a normal result.
                answer.error?.let { throw TracerException(409, it) }
                answer
            } catch (_: IOException) {
                // The pipe to the tracer is gone, so the tracer has died.
                throw TracerException(503, "The tracer stopped.")
            }
        } finally {
            // Runs on success, timeout and failure alike, so a late answer finds no entry.
            pending.remove(id)
        }
    }

    private fun read(reason: AtomicReference<String>) {
        try {
            // Lines that fail to parse are skipped rather than ending the stream.
            process.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    val message = runCatching { Json.read<Message>(line) }.getOrNull()
                        ?: return@forEach
                    // An answer whose id has no entry, such as one for a call that timed out, is
                    // dropped.
                    message.reply?.let {
                        pending[it]?.complete(message)
                        return@forEach
                    }
                    // A failing listener must not stop the reader.
                    runCatching { onEvent(message) }
                }
            }
        } catch (e: Exception) {
            // Only an exception changes the reason; a plain end of stream keeps the default text.
            reason.set("The tracer stopped: ${e.message}")
        }
    }

    override fun close() {
        // Returns early only when already closed and the process is dead, so a second close still
        // tears down a live process.
        if (!closed.compareAndSet(false, true) && !process.isAlive) return
        runCatching {
            synchronized(writer) {
                // Best effort: the pipe may already be gone, and any failure is ignored.
                writer.write(Json.write(Command(0, "shutdown")) + "\n")
                writer.flush()
            }
        }
        runCatching { writer.close() }
        // The process gets 3 s to exit on its own before being killed.
        if (!process.waitFor(3, TimeUnit.SECONDS)) process.destroyForcibly()
        reader.cancel()
    }

    companion object {
        /** Launch the tracer and wait for its welcome. */
        suspend fun start(
            command: List<String>,
            onEvent: (Message) -> Unit,
            onExit: (String) -> Unit,
        ): SidecarConnection {
            // Starting a process blocks, so it runs on the IO dispatcher.
            val process = withContext(Dispatchers.IO) { startSidecarProcess(command) }
            val connection = SidecarConnection(process, onEvent, onExit)
            try {
                // Give a cold start time to answer.
                connection.hello = connection.call(Command(0, "hello"), 20_000).hello
                    ?: throw TracerException(503, "The tracer did not introduce itself.")
                if (connection.hello.protocol != PROTOCOL_VERSION) {
                    throw TracerException(
                        503,
                        "The tracer speaks protocol ${connection.hello.protocol}; this app needs " +
                            "$PROTOCOL_VERSION. Reinstall the app.",
                    )
                }
                return connection
            } catch (e: Throwable) {
                // NonCancellable lets cleanup finish even when start itself was cancelled; the
                // original error is then rethrown.
                withContext(NonCancellable + Dispatchers.IO) { connection.close() }
                throw e
            }
        }

        /** This app's own JVM running the sidecar entry point, with a heap it can afford. */
        fun defaultCommand(): List<String> {
            // Uses the java binary of the JVM running this code, with the .exe name on Windows.
            val javaBin = Path.of(
                System.getProperty("java.home"),
                "bin",
                if (System.getProperty("os.name").startsWith("Windows")) "java.exe" else "java",
            )
            // The child runs with this app's classpath and a heap capped at 192 MB.
            return listOf(
                javaBin.toString(),
                "-Xmx192m",
                "-XX:+UseSerialGC",
                "-XX:TieredStopAtLevel=1",
                "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"),
                "com.altatix.tracer.sidecar.SidecarKt",
            )
        }
    }
}
