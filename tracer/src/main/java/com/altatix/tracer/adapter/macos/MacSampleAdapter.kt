/*
 * Offers the macOS `sample` tool as an adapter for native processes. Availability is fixed at
 * construction by checking that the tool path is executable. Both describe and attach read that
 * result, and attach hands the pid, interval and tool to MacSampler, which runs a check sample
 * before returning.
 */
package com.altatix.tracer.adapter.macos

import com.altatix.process.LocalProcesses
import com.altatix.process.Processes
import com.altatix.tracer.adapter.AttachRefused
import com.altatix.tracer.adapter.Capability
import com.altatix.tracer.adapter.ProcessCandidate
import com.altatix.tracer.adapter.TraceAdapter
import com.altatix.tracer.adapter.TraceOptions
import com.altatix.tracer.adapter.TraceSource

import java.nio.file.Files
import java.nio.file.Path

/**
 * Native code via macOS's built-in `sample`: sampled stacks of a running
 * process; file and line where the binary carries debug symbols.
 */
class MacSampleAdapter(
    private val tool: Path = SAMPLE_TOOL,
) : TraceAdapter {

    override val id = "native-sample"
    override val runtime = "native"
    override val capabilities = setOf(Capability.SAMPLE_STACKS, Capability.SOURCE_LINES, Capability.ATTACH_RUNNING)

    /**
     * Null means usable; otherwise the string is the refusal reason shown by describe and thrown
     * by attach.
     */
    override val unavailable =
        if (Files.isExecutable(tool)) null else "Native sampling needs macOS's /usr/bin/sample."

    override fun recognizes(process: ProcessCandidate) = !isSystem(process.command)

    override fun describe(process: ProcessCandidate) =
        unavailable ?: "Native code: sampled stacks; file and line only with debug symbols " +
            "(Rust, Go, C/C++ debug builds)."

    override fun attach(process: ProcessCandidate, options: TraceOptions): TraceSource {
        unavailable?.let { throw AttachRefused(it) }
        return MacSampler(process.pid, options.intervalMs, tool)
    }

    companion object {
        /** macOS's built-in sampler. */
        val SAMPLE_TOOL: Path = Path.of("/usr/bin/sample")

        // Temporary directories under /private/var/folders/ hold user builds, not system code
        fun isSystem(command: String): Boolean =
            !command.startsWith("/private/var/folders/") &&
                (SYSTEM_PREFIXES.any { command.startsWith(it) } ||
                    ".app/Contents/" in command || "/Library/" in command)

        /**
         * Matched as plain prefixes: /usr/local/bin/tool counts as system, but
         * /private/var/folders/xy/build/app does not, because isSystem excludes that folder first.
         */
        private val SYSTEM_PREFIXES = listOf(
            "/System/",
            "/usr/",
            "/sbin/",
            "/bin/",
            "/Library/",
            "/private/var/",
            "/Applications/",
        )
    }
}

/**
 * Runs each sample invocation for MacSampler, with a timeout.
 */
internal val PROCESSES: Processes = LocalProcesses()
