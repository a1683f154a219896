/*
 * Runs one sidecar process and one demo.Busy JVM for the whole class and sends commands to the
 * sidecar, checking its hello, process listing, sampling sessions, refusal messages, session
 * limit, collector traffic and shutdown. call blocks on a command with a 45_000 limit, while
 * refusal expects the call to throw TracerException and returns the message. Because the tests
 * share one sidecar, any session a test opens must be detached before the test ends.
 */
package com.altatix.tracer.sidecar

import com.altatix.client.Json
import com.altatix.tracer.Busy
import com.altatix.tracer.SidecarUnderTest
import com.altatix.tracer.TracerException
import com.altatix.tracer.eventually
import com.altatix.tracer.host.SidecarConnection
import com.altatix.tracer.protocol.Command
import com.altatix.tracer.startedAt
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

/**
 * One instance per class lets BeforeAll and AfterAll be plain methods and lets all tests share the
 * sidecar and the JVM.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SidecarTest {
    private lateinit var sidecar: SidecarUnderTest
    private lateinit var busy: Process

    @BeforeAll
    fun start() {
        busy = Busy.start()
        sidecar = SidecarUnderTest()
    }

    @AfterAll
    fun stop() {
        sidecar.close()
        busy.destroyForcibly()
    }

    private fun call(command: Command) = runBlocking { sidecar.connection.call(command, 45_000) }

    private fun refusal(command: Command): String = assertThrows<TracerException> { call(command) }.message

    @Test
    fun `hello names every adapter with why it cannot run`() {
        val hello = sidecar.connection.hello
        assertEquals(5, hello.protocol)
        assertEquals(
            listOf("jvm-sample", "node-inspector", "bun-deno-inspector", "python-sampler", "go-pprof", "browser-cdp", "rust-sample", "native-sample"),
            hello.adapters.map { it.id },
        )
        assertContains(hello.adapters.single { it.id == "bun-deno-inspector" }.unavailable!!, "Bun and Deno")
    }

    @Test
    fun `processes lists a running JVM, usable ones first and newest first`() {
        val listed = call(Command(0, "processes")).processes!!
        val mine = listed.single { it.pid == busy.pid() }
        assertEquals("jvm-sample", mine.adapter)
        assertEquals("demo.Busy", mine.name)
        assertEquals(Busy.folder.toString(), mine.cwd)
        assertTrue(mine.listens.isNotEmpty() && mine.ports.isNotEmpty(), "listens: ${mine.listens}")
        // The expected order puts usable entries first and, within each group, the latest
        // startedAt first; the listing must already be in that order.
        val order = listed.sortedWith(compareBy<com.altatix.tracer.protocol.ProcessInfo> { !it.usable }.thenByDescending { it.startedAt })
        assertEquals(order.map { it.pid }, listed.map { it.pid })
    }

    @Test
    fun `attach samples a JVM with file and line, detach ends it`() {
        // Samples every 5 ms; the wait below scans this session's sample events until a frame for
        // work in demo.Busy appears.
        val attached = call(Command(0, "attach", pid = busy.pid(), startedAt = busy.startedAt(), intervalMs = 5)).attached!!
        assertEquals("jvm-sample", attached.adapter)
        val frames = eventually {
            sidecar.events.filter { it.event == "samples" && it.session == attached.session }
                .flatMap { it.batch!!.stacks }.flatMap { it.frames }
                .firstOrNull { it.owner == "demo.Busy" && it.function == "work" }
        }
        assertEquals("Busy.java", frames.file)
        assertTrue(frames.line!! > 0)
        call(Command(0, "detach", session = attached.session))
        assertEquals("Detached.", sidecar.event("ended", attached.session).reason)
    }

    @Test
    fun `refusals answer with an error`() {
        // No running process holds pid Long.MAX_VALUE / 2, so attach is refused as ended.
        assertContains(refusal(Command(0, "attach", pid = Long.MAX_VALUE / 2)), "ended")
        // The right pid with a start time one lower is treated as a different process now holding
        // that pid.
        assertContains(refusal(Command(0, "attach", pid = busy.pid(), startedAt = busy.startedAt() - 1)), "another one now has its ID")
        assertContains(refusal(Command(0, "launch", adapter = "nope")), "No adapter nope")
        assertContains(refusal(Command(0, "warp")), "Unknown command warp")
        assertContains(refusal(Command(0, "open-web", target = "http://localhost:5173/", root = "/tmp")), "No browser helper given")
    }

    @Test
    fun `too many sessions are refused`() {
        // Four sessions are opened before the fifth is refused, and the finally detaches them so
        // the shared sidecar is back under its limit.
        val launched = (1..4).map { call(Command(0, "launch", adapter = "python-sampler")).launch!!.session }
        try {
            assertContains(refusal(Command(0, "launch", adapter = "python-sampler")), "4 sessions are open already")
        } finally {
            launched.forEach { call(Command(0, "detach", session = it)) }
        }
    }

    @Test
    fun `Bun and Deno are listed with their reason and refused with it`() {
        val bun = Files.createTempDirectory("runtime").resolve("bun")
        // A copy of sleep named bun is enough for the listing to place it under bun-deno-inspector
        // and mark it unusable.
        Files.copy(Path.of("/bin/sleep"), bun)
        bun.toFile().setExecutable(true)
        val process = ProcessBuilder(bun.toString(), "60").start()
        try {
            // Polls because the new process may not be listed on the first call.
            val listed = eventually { call(Command(0, "processes")).processes!!.firstOrNull { it.pid == process.pid() } }
            assertEquals("bun-deno-inspector", listed.adapter)
            assertEquals(false, listed.usable)
            assertContains(refusal(Command(0, "attach", pid = process.pid())), "Bun and Deno need adapters of their own")
        } finally {
            process.destroyForcibly()
        }
    }

    @Test
    fun `recorders connect to the collector, hear what is sent and are reported gone`() {
        val collector = call(Command(0, "collect")).collector!!
        val (host, port) = collector.address.split(":")
        Socket(host, port.toInt()).use { socket ->
            val out = socket.getOutputStream().bufferedWriter()
            val input = socket.getInputStream().bufferedReader()
            out.write("""{"type":"hello","protocol":1,"token":"${collector.token}","kind":"jvm","name":"probe","pid":42}""" + "\n")
            out.flush()
            assertEquals("welcome", Json.mapper.readTree(input.readLine()).path("type").asString())
            val hello = sidecar.event("recorder")
            assertEquals("probe", hello.line!!.path("name").asString())
            // The hello reaches the sidecar's events as a recorder event with its token emptied.
            assertEquals("", hello.line!!.path("token").asString())
            call(Command(0, "recorder-send", connection = hello.connection, line = """{"type":"control"}"""))
            // Ping lines may arrive first, so lines are read until one without ping, which must be
            // the line sent through recorder-send.
            assertEquals("""{"type":"control"}""", generateSequence { input.readLine() }.first { !it.contains("ping") })
        }
        // Closing the socket at the end of use is reported as recorder-gone.
        assertEquals("The program disconnected.", sidecar.event("recorder-gone").reason)
    }

    @Test
    fun `shutdown and the end of input both stop the sidecar with status 0`() {
        // Runs once with a shutdown request and once with empty input, where closing stdin at once
        // is the end of input; both must exit with status 0 within 20 seconds.
        for (input in listOf("""{"id":1,"op":"shutdown"}""" + "\n", "")) {
            val process = ProcessBuilder(SidecarConnection.defaultCommand()).start()
            process.outputStream.use { it.write(input.toByteArray()) }
            assertTrue(process.waitFor(20, TimeUnit.SECONDS))
            assertEquals(0, process.exitValue())
        }
    }
}
