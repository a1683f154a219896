package com.altatix.tracer.sidecar

import com.altatix.tracer.adapter.AttachRefused
import com.altatix.tracer.protocol.CollectorInfo
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Opens and owns the browser windows the sidecar follows. Each window is run by a
 * Node helper process that the sidecar starts and is the parent of; a helper that
 * exits is forgotten.
 */
class WebAttach(
    private val readyMs: Long = 30_000,
    private val max: Int = 4,
    private val environment: Map<String, String> = System.getenv(),
) : AutoCloseable {

    /**
     * SupervisorJob keeps one failed watcher from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val helpers = ConcurrentHashMap<Long, Process>()

    /** How many browser windows are open to be followed right now. */
    val open: Int get() = helpers.size

    /**
     * Launches the browser helper at [node], with the app's content root, and waits
     * for the page to open. Returns the helper's process id.
     */
    suspend fun open(
        node: String,
        helper: String,
        url: String,
        root: String,
        collector: CollectorInfo,
    ): Long {
        // Only http or https with no whitespace, so "localhost:5173" is refused.
        if (!url.matches(Regex("^https?://[^\\s]+$"))) {
            throw AttachRefused("That is not a web address: give the app's URL, such as http://localhost:5173/.")
        }
        if (helpers.size >= max) {
            throw AttachRefused("$max web apps are open to be followed already. Close one of their windows first.")
        }
        val words = mutableListOf(
            node,
            helper,
            "--url", url,
            "--root", root,
            "--exit-with-stdin",
        )
        if (environment["WTFCODE_ATTACH_HEADLESS"] == "1") words += "--headless"
        environment["WTFCODE_ATTACH_PROFILE"]?.let {
            if (it.isNotBlank()) {
                words += "--profile"
                words += it
            }
        }
        val process = try {
            runInterruptible {
                ProcessBuilder(words).apply {
                    // The address and token go in the helper's environment, not its arguments, so
                    // they stay off the visible command line.
                    environment()["WTFCODE_TRACE_ADDR"] = collector.address
                    environment()["WTFCODE_TRACE_TOKEN"] = collector.token
                }.start()
            }
        } catch (e: Exception) {
            throw AttachRefused("Could not start Node.js ($node) to open the browser: ${e.message ?: e.javaClass.simpleName}.")
        }
        val id = process.pid()
        helpers[id] = process

        val ready = CompletableDeferred<Boolean>()
        scope.launch { readyScanner(this, process, ready) }
        val lastWords = scope.async { readErrorLines(process) }
        scope.launch {
            // runCatching lets the removal below still run when close() cancels the scope and
            // interrupts the wait.
            runCatching { runInterruptible { process.waitFor() } }
            // Removes only if the entry still maps to this process, so a later helper that got the
            // same reused pid is kept.
            helpers.remove(id, process)
        }

        // Null means the wait ran out. A false result means the helper ended first, and its last
        // output becomes the refusal message.
        when (withTimeoutOrNull(readyMs) { ready.await() }) {
            true -> return id
            null -> {
                end(process)
                // Integer division: 30_000 ms reads "30 seconds", and 1_500 ms reads "1".
                throw AttachRefused("The browser did not open within ${readyMs / 1000} seconds.")
            }
            else -> throw AttachRefused(
                withTimeoutOrNull(1000) { lastWords.await() } ?: "The browser helper ended before the app was open.",
            )
        }
    }

    override fun close() {
        // Iterates over a copy, since watchers remove entries while helpers exit.
        helpers.values.toList().forEach(::end)
        helpers.clear()
        scope.cancel()
    }

    /** Closes the helper's stdin, which it exits on, then destroys it. */
    private fun end(process: Process) {
        // Closing stdin first lets a helper started with --exit-with-stdin exit on its own.
        runCatching { process.outputStream.close() }
        runCatching { process.destroy() }
    }

    companion object {
        /**
         * Where the helper runs: the Node already running the user's server, else the
         * first `node` found on PATH or in the common install locations.
         */
        fun node(server: ProcessHandle?, environment: Map<String, String> = System.getenv()): String? {
            // Reused only when the command is named node… and is executable.
            server?.info()?.command()?.orElse(null)
                ?.takeIf { Path.of(it).fileName.toString().startsWith("node") && Files.isExecutable(Path.of(it)) }
                ?.let { return it }
            // PATH folders are searched first, then fixed folders, which are all that is searched
            // when PATH is unset.
            val folders = (environment["PATH"] ?: "")
                .split(File.pathSeparatorChar)
                .filter { it.isNotBlank() } +
                listOf("/opt/homebrew/bin", "/usr/local/bin", "/usr/bin")
            val names = if (System.getProperty("os.name").startsWith("Windows")) listOf("node.exe") else listOf("node")
            return folders.asSequence()
                .flatMap { folder -> names.asSequence().map { Path.of(folder, it) } }
                .firstOrNull { runCatching { Files.isExecutable(it) }.getOrDefault(false) }
                ?.toString()
        }
    }
}
