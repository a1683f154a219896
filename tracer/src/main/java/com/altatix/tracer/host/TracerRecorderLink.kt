/*
 * Implements RecorderLink by sending each request to the tracer's sidecar as a Command with id 0
 * and its own timeout, then reading fields from the returned status. A reply that lacks a required
 * field becomes TracerException 502. listen is the only member that makes no sidecar call.
 */
package com.altatix.tracer.host

import com.altatix.tracer.TracerException
import com.altatix.tracer.protocol.Command
import com.altatix.tracer.recording.CollectorEndpoint
import com.altatix.tracer.recording.RecorderLink
import com.altatix.tracer.recording.RecorderListener
import java.nio.file.Path

/**
 * Routes recorders through the tracer's sidecar. The sidecar is resolved on every call rather
 * than captured once.
 */
class TracerRecorderLink(private val tracer: DefaultExecutionTracer) : RecorderLink {
    override suspend fun collector(): CollectorEndpoint {
        // The collector address and token both come from one status reply.
        val status = tracer.sidecar().call(Command(0, op = "collect"), timeoutMs = 20_000)
        val collector = status.collector ?: throw TracerException(502, "The tracer did not say where recorders report.")
        return CollectorEndpoint(collector.address, collector.token)
    }

    override suspend fun send(connection: String, line: String) {
        tracer.sidecar()
            .call(Command(0, op = "recorder-send", connection = connection, line = line), timeoutMs = 10_000)
    }

    override suspend fun instrument(pid: Long, startedAt: Long, agent: Path, options: String) {
        tracer.sidecar().call(
            Command(
                0,
                op = "instrument",
                pid = pid,
                startedAt = startedAt.takeIf { it > 0 },
                agent = agent.toString(),
                options = options,
            ),
            timeoutMs = 45_000,
        )
    }

    override suspend fun openWeb(url: String, helper: Path, root: String?, pid: Long?, startedAt: Long?): Long {
        val status = tracer.sidecar().call(
            Command(
                0,
                op = "open-web",
                pid = pid,
                startedAt = startedAt?.takeIf { it > 0 },
                root = root,
                target = url,
                agent = helper.toString(),
            ),
            timeoutMs = 45_000,
        )
        // The browser's process id comes from the status pid.
        return status.pid ?: throw TracerException(502, "The tracer did not say which browser it opened.")
    }

    override fun listen(listener: RecorderListener) {
        // The listener is handed to the tracer's recorders holder.
        tracer.recorders.set(listener)
    }
}
