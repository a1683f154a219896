/*
 * Turns an agent connection into a TraceSource: each window() call blocks for one line, parses it
 * as an AgentWindow and converts it into a Window of folded stacks. A read timeout or end of
 * stream raises SourceGone, while an unparseable line yields an empty window and the source stays
 * open. Stack and frame counts, string lengths and negative numbers are capped before they are
 * kept.
 */
package com.altatix.tracer.sidecar

import com.altatix.client.Json
import com.altatix.tracer.adapter.SourceGone
import com.altatix.tracer.adapter.TraceSource
import com.altatix.tracer.adapter.Window
import com.altatix.tracer.protocol.FoldedStack
import com.altatix.tracer.protocol.Frame
import java.io.BufferedReader
import java.net.Socket
import java.net.SocketTimeoutException

// Reads one JSON window object per line from the agent connection.
class AgentSource(private val socket: Socket, private val reader: BufferedReader) : TraceSource {
    override fun window(): Window {
        val line =
            try {
                reader.readLine()
            } catch (e: SocketTimeoutException) {
                throw SourceGone("The program stopped reporting.")
            } catch (e: Exception) {
                // Other read errors become null, so they are reported as an exit.
                null
            } ?: throw SourceGone("The program exited.")
        val agent = runCatching { Json.mapper.readValue(line, AgentWindow::class.java) }.getOrElse { return Window(0, 0, emptyList()) }
        // At most MAX_STACKS stacks of MAX_FRAMES frames each are converted; extra ones are
        // discarded.
        val stacks =
            agent.stacks.take(MAX_STACKS)
                .map { stack ->
                    FoldedStack(
                        thread = stack.thread.take(120),
                        frames =
                            stack.frames.take(MAX_FRAMES).map { frame ->
                                Frame(
                                    frame.function.take(300),
                                    frame.owner?.take(300),
                                    frame.file?.take(1000),
                                    frame.line,
                                )
                            },
                        count = stack.count.coerceAtLeast(0),
                    )
                }
        // samples is recomputed from the clamped counts, so counts 3 and -2 give 3.
        return Window(
            samples = stacks.sumOf { it.count },
            idle = agent.idle.coerceAtLeast(0),
            stacks = stacks,
            dropped = agent.dropped.coerceAtLeast(0),
        )
    }

    override fun close() {
        // Failures while closing are ignored.
        runCatching { socket.close() }
    }

    override val note: String = ""
    override val intervalMs: Int = 0

    // Caps applied while parsing, so oversized agent data is cut before it is held.
    private companion object {
        const val MAX_STACKS = 5000
        const val MAX_FRAMES = 256
    }
}
