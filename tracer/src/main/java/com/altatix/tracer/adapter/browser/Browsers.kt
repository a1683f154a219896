/*
 * open first looks for a browser already serving the profile, by its DevToolsActivePort file and a
 * live /json/version. If there is none, it starts one with port 0 and polls that file until the
 * chosen port appears. The port it answers is what newTab and get then use, both through the
 * shared client against 127.0.0.1. Every failure to start the browser or open a tab becomes an
 * AttachRefused with a message for the user.
 */
package com.altatix.tracer.adapter.browser

import com.altatix.client.Json
import com.altatix.tracer.adapter.AttachRefused
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

/** Starts a Chromium-family browser with remote debugging on loopback, and talks to its DevTools HTTP side. */
object Browsers {
    /**
     * Shared by every request here; a connect that takes more than two seconds fails.
     */
    val http: HttpClient = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(2))
        .build()

    /**
     * The browser at [exe] on its own [profile], debugging on a free loopback port; answers its port
     * and pid. A browser still open on that profile is reused.
     */
    fun open(exe: Path, profile: Path, headless: Boolean): Pair<Int, Long> {
        Files.createDirectories(profile)
        val active = profile.resolve("DevToolsActivePort")
        running(profile, active)?.let { return it }
        // A file left by an earlier browser is removed, so the loop below reads only the port the
        // new browser writes.
        Files.deleteIfExists(active)
        // Port 0 leaves the choice of port to the browser, which is why the port is read back from
        // the profile.
        val words = mutableListOf(
            exe.toString(),
            "--remote-debugging-port=0",
            "--remote-debugging-address=127.0.0.1",
            "--user-data-dir=$profile",
            "--no-first-run",
            "--no-default-browser-check",
        )
        if (headless) words += "--headless=new"
        words += "about:blank"
        val process = try {
            ProcessBuilder(words).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        } catch (e: IOException) {
            throw AttachRefused("Could not start the browser ($exe): ${e.message}")
        }
        // The file is polled every 100 ms for 20 seconds. A browser that dies meanwhile is
        // reported at once, with its exit code.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            val port = port(active)
            if (port != null) return port to process.pid()
            if (!process.isAlive) throw AttachRefused("The browser exited before it opened (exit ${process.exitValue()}).")
            Thread.sleep(100)
        }
        // The browser is stopped before giving up, so a late start does not stay behind.
        process.destroy()
        throw AttachRefused("The browser did not open its debugging port within 20 seconds.")
    }

    private fun running(profile: Path, active: Path): Pair<Int, Long>? {
        val port = port(active) ?: return null
        // The port file can outlive its browser; if nothing answers there, a new browser is
        // started.
        if (runCatching { get(port, "/json/version") }.isFailure) return null
        // The pid is that of a process started with this profile and carrying no --type= flag. If
        // none is visible, the browser is started anew.
        val pid = ProcessHandle.allProcesses()
            .filter { handle ->
                val args = handle.info().arguments().orElse(emptyArray())
                "--user-data-dir=$profile" in args && args.none { it.startsWith("--type=") }
            }
            .findFirst().map { it.pid() }.orElse(null) ?: return null
        return port to pid
    }

    /** The debugging port a browser wrote to its profile's DevToolsActivePort, or null. */
    private fun port(active: Path): Int? = runCatching { Files.readAllLines(active).first().trim().toInt() }.getOrNull()

    /** A new blank tab: its target id and the socket to debug it through. */
    fun newTab(port: Int): Pair<String, URI> {
        // A PUT to /json/new, with about:blank as the query, opens the tab.
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/json/new?about:blank"))
            .timeout(Duration.ofSeconds(10))
            .PUT(HttpRequest.BodyPublishers.noBody())
            .build()
        val tab = try {
            Json.mapper.readTree(http.send(request, HttpResponse.BodyHandlers.ofString()).body())
        } catch (e: Exception) {
            throw AttachRefused("The browser did not open a tab: ${e.message ?: e.javaClass.simpleName}")
        }
        val socket = tab.get("webSocketDebuggerUrl")?.asString()
            ?: throw AttachRefused("The browser did not open a tab.")
        // A tab answer without an id yields an empty id.
        return tab.path("id").asString("") to URI(socket)
    }

    /** The body of the DevTools HTTP [path], such as `/json/list`. */
    fun get(port: Int, path: String): String {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).timeout(Duration.ofSeconds(5)).GET().build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        // A non-200 answer throws an IOException just as a failed send does, so running treats
        // both as no browser there.
        if (response.statusCode() != 200) throw IOException("The browser answered ${response.statusCode()} for $path")
        return response.body()
    }
}
