/*
 * Starts a browser on a web address and hands back a sampler for its page, rather than attaching
 * to anything already running. The adapter never recognizes a process, and attach always refuses.
 * start checks the address and picks the first executable browser from the list. It opens that
 * browser with the profile directory and the headless flag, then builds a BrowserSampler on the
 * debugging port that comes back. The sampler is paired with a ProcessCandidate for the browser's
 * pid.
 */
package com.altatix.tracer.adapter.browser

import com.altatix.tracer.adapter.AttachRefused
import com.altatix.tracer.adapter.Capability
import com.altatix.tracer.adapter.ProcessCandidate
import com.altatix.tracer.adapter.Started
import com.altatix.tracer.adapter.TraceAdapter
import com.altatix.tracer.adapter.TraceOptions
import com.altatix.tracer.adapter.TraceSource

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

/**
 * A web app, traced in the page: given a `http://` or `https://` address, a browser opens it on
 * its own profile with remote debugging on. V8's CPU profiler samples the tab's JavaScript, and
 * the scripts' source maps map the frames to the source.
 */
class BrowserAdapter(
    private val profile: Path =
        Path.of(System.getProperty("java.io.tmpdir"), "wtfcode-tracer", "browser-profile"),
    private val headless: Boolean = System.getenv("WTFCODE_TRACER_HEADLESS") == "1",
    private val browsers: List<Path> = DEFAULT_BROWSERS,
) : TraceAdapter {
    override val id = "browser-cdp"
    override val runtime = "browser"
    override val capabilities =
        setOf(Capability.SAMPLE_STACKS, Capability.SOURCE_LINES, Capability.EXECUTION_COUNTS, Capability.START)

    /**
     * This is worked out again on each read by checking the disk. It is null as soon as any listed
     * browser is executable.
     */
    override val unavailable: String?
        get() = if (browser() == null) "Tracing a web app needs Chrome, Edge, Brave or Chromium." else null

    /**
     * No running process is ever offered for this adapter, so start is the only way in.
     */
    override fun recognizes(process: ProcessCandidate) = false

    override fun name(process: ProcessCandidate) = process.args.ifEmpty { "browser" }

    override fun describe(process: ProcessCandidate) =
        "A web app in a browser this app starts: its JavaScript sampled in the page, mapped to your source through source maps."

    /**
     * Always refuses, using the describe text as the reason.
     */
    override fun attach(process: ProcessCandidate, options: TraceOptions): TraceSource =
        throw AttachRefused(describe(process))

    override fun start(target: String, options: TraceOptions): Started {
        val url =
            runCatching { URI(target.trim()) }
                .getOrNull()
                ?.takeIf { it.scheme == "http" || it.scheme == "https" }
                ?: throw AttachRefused("Give the web app's address, such as http://localhost:5173.")
        // The refusal reuses the message from unavailable, which looks for a browser again.
        val exe = browser() ?: throw AttachRefused(unavailable!!)
        val (port, pid) = Browsers.open(exe, profile, headless)
        val sampler = BrowserSampler(port, url, options.intervalMs, exact = options.exact)
        val label = url.host + if (url.port > 0) ":" + url.port else ""
        val started =
            Started(
                sampler,
                ProcessCandidate(
                    pid,
                    ProcessHandle.of(pid)
                        .flatMap { it.info().startInstant() }
                        .map { it.toEpochMilli() }
                        .orElse(System.currentTimeMillis()),
                    "browser",
                    label,
                ),
            )
        return started
    }

    /**
     * List order decides: Chrome, Chromium, Edge, then Brave, each checked in /Applications before
     * ~/Applications.
     */
    private fun browser(): Path? = browsers.firstOrNull { Files.isExecutable(it) }

    companion object {
        private val home = System.getProperty("user.home")

        /** Where a macOS app bundle keeps its binary, in /Applications and ~/Applications. */
        val DEFAULT_BROWSERS: List<Path> =
            listOf(
                    "Google Chrome.app/Contents/MacOS/Google Chrome",
                    "Chromium.app/Contents/MacOS/Chromium",
                    "Microsoft Edge.app/Contents/MacOS/Microsoft Edge",
                    "Brave Browser.app/Contents/MacOS/Brave Browser",
                )
                .flatMap {
                    // Each bundle name gives two paths, so the list has eight candidates.
                    listOf(Path.of("/Applications", it), Path.of(home, "Applications", it))
                }
    }
}
