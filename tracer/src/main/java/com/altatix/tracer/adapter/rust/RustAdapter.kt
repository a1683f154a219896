/*
 * Adapts macOS `sample` stack sampling to executables built by Cargo. `recognizes` accepts
 * non-system commands whose path lies under a `target` directory, and `describe` reports the build
 * profile. `attach` refuses when the tool is not executable; otherwise it starts a `MacSampler`
 * that passes frames owned by the process's executable through `rustFrame`.
 */
package com.altatix.tracer.adapter.rust

import com.altatix.tracer.adapter.AttachRefused
import com.altatix.tracer.adapter.Capability
import com.altatix.tracer.adapter.ProcessCandidate
import com.altatix.tracer.adapter.TraceAdapter
import com.altatix.tracer.adapter.TraceOptions
import com.altatix.tracer.adapter.TraceSource
import com.altatix.tracer.adapter.macos.MacSampleAdapter
import com.altatix.tracer.adapter.macos.MacSampler
import com.altatix.tracer.protocol.Frame
import java.nio.file.Files
import java.nio.file.Path

/**
 * Rust → debug frames from `/usr/bin/sample`.
 *
 * Release builds commonly carry function names without file/line data. The raw
 * sample remains useful; its absence is reported as a build setting.
 */
class RustAdapter(
    private val tool: Path = MacSampleAdapter.SAMPLE_TOOL,
) : TraceAdapter {
    override val id = "rust-sample"
    override val runtime = "rust"
    override val capabilities = setOf(
        Capability.SAMPLE_STACKS,
        Capability.SOURCE_LINES,
        Capability.ATTACH_RUNNING,
    )
    /**
     * Computed once at construction; null means sampling can proceed.
     */
    override val unavailable: String? =
        if (Files.isExecutable(tool)) null else "Sampling Rust needs macOS's /usr/bin/sample."

    override fun recognizes(process: ProcessCandidate): Boolean =
        !MacSampleAdapter.isSystem(process.command) && CARGO_OUTPUT.containsMatchIn(process.command)

    override fun describe(process: ProcessCandidate): String = when {
        unavailable != null -> unavailable
        // Only a `/release/` path segment marks a release build; every other path is described as
        // debug.
        process.command.contains("/release/") ->
            "Rust (release build): sampled stacks; file and line only if the profile keeps debug info."
        else -> "Rust (debug build): sampled stacks with file and line."
    }

    override fun attach(process: ProcessCandidate, options: TraceOptions): TraceSource {
        unavailable?.let { throw AttachRefused(it) }
        // Only frames owned by this executable are rewritten, so library frames keep their
        // original names.
        val image = process.executable
        return MacSampler(
            pid = process.pid,
            intervalMs = options.intervalMs,
            tool = tool,
            frames = { frame -> if (frame.owner == image) rustFrame(frame) else frame },
            language = "Rust",
        )
    }

    companion object {
        /**
         * Matches e.g. `/proj/target/debug/app` and
         * `/proj/target/x86_64-apple-darwin/release/deps/app`.
         */
        private val CARGO_OUTPUT =
            Regex("/target/(?:[\\w.-]+/)?(?:debug|release|[\\w-]+)/(?:deps/|examples/)?[^/]+$")
        /**
         * Strips a trailing `::h` followed by 16 lowercase hex digits.
         */
        private val HASH = Regex("::h[0-9a-f]{16}$")

        /** Presents `app::worker::run` as symbol with owner, without inventing a line number. */
        fun rustFrame(frame: Frame): Frame {
            val raw = frame.function.replace(HASH, "")
            // Names starting with `<` are kept whole, since splitting on `::` would cut through
            // the angle brackets.
            if (raw.startsWith("<")) return frame.copy(function = raw)
            val segments = raw.split("::")
            if (segments.size < 2) return frame.copy(function = raw)
            // `app::worker::run` becomes function `worker::run` with owner `app::worker`.
            return frame.copy(
                function = segments.takeLast(2).joinToString("::"),
                owner = segments.dropLast(1).joinToString("::"),
            )
        }
    }
}
