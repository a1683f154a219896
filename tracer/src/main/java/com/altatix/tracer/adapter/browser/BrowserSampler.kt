/*
 * Profiles one new tab of a running browser over its debugging connection. The constructor opens
 * the tab, connects, and sets the sampling interval. It starts the profiler, and in exact mode
 * precise coverage, before navigating, so the page's first scripts are caught. Each window call
 * stops the profiler to take the profile since the last start, restarts it at once, and maps the
 * frames to source. Scripts and source maps are fetched only through sameOrigin. close stops the
 * profiling and drops the socket.
 */
package com.altatix.tracer.adapter.browser

import com.altatix.client.Json
import com.altatix.tracer.adapter.AttachRefused
import com.altatix.tracer.adapter.SourceGone
import com.altatix.tracer.adapter.TraceSource
import com.altatix.tracer.adapter.Window
import com.altatix.tracer.adapter.node.Cdp
import com.altatix.tracer.adapter.node.CpuProfiles
import com.altatix.tracer.adapter.node.SourceMaps
import com.altatix.tracer.adapter.node.V8Coverage
import com.altatix.tracer.adapter.node.exactly

import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** V8's CPU profiler on the tab's JS, source-mapped on this side. */
class BrowserSampler(
    private val port: Int,
    private val url: URI,
    override val intervalMs: Int,
    private val windowMs: Long = 1000,
    private val exact: Boolean = false,
) : TraceSource {
    override val note =
        (if (exact)
            "Exact: every function of your page's code that runs is counted, with the lines " +
                "that ran (V8 precise coverage; slows the page somewhat). "
        else "") +
            "V8's CPU profiler in a tab of a browser started for this (its own profile, remote " +
            "debugging on 127.0.0.1:$port while it runs), every $intervalMs ms: your page's " +
            "JavaScript, mapped to source through source maps. Not every line, no values. The " +
            "browser stays open after stopping."

    // Scripts and source maps are fetched only from the page's own origin.
    private val origin = url.scheme + "://" + url.authority

    private val maps = SourceMaps(fetch = { sameOrigin(it) })

    /**
     * This is lazy because cdp is assigned later, in init. An eager initializer would read cdp
     * before it was set. A script address that does not parse as a URI yields null.
     */
    private val coverage: V8Coverage? by lazy {
        if (exact) V8Coverage(cdp, maps, true) { runCatching { sameOrigin(URI(it)) }.getOrNull() }
        else null
    }

    private val target: String
    private val cdp: Cdp

    init {
        val (id, socket) = Browsers.newTab(port)
        target = id
        cdp =
            try {
                Cdp(socket)
            } catch (e: Exception) {
                throw AttachRefused(
                    "The browser's tab did not accept a connection: " + (e.message ?: e.javaClass.simpleName)
                )
            }
        try {
            cdp.call("Profiler.enable")
            // The interval is sent in microseconds: 10 ms becomes 10000.
            cdp.call("Profiler.setSamplingInterval", mapOf("interval" to intervalMs * 1000))
            cdp.call("Profiler.start")
            coverage?.start()
            // Navigation comes last so the page's load-time JavaScript is already being sampled.
            // It is allowed 30 seconds.
            cdp.call("Page.navigate", mapOf("url" to url.toString()), 30_000)
        } catch (e: Exception) {
            // The socket is closed before refusing; the tab itself is left open.
            cdp.close()
            throw AttachRefused(
                "The page's profiler did not start: " + (e.message ?: e.javaClass.simpleName)
            )
        }
    }

    override fun window(): Window {
        try {
            // In exact mode the coverage of this window goes along with the samples.
            val executed = exactly(coverage, windowMs)
            // Samples between this stop and the next start are not recorded. A missing "profile"
            // key throws here and is reported below as a lost tab.
            val profile = cdp.call("Profiler.stop", timeoutMs = 30_000)["profile"]
            cdp.call("Profiler.start")
            return CpuProfiles.window(profile!!, maps, "page").copy(executed = executed)
        } catch (e: InterruptedException) {
            throw e
        } catch (e: Exception) {
            // Whether the tab is still listed tells a lost connection from a closed tab.
            val alive =
                try {
                    Json.mapper.readTree(Browsers.get(port, "/json/list")).any {
                        it["id"]?.asString() == target
                    }
                } catch (_: Throwable) {
                    // If the list cannot be fetched or read, the tab counts as closed.
                    false
                }
            throw SourceGone(
                if (alive) "Lost the tab: " + (e.message ?: e.javaClass.simpleName)
                else "The tab or the browser was closed."
            )
        }
    }

    private fun sameOrigin(uri: URI): String? {
        if (uri.scheme + "://" + uri.authority != origin) return null
        val request =
            HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(5)).GET().build()
        val response =
            runCatching { Browsers.http.send(request, HttpResponse.BodyHandlers.ofString()) }
                .getOrNull() ?: return null
        // A failed or timed-out request (5 seconds) and any status other than 200 all give null.
        return response.body().takeIf { response.statusCode() == 200 }
    }

    override fun close() {
        coverage?.stop()
        // Stop and disable errors are ignored, with short timeouts, so the socket still gets
        // closed when the tab is already gone.
        runCatching { cdp.call("Profiler.stop", timeoutMs = 5_000) }
        runCatching { cdp.call("Profiler.disable", timeoutMs = 5_000) }
        // Only the socket closes; the tab and the browser stay open.
        cdp.close()
    }
}
