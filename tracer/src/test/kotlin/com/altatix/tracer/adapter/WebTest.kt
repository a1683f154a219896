/*
 * Builds a throwaway project where dist/app.js is src/app.ts without its two leading type lines,
 * joined by a hand-written source map. It checks that samples of work, taken from a Node process
 * and from a browser page, are reported against app.ts. The Node test attaches by pid to a process
 * it starts, while the browser test serves the folder over a loopback HTTP server and has the
 * browser-cdp adapter open it. Both check the executed records of exact mode, and the browser test
 * ends by seeing, through DefaultExecutionTracer, how a relative file resolves.
 */
package com.altatix.tracer.adapter

import com.altatix.tracer.SidecarUnderTest
import com.altatix.tracer.TracerException
import com.altatix.tracer.eventually
import com.altatix.tracer.host.DefaultExecutionTracer
import com.altatix.tracer.protocol.Command
import com.altatix.tracer.protocol.Message
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.assertThrows

/** Node programs and web pages, with scripts built with a source map from src/app.ts. */
class WebTest {
    /**
     * The interval timer calls work every millisecond, so the process never idles and never exits
     * on its own.
     */
    private val code = """
        function work() {
          let total = 0;
          for (let i = 0; i < 300000; i++) total += Math.sqrt(i) * i;
          return total;
        }
        setInterval(() => { for (let n = 0; n < 20; n++) work(); }, 1);
    """.trimIndent()

    /** A project folder with src/app.ts (two lines of types, then the code) and dist/app.js built from it. */
    private val folder: Path = Files.createTempDirectory("web-project").toRealPath().also { dir ->
        Files.createDirectories(dir.resolve("src"))
        Files.createDirectories(dir.resolve("dist"))
        Files.writeString(dir.resolve("src/app.ts"), "type Total = number;\ntype Count = number;\n$code\n")
        // The trailing comment points both Node and the browser at app.js.map beside the script.
        Files.writeString(dir.resolve("dist/app.js"), "$code\n//# sourceMappingURL=app.js.map\n")
        // Generated line n is original line n + 2, column 0 to column 0.
        val mappings = (listOf("AAEA") + List(code.lines().size - 1) { "AACA" }).joinToString(";")
        // The map's source is relative to dist, so it names src/app.ts. There is one segment per
        // line of code, so every generated line has a mapping.
        Files.writeString(dir.resolve("dist/app.js.map"), """{"version":3,"file":"app.js","sources":["../src/app.ts"],"names":[],"mappings":"$mappings"}""")
    }

    /**
     * Filters to one session's sample events, since the Node test runs two sessions in turn on the
     * same sidecar.
     */
    private fun samples(sidecar: SidecarUnderTest, session: String): List<Message> =
        sidecar.events.filter { it.event == "samples" && it.session == session }

    @Test
    fun `a running Node program is sampled in its original source, and exactly`() {
        // Only the pid is given when attaching, and the sidecar picks the node-inspector adapter
        // by itself.
        val node = ProcessBuilder("node", folder.resolve("dist/app.js").toString()).start()
        try {
            SidecarUnderTest().use { sidecar ->
                for (exact in listOf(false, true)) {
                    val attached = runBlocking {
                        sidecar.connection.call(Command(0, "attach", pid = node.pid(), exact = exact), 45_000)
                    }.attached!!
                    assertEquals("node-inspector", attached.adapter)
                    val frame = eventually {
                        samples(sidecar, attached.session).flatMap { it.batch!!.stacks }.flatMap { it.frames }.firstOrNull { it.function == "work" }
                    }
                    assertEquals(folder.resolve("src/app.ts").toString(), frame.file)
                    assertEquals(3, frame.line)
                    if (exact) {
                        // Exact mode adds executed records that carry call counts, mapped through
                        // the same source map.
                        val ran = eventually { samples(sidecar, attached.session).flatMap { it.batch!!.executed }.firstOrNull { it.function == "work" } }
                        assertEquals(folder.resolve("src/app.ts").toString(), ran.file)
                        assertEquals(3, ran.line)
                        assertTrue(ran.calls > 0, "$ran")
                    }
                    runBlocking { sidecar.connection.call(Command(0, "detach", session = attached.session), 10_000) }
                    sidecar.event("ended", attached.session)
                }
            }
        } finally {
            // Node would otherwise keep running, because its interval never stops.
            node.destroyForcibly()
        }
    }

    @Test
    fun `a web app is started in a browser and its page sampled through source maps`() {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/").ifEmpty { "index.html" }
            val body = if (path == "index.html") "<html><body><script src=\"dist/app.js\"></script></body></html>".toByteArray()
            else Files.readAllBytes(folder.resolve(path))
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/"
        try {
            SidecarUnderTest().use { sidecar ->
                val attached = runBlocking { sidecar.connection.call(Command(0, "start", adapter = "browser-cdp", target = url, exact = true), 60_000) }.attached!!
                assertEquals("browser-cdp", attached.adapter)
                val frame = eventually { samples(sidecar, attached.session).flatMap { it.batch!!.stacks }.flatMap { it.frames }.firstOrNull { it.function == "work" } }
                // Unlike with Node, the browser reports the file as the relative src/app.ts rather
                // than as an absolute path.
                assertEquals("src/app.ts", frame.file)
                val ran = eventually { samples(sidecar, attached.session).flatMap { it.batch!!.executed }.firstOrNull { it.function == "work" } }
                assertEquals("src/app.ts", ran.file)
                assertTrue(ran.detailed && 5 in ran.lines, "$ran")
                val refusal = assertThrows<TracerException> {
                    // A target without a scheme is refused, with a message asking for the address.
                    runBlocking { sidecar.connection.call(Command(0, "start", adapter = "browser-cdp", target = "localhost:5173"), 60_000) }
                }
                assertContains(refusal.message, "Give the web app's address")
            }
            DefaultExecutionTracer({ folder }, { listOf("src/app.ts", "dist/app.js") }).use { tracer ->
                runBlocking {
                    val id = tracer.start("browser-cdp", url).id
                    val work = eventually { runBlocking { tracer.session(id).functions.firstOrNull { it.frame.function == "work" } } }
                    assertEquals("src/app.ts", work.frame.path)
                    // The relative file matches the end of the listed src/app.ts, which is why the
                    // match is suffix and not path.
                    assertEquals("suffix", work.frame.match)
                }
            }
        } finally {
            server.stop(0)
        }
    }
}
