package com.altatix.tracer.recording

import com.altatix.client.Json
import com.altatix.client.request.RecordingStartRequest
import com.altatix.tracer.Busy
import com.altatix.tracer.eventually
import com.altatix.tracer.host.DefaultExecutionTracer
import com.altatix.tracer.host.TracerRecorderLink
import com.altatix.tracer.startedAt
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The Java recorder (wtfcode-agent.jar) in a real JVM, through the recorder as the program joins it. */
class JavaRecorderTest {
    private val tracer = DefaultExecutionTracer({ Busy.folder }, { listOf(Busy.SOURCE) })
    private val recorder = DefaultExecutionRecorder(
        TracerRecorderLink(tracer), { Busy.folder }, { listOf(Busy.SOURCE) },
        home = Files.createTempDirectory("recorder-home"), artifactHome = Files.createTempDirectory("artifacts"),
    )
    private val programs = mutableListOf<Process>()

    @AfterTest
    fun close() {
        programs.forEach { it.destroyForcibly() }
        recorder.close()
        tracer.close()
    }

    private fun busy(vararg options: String, env: Map<String, String> = emptyMap()) = Busy.start(*options, env = env).also { programs += it }

    @Test
    fun `a running JVM is recorded by pid with its calls, lines, returns and unwinds`() = runBlocking {
        val busy = busy()
        val started = recorder.start(RecordingStartRequest(pid = busy.pid(), startedAt = busy.startedAt(), include = listOf("demo.*")))
        assertEquals("recording", started.state)
        eventually { recorder.recording(started.id).takeIf { it.events > 1000 } }
        val stopped = recorder.stop(started.id)
        assertEquals("complete", stopped.lastSequence)

        val pages = generateSequence(recorder.read(started.id, 0)) { if (it.next < it.end) recorder.read(started.id, it.next) else null }
        val events = pages.flatMap { Json.mapper.readTree(it.json).path("chunks") }.flatMap { it[1].path("events").iterator().asSequence().map { n -> n.asDouble() }.toList().chunked(6) }.toList()
        assertEquals(setOf(1, 2, 3, 4), events.map { it[0].toInt() }.toSet() - 7)
        val source = recorder.source(started.id, started.target.connectionId, events.first { it[0] == 1.0 }[1].toInt())
        assertEquals("demo.Busy", source.className)
        assertEquals("verified", source.fidelity)
        assertEquals(Busy.SOURCE, source.resolved)
        assertEquals(setOf("main", "work", "risky"), source.functions.map { it.name }.toSet())
    }

    @Test
    fun `a JVM started with the launch instruction connects, and an armed run claims its recording`() = runBlocking {
        val targets = recorder.targets()
        assertEquals(listOf("demo.*"), targets.packages)
        val jvm = targets.launches.single { it.kind == "jvm" }
        assertTrue(jvm.environment!!["JAVA_TOOL_OPTIONS"]!!.endsWith("wtfcode-agent.jar=include=demo.*"))
        busy(env = jvm.environment!!)
        eventually { runBlocking { recorder.targets().targets.firstOrNull { it.name == "demo.Busy" && it.open } } }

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
        val process = ProcessBuilder(java, "-Xshare:off", "-javaagent:$agent=addr=127.0.0.1:1,token=t,include=demo.*", "-cp", Busy.folder.resolve("out").toString(), "demo.Busy")
            .redirectErrorStream(true).start().also { programs += it }
        val lines = process.inputReader().lineSequence().take(2).toList()
        assertContains(lines[0], "[wtfcode-trace] the recorder did not start; the program runs without it")
        assertTrue(lines[1].startsWith("ready"))
        assertTrue(process.isAlive)
    }
}
