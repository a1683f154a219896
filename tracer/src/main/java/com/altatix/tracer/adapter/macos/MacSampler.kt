package com.altatix.tracer.adapter.macos

import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.process.call
import com.altatix.tracer.adapter.AttachRefused
import com.altatix.tracer.adapter.SourceGone
import com.altatix.tracer.adapter.TraceSource
import com.altatix.tracer.adapter.Window
import com.altatix.tracer.protocol.Frame

import java.nio.file.Files
import java.nio.file.Path

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Samples a native process with macOS's built-in `sample` tool in one-second
 * windows. File and line come from the binary's debug symbols where it has
 * any; otherwise frames show function names only.
 */
class MacSampler(
    private val pid: Long,
    override val intervalMs: Int,
    private val tool: Path = MacSampleAdapter.SAMPLE_TOOL,
    private val frames: (Frame) -> Frame = { it },
    language: String = "native",
) : TraceSource {

    override val note =
        "macOS sample in one-second windows, every $intervalMs ms: $language frames, " +
            "with file and line where the binary has debug symbols. Not every line, no values. " +
            "The process is paused for microseconds per sample."

    init {
        // Takes one full sample now, so a refused read makes attach() fail with AttachRefused
        // rather than the first window.
        run(checkOnly = true) // attach() must prove itself
    }

    override fun window(): Window = run(checkOnly = false)

    private fun run(checkOnly: Boolean): Window {
        val out = Files.createTempFile("ems-sample-", ".txt")
        try {
            // The arguments are the pid, a one-second duration and the interval in ms. Stderr is
            // merged so its last line can explain a failure.
            val spec = ProcessSpec(
                command = listOf(
                    tool.toString(), pid.toString(), "1", intervalMs.toString(),
                    "-mayDie", "-file", out.toString(),
                ),
                mergeStderr = true,
            )
            val r = try {
                // Give sample up to a minute to finish
                PROCESSES.call(spec, 60.toDuration(DurationUnit.SECONDS))
            } catch (e: ProcessFailure.TimedOut) {
                throw SourceGone("macOS sample did not finish within a minute.")
            }
            // The target may have exited while it was being sampled
            if (!ProcessHandle.of(pid).map { it.isAlive }.orElse(false)) {
                // This is checked before the exit status, so a target that died mid-sample reports
                // this rather than sample's own error.
                throw SourceGone("The process ended.")
            }
            // A failed or empty sample: report the last line sample printed
            if (!r.ok || Files.size(out) == 0L) {
                // Output ending in "no access" plus blank lines gives "no access"; blank output
                // with exit code 1 gives "exit 1".
                val reason = r.output.lines().map { it.trim() }
                    .lastOrNull { it.isNotEmpty() } ?: "exit ${r.exitCode}"
                if (checkOnly) throw AttachRefused("macOS would not let sample read this process: $reason")
                throw SourceGone("macOS sample stopped: $reason")
            }
            val parsed = SampleReport.parse(Files.readString(out))
            // Applies the frames mapper to every frame of every stack. The default leaves them
            // unchanged.
            return parsed.copy(stacks = parsed.stacks.map { s -> s.copy(frames = s.frames.map(frames)) })
        } finally {
            Files.deleteIfExists(out)
        }
    }

    // Nothing is held between windows, because each run deletes its own temp file.
    override fun close() {}
}
