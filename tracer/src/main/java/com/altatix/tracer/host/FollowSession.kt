/*
 * Builds a TraceSession for a process that is already attached, with the process response, start
 * time, resolver and histories all taken from the tracer, and passes the session to keep before it
 * is returned.
 */
package com.altatix.tracer.host

import com.altatix.tracer.protocol.Attached
import java.nio.file.Path

internal class FollowSession(
    private val attached: Attached,
    private val tracer: DefaultExecutionTracer,
) {
    suspend operator fun invoke(): TraceSession {
        // Root may be null; response then receives null instead of a path string.
        val root: Path? = tracer.root()
        // Capabilities are read from the attached process itself.
        val followed = TraceSession(
            attached.session,
            tracer.response(attached.process, root?.toString()),
            attached.adapter,
            attached.note,
            attached.intervalMs,
            attached.process.capabilities,
            tracer.now(),
            tracer.resolver,
            tracer.histories,
            exact = attached.exact,
        )
        tracer.keep(followed)
        return followed
    }
}
