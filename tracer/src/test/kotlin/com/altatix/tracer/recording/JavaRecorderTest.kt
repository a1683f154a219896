/*
 * Drives a real JVM running demo.Busy under the Java recorder and checks what the recorder stores:
 * events read back page by page, source lookups, a second recording after relaunching the
 * recorder, armed runs and agents that fail to start. Each test gets a fresh tracer and a recorder
 * linked to it, and every spawned program goes into programs so that close can kill it. Events
 * come back as rows of six numbers tagged with their lane, and the first number of a row is its
 * kind, with 7 marking a gap.
 */
package com.altatix.tracer.recording

import com.altatix.client.Json
import com.altatix.client.request.RecordingStartRequest
import com.altatix.tracer.Busy
import com.altatix.tracer.eventually
import com.altatix.tracer.host.DefaultExecutionTracer
import com.altatix.tracer.host.TracerRecorderLink
import com.altatix.tracer.protocol.Command
import com.altatix.tracer.startedAt
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The Java recorder (wtfcode-agent.jar) in a real JVM, through the recorder as the program joins it. */
class JavaRecorderTest {
    private val artifacts = Files.createTempDirectory("artifacts")
    /**
     * This is a var because the relaunch test closes it and puts a new one in its place; it must
     * be declared before recorder, whose initializer reads it.
     */
    private var tracer = DefaultExecutionTracer({ Busy.folder }, { listOf(Busy.SOURCE) })
    private var recorder = recorder()
    private val programs = mutableListOf<Process>()

    @AfterTest
    fun close() {
        // Programs are killed first so no agent is still sending while the recorder is closed, and
        // then the tracer it links through.
        programs.forEach { it.destroyForcibly() }
        recorder.close()
        tracer.close()
    }

    private fun recorder() = DefaultExecutionRecorder(
        TracerRecorderLink(tracer), { Busy.folder }, { listOf(Busy.SOURCE) },
        home = Files.createTempDirectory("recorder-home"), artifactHome = artifacts,
    )

    /** The recording's events, six numbers each, with the lane of each. */
    private fun events(id: String): List<Pair<Int, List<Double>>> {
        // Pages are chained by cursor: the first read starts at 0, and each later read starts at
        // the page's next while next is below end. For example, a page with next 40 and end 100
        // leads to read(id, 40), and a page whose next equals end ends the sequence.
        val pages = generateSequence(recorder.read(id, 0)) { if (it.next < it.end) recorder.read(id, it.next) else null }
        return pages.flatMap { Json.mapper.readTree(it.json).path("chunks") }.flatMap { chunk ->
            chunk[1].path("events").iterator().asSequence().map { n -> n.asDouble() }.toList().chunked(6).map { chunk[1].path("lane").asInt() to it }
        }.toList()
    }

    private fun busy(vararg options: String, env: Map<String, String> = emptyMap()) = Busy.start(*options, env = env).also { programs += it }

    @Test
    fun `a running JVM is recorded by pid with its calls, lines, returns and unwinds`() = runBlocking {
        val busy = busy()
        // The pid and the start time together name the process, and include limits recording to
        // classes matching demo.*.
        val started = recorder.start(RecordingStartRequest(pid = busy.pid(), startedAt = busy.startedAt(), include = listOf("demo.*")))
        assertEquals("recording", started.state)
        // Polls until more than 1000 events have arrived, so the stop below acts on a recording
        // with real traffic.
        eventually { recorder.recording(started.id).takeIf { it.events > 1000 } }
        val stopped = recorder.stop(started.id)
        assertEquals("complete", stopped.lastSequence)

        val events = events(started.id).map { it.second }
        // Gap rows of kind 7 may or may not appear, so 7 is removed before the set of kinds is
        // compared with 1 to 4.
        assertEquals(setOf(1, 2, 3, 4), events.map { it[0].toInt() }.toSet() - 7)
        // The second number of a kind 1 row is a source id, which source resolves against the
        // target's connection.
        val source = recorder.source(started.id, started.target.connectionId, events.first { it[0] == 1.0 }[1].toInt())
        assertEquals("demo.Busy", source.className)
        assertEquals("verified", source.fidelity)
        assertEquals(Busy.SOURCE, source.resolved)
        assertEquals(setOf("main", "work", "risky"), source.functions.map { it.name }.toSet())
    }

    @Test
    fun `a JVM recorded again through a new tracer enters each call once, named by its own class`() = runBlocking {
        val busy = busy()
        val request = RecordingStartRequest(pid = busy.pid(), startedAt = busy.startedAt(), include = listOf("demo.*"))
        // A whole recording is run and stopped, then the recorder and tracer are closed and
        // rebuilt, so the second start meets a JVM that was already recorded once.
        recorder.stop(recorder.start(request).id)
        recorder.close()
        tracer.close()
        tracer = DefaultExecutionTracer({ Busy.folder }, { listOf(Busy.SOURCE) })
        recorder = recorder()

        val started = recorder.start(request)
        eventually { recorder.recording(started.id).takeIf { it.events > 1000 } }
        recorder.stop(started.id)
        // A lane's events in order, gaps (7) among them, so events on either side of a loss are no pair.
        val events = events(started.id)
        // Counts neighbouring rows on the same lane that are both kind 1; there must be none.
        val twice = events.zipWithNext().count { (a, b) -> a.first == b.first && a.second[0] == 1.0 && b.second[0] == 1.0 }
        assertEquals(0, twice)
        for (source in events.filter { it.second[0] == 1.0 }.map { it.second[1].toInt() }.toSet()) {
            assertEquals("demo.Busy", recorder.source(started.id, started.target.connectionId, source).className)
        }
    }

    @Test
    fun `a JVM started with the launch instruction connects, and an armed run claims its recording`() = runBlocking {
        val targets = recorder.targets()
        assertEquals(listOf("demo.*"), targets.packages)
        val jvm = targets.launches.single { it.kind == "jvm" }
        // The jvm launch instruction supplies an environment whose JAVA_TOOL_OPTIONS names the
        // agent jar with the same include filter.
        assertTrue(jvm.environment!!["JAVA_TOOL_OPTIONS"]!!.endsWith("wtfcode-agent.jar=include=demo.*"))
        busy(env = jvm.environment!!)
        // A program started with that environment alone must show up as an open target named
        // demo.Busy.
        eventually { runBlocking { recorder.targets().targets.firstOrNull { it.name == "demo.Busy" && it.open } } }

        // Arming creates a waiting recording before any program exists. The next program, started
        // with the armed agent and environment, claims it, which the tag run-1 on the claimed
        // recording shows.
        val armed = recorder.arm("run-1")
        assertEquals("waiting", armed.recording.state)
        busy("-javaagent:${armed.agent}=include=demo.*", env = armed.env)
        val claimed = eventually { recorder.recording(armed.recording.id).takeIf { it.state == "recording" && it.events > 0 } }
        assertEquals("run-1", claimed.tag)
    }

    @Test
    fun `a recorder that cannot start leaves the program running with one line on stderr`() {
        val agent = Path.of(javaClass.getResource("/tracer/jvm/wtfcode-agent.jar")!!.toURI())
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        fun run(address: String): Pair<Process, List<String>> {
            // The agent is given an address and the token t directly, and stderr is merged into
            // stdout so the agent's message and the program's output share one stream.
            val process = ProcessBuilder(java, "-Xshare:off", "-javaagent:$agent=addr=$address,token=t,include=demo.*", "-cp", Busy.folder.resolve("out").toString(), "demo.Busy")
                .redirectErrorStream(true).start().also { programs += it }
            val lines = CopyOnWriteArrayList<String>()
            // A daemon thread drains the output into a thread-safe list so the test thread can
            // poll it without blocking.
            thread(isDaemon = true) { process.inputReader().forEachLine { lines += it } }
            return process to eventually(10_000) { lines.toList().takeIf { it.size >= 2 } }
        }
        // Nothing is expected to accept on port 1 of the loopback address, so the agent's line
        // comes first, then the program's ready line, and the process stays alive.
        val (unreached, lines) = run("127.0.0.1:1")
        assertContains(lines[0], "[wtfcode-trace] the recorder did not start; the program runs without it")
        assertTrue(lines[1].startsWith("ready"))
        assertTrue(unreached.isAlive)

        // A wrong token: the collector closes the connection without a word.
        val collector = runBlocking { tracer.sidecar().call(Command(0, "collect"), 10_000) }.collector!!
        val (turnedAway, said) = run(collector.address)
        // Lines are matched with any because the order of the two lines is not fixed; the full
        // list serves as the failure message.
        assertTrue(said.any { it.startsWith("[wtfcode-trace] the collector closed the connection before it welcomed the recorder") }, "$said")
        assertTrue(said.any { it.startsWith("ready") })
        assertTrue(turnedAway.isAlive)
    }
}
