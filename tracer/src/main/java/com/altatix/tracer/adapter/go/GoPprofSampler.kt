package com.altatix.tracer.adapter.go

import com.altatix.tracer.adapter.Folder
import com.altatix.tracer.adapter.SourceGone
import com.altatix.tracer.adapter.TraceSource
import com.altatix.tracer.adapter.Window
import java.net.URI

/**
 * SAMPLING against a Go service's pprof endpoint: fetches goroutine dumps once per interval, parses each
 * into goroutines with thread and frames, and folds the working ones. Parked goroutines only count as idle.
 *
 * Each fetch pauses the app briefly, so the interval is never taken below 50 ms.
 */
class GoPprofSampler(
    private val pid: Long,
    private val url: URI,
    interval: Int,
    /** How long one window() call keeps sampling. */
    private val windowMs: Long = 1_000,
) : TraceSource {
    /**
     * Values below 50 are raised to it, so 10 becomes 50; larger values pass through unchanged.
     */
    override val intervalMs: Int = interval.coerceAtLeast(50)
    override val note =
        "Goroutine dumps from the app's net/http/pprof every $intervalMs ms: running goroutines with " +
            "file and line. Not every line, no values. Each dump pauses the app briefly."

    override fun window(): Window {
        val folder = Folder()
        val deadline = System.currentTimeMillis() + windowMs
        // A fetch that starts before the deadline always finishes, so a window can run past
        // windowMs by up to one fetch and one sleep.
        while (System.currentTimeMillis() < deadline) {
            val started = System.currentTimeMillis()
            val dump =
                try {
                    GoPprof.dump(url)
                } catch (cause: Exception) {
                    // Tell a process that ended apart from a pprof endpoint that stopped answering.
                    val alive = ProcessHandle.of(pid).map { it.isAlive }.orElse(false)
                    // Any failed fetch ends the whole window with SourceGone, and goroutines
                    // already folded in this window are dropped.
                    throw SourceGone(
                        if (alive) {
                            "The app's pprof stopped answering: ${cause.message ?: cause.javaClass.simpleName}"
                        } else {
                            "The process ended."
                        },
                    )
                }
            for (goroutine in GoroutineDumps.parse(dump)) {
                // Only the count of non-working goroutines is kept, not their stacks.
                if (goroutine.working) folder.add(goroutine.thread, goroutine.frames) else folder.idle++
            }
            // Sleep out the rest of the interval, at least 1 ms.
            Thread.sleep((intervalMs - (System.currentTimeMillis() - started)).coerceAtLeast(1))
        }
        return folder.window()
    }

    override fun close() {}
}
