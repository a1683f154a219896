/*
 * Samples a Node process's CPU stacks through its inspector connection, one window at a time.
 * Construction opens the Cdp connection, then enables and starts the profiler, plus coverage when
 * exact; any failure there becomes AttachRefused. Each window() call takes coverage results
 * through exactly, then stops the profiler to collect its profile and restarts it at once.
 * Failures while collecting become SourceGone, worded by whether the pid is still alive.
 */
package com.altatix.tracer.adapter.node

import com.altatix.tracer.adapter.AttachRefused
import com.altatix.tracer.adapter.SourceGone
import com.altatix.tracer.adapter.TraceSource
import com.altatix.tracer.adapter.Window

import java.nio.file.Files
import java.nio.file.Path

/**
 * V8's sampling profiler over the Chrome DevTools Protocol. Frames arrive in the
 * compiled JavaScript; [SourceMaps] remaps them to the TypeScript the author
 * wrote.
 */
class NodeSampler(
    private val pid: Long,
    private val endpoint: InspectorEndpoint,
    override val intervalMs: Int,
    private val windowMs: Long = 1000,
    private val exact: Boolean = false,
) : TraceSource {
    override val note = buildString {
        if (exact) {
            append(
                "Exact: every function of your code that runs is counted, with the lines that " +
                    "ran (V8 precise coverage; slows the app somewhat). ",
            )
        }
        append("V8's CPU profiler through Node's inspector, every ${intervalMs} ms: JavaScript ")
        append("frames, mapped to TypeScript where source maps exist. No values. Attaching ")
        append("opened the app's inspector on ${endpoint.host}:${endpoint.port}; it stays open ")
        append("until the app exits.")
    }

    private val maps = SourceMaps()
    private val cdp: Cdp = try {
        Cdp(endpoint.webSocket)
    } catch (e: Exception) {
        throw AttachRefused("Node's inspector did not accept a connection: ${e.message ?: e.javaClass.simpleName}")
    }

    /** V8's coverage runs over the same connection, enabled only when exact. */
    private val coverage: V8Coverage? by lazy {
        // Lazy, but first touched by coverage?.start() in init, so the instance is built during
        // construction.
        if (exact) {
            V8Coverage(
                cdp = cdp,
                maps = maps,
                source = { url -> CpuProfiles.scriptPath(url)?.let { runCatching { Files.readString(Path.of(it)) }.getOrNull() } },
            )
        } else {
            null
        }
    }

    init {
        try {
            cdp.call("Profiler.enable")
            // The CDP sampling interval is in microseconds, so 10 ms becomes 10000.
            cdp.call("Profiler.setSamplingInterval", mapOf("interval" to intervalMs * 1000))
            cdp.call("Profiler.start")
            coverage?.start()
        } catch (e: Exception) {
            // The constructor throws, so the caller never gets an object to close; the connection
            // is closed here instead.
            cdp.close()
            throw AttachRefused("Node's profiler did not start: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    override fun window(): Window {
        val executed = try {
            exactly(coverage, windowMs)
        } catch (e: Exception) {
            throw gone(e)
        }
        val profile = try {
            // `Profiler.stop` returns the profile; starting again begins the next window.
            val stopped = cdp.call("Profiler.stop", timeoutMs = 30_000)["profile"]
            // Restarting right after the stop keeps the gap between consecutive windows short.
            cdp.call("Profiler.start")
            stopped
        } catch (e: Exception) {
            throw gone(e)
        }
        return CpuProfiles.window(profile, maps).copy(executed = executed)
    }

    private fun gone(cause: Exception): SourceGone {
        // An empty ProcessHandle, meaning no such pid, counts as not alive.
        val alive = ProcessHandle.of(pid).map { it.isAlive }.orElse(false)
        val why = if (alive) {
            "Lost Node's inspector: ${cause.message ?: cause.javaClass.simpleName}"
        } else {
            "The process ended."
        }
        return SourceGone(why)
    }

    override fun close() {
        coverage?.stop()
        // Each call is wrapped so that errors from an already dead process still let close reach
        // cdp.close.
        runCatching { cdp.call("Profiler.stop", timeoutMs = 5_000) }
        runCatching { cdp.call("Profiler.disable", timeoutMs = 5_000) }
        cdp.close()
    }
}
