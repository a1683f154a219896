package com.altatix.tracer.recording

import java.nio.file.Path

/**
 * Everything {@link RecordingService} needs from the transport, behind one seam so the lifecycle's decisions are testable WITHOUT a
 * live device or agent.
 */
interface RecorderLink {
    /** The live collector endpoint, started on first use. */
    suspend fun collector(): CollectorEndpoint

    /** Send [line] to [connection]. */
    suspend fun send(connection: String, line: String)

    /** Instrument the process [pid] with [agent] and [options]. */
    suspend fun instrument(pid: Long, startedAt: Long, agent: Path, options: String)

    /** Open [url] through [helper]; returns the helper's pid. */
    suspend fun openWeb(url: String, helper: Path, root: String?, pid: Long?, startedAt: Long?): Long

    /** Observe every producer's frames. */
    fun listen(listener: RecorderListener)
}
