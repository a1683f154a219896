/*
 * Drives DefaultExecutionRecorder through a fake agent that speaks line-delimited JSON to the
 * collector over a socket. It covers recording, stale and final batches, fresh epochs, enrollment,
 * eviction, source matching, and how a recording ends when the tracer's sidecar dies. The recorder
 * publishes its address and token in recorder.json under home. The fake reads that file and says
 * hello, and recordFake waits for the connection to appear among the targets before starting a
 * recording on it. Each test builds its own recorder over one shared tracer, which is closed after
 * each test.
 */
package com.altatix.tracer.recording

import com.altatix.client.Json
import com.altatix.client.request.RecordingStartRequest
import com.altatix.tracer.Busy
import com.altatix.tracer.TracerException
import com.altatix.tracer.eventually
import com.altatix.tracer.host.DefaultExecutionTracer
import com.altatix.tracer.host.TracerRecorderLink
import java.net.Socket
import java.nio.file.Files
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.assertThrows
import tools.jackson.databind.JsonNode

class DefaultExecutionRecorderTest {
    /**
     * Holds the published recorder.json and, under artifacts, the agent files that the first test
     * inspects.
     */
    private val home = Files.createTempDirectory("recorder-home")
    private val tracer = DefaultExecutionTracer({ Busy.folder }, { listOf(Busy.SOURCE) })

    /**
     * stopDrainMs bounds how long stop waits for a final batch, which keeps the incomplete stops
     * short. Lowering historyBytes forces eviction.
     */
    private fun recorder(historyBytes: Long = DefaultExecutionRecorder.HISTORY_BYTES) = DefaultExecutionRecorder(
        TracerRecorderLink(tracer), { Busy.folder }, { listOf(Busy.SOURCE) },
        home = home, artifactHome = home.resolve("artifacts"), historyBytes = historyBytes, stopDrainMs = 300,
    )

    @AfterTest
    fun close() = tracer.close()

    /** A recorder on the collector's loopback port, as the agents speak to it. */
    private inner class FakeRecorder(val kind: String = "jvm") : AutoCloseable {
        val socket: Socket
        private val input: java.io.BufferedReader

        init {
            // The hello must carry the published token, along with the kind and name that targets
            // later reports.
            val published = Json.mapper.readTree(Files.readString(home.resolve("tracer/recorder.json")))
            val (host, port) = published.path("addr").asString().split(":")
            socket = Socket(host, port.toInt())
            input = socket.getInputStream().bufferedReader()
            send("""{"type":"hello","protocol":1,"token":"${published.path("token").asString()}","kind":"$kind","name":"fake","root":"${Busy.folder}","pid":4242}""")
        }

        fun send(line: String) = socket.getOutputStream().run {
            write((line + "\n").toByteArray())
            flush()
        }

        /** The next line from the collector of [type], skipping pings. */
        fun next(type: String): JsonNode = generateSequence { input.readLine() }.map { Json.mapper.readTree(it) }
            .first { it.path("type").asString() == type }

        // The fixed event array counts as three events per batch, so back-to-back batches advance
        // seq by 3: first 0, then 3.
        fun batch(session: String, epoch: Int, seq: Int, final: Boolean = false) = send(
            """{"type":"batch","session":"$session","epoch":$epoch,"producer":"p1","generation":0,"final":$final,""" +
                """"segments":[{"lane":1,"seq":$seq,"events":[1,0,1,0,0,0.5,2,0,7,0,0,0.6,3,0,1,0,0,0.7]}],"lanes":[{"lane":1,"name":"main"}]}""",
        )

        override fun close() = socket.close()
    }

    private fun ExecutionRecorder.recordFake(fake: FakeRecorder): String = runBlocking {
        // The connection appears in targets only after its hello has been handled, hence the
        // polling.
        val connection = eventually { runBlocking { targets().targets.firstOrNull { it.name == "fake" && it.kind == fake.kind } } }
        start(RecordingStartRequest(connection = connection.connectionId)).id.also {
            // Control lines without a session are skipped. The first one that names a session must
            // switch recording on, and only then does the fake announce producer p1, the producer
            // its batches name.
            assertEquals(true, generateSequence { fake.next("control") }.first { c -> c.path("session").isString }.path("recording").asBoolean())
            fake.send("""{"type":"producer","producer":"p1","state":"connected"}""")
        }
    }

    @Test
    fun `a connected recorder is recorded, stale batches counted, and stop drains its final batch`() = runBlocking {
        val recorder = recorder()
        // A copy of the agent of the same size but other bytes in its versioned folder is replaced.
        val agent = RecorderArtifacts.CLASSPATH("/tracer/jvm/wtfcode-agent.jar")!!
        // The versioned folder is named after the first 12 hex digits of the jar's SHA-256.
        val version = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(agent)).take(12)
        val stale = home.resolve("artifacts/jvm-$version/wtfcode-agent.jar")
        Files.createDirectories(stale.parent)
        // Same length but other bytes, so only a content comparison can tell this file from the
        // real jar.
        Files.write(stale, ByteArray(agent.size))
        val targets = recorder.targets()
        assertTrue(targets.launches.single { it.kind == "jvm" }.command.contains("-javaagent:$stale="))
        assertContentEquals(agent, Files.readAllBytes(stale))
        assertEquals("python", targets.launches.single { it.error != null && it.kind == "python" }.kind)
        FakeRecorder().use { fake ->
            val id = recorder.recordFake(fake)
            fake.batch(id, epoch = 1, seq = 0)
            // Epoch 9 is not the recording's epoch, so this batch adds no events and is counted
            // once as stale. Events stays at 3.
            fake.batch(id, epoch = 9, seq = 3)
            val counted = eventually { recorder.recording(id).takeIf { it.events == 3L && it.loss.staleRecords == 1L } }
            assertEquals("main", counted.producers.single().laneName)
            val page = recorder.read(id, 0).toString()
            assertContains(page, """"events":[1,0,1,0,0,0.5,2,0,7,0,0,0.6,3,0,1,0,0,0.7]""")
            assertEquals(3, recorder.follow(id, 0).first().events)

            // Stop waits for a final batch, so it runs on Dispatchers.Default while this thread
            // plays the fake and reads the recording=false control.
            val stopping = async(Dispatchers.Default) { recorder.stop(id) }
            assertEquals(false, fake.next("control").path("recording").asBoolean())
            // Seq 3 follows the first batch's three events, so the sequence is complete and the
            // total reaches 6.
            fake.batch(id, epoch = 1, seq = 3, final = true)
            val stopped = stopping.await()
            assertEquals("stopped", stopped.state)
            assertEquals("complete", stopped.lastSequence)
            assertEquals(6, stopped.events)
        }
    }

    @Test
    fun `stop without a final batch is incomplete, and fresh, enroll and discard`() = runBlocking {
        val recorder = recorder()
        recorder.targets()
        FakeRecorder().use { fake ->
            val id = recorder.recordFake(fake)
            fake.batch(id, epoch = 1, seq = 0)
            eventually { recorder.recording(id).takeIf { it.events == 3L } }
            // Fresh moves to epoch 2 and drops what was kept, so reading from 0 reports the gap as
            // cleared.
            val fresh = recorder.fresh(id)
            assertEquals(2, fresh.epoch)
            assertEquals("cleared", Json.mapper.readTree(recorder.read(id, 0).json).path("missing").path("reason").asString())
            // P1 has already announced itself connected, and enrolling it answers 409.
            assertEquals(409, assertThrows<TracerException> { runBlocking { recorder.enroll(id, "p1") } }.status)
            // No final batch ever comes, so stop returns after the 300 ms drain with the sequence
            // marked incomplete.
            assertEquals("incomplete", recorder.stop(id).lastSequence)
            assertEquals(1, recorder.list().recordings.size)
            recorder.discard(id)
            assertEquals(404, assertThrows<TracerException> { recorder.recording(id) }.status)
        }
        FakeRecorder(kind = "vite").use { fake ->
            val id = recorder.recordFake(fake)
            // No producer tab-9 was ever announced on this vite connection, so enrolling it
            // answers 404.
            assertEquals(404, assertThrows<TracerException> { runBlocking { recorder.enroll(id, "tab-9") } }.status)
        }
    }

    @Test
    fun `an evicted range is reported missing`() = runBlocking {
        // Only 400 bytes of history are kept, so the oldest batches are evicted.
        val recorder = recorder(historyBytes = 400)
        recorder.targets()
        FakeRecorder().use { fake ->
            val id = recorder.recordFake(fake)
            // Ten batches at seq 0, 3, ..., 27 with three events each make 30 events.
            for (seq in 0 until 30 step 3) fake.batch(id, epoch = 1, seq = seq)
            eventually { recorder.recording(id).takeIf { it.events == 30L } }
            val missing = Json.mapper.readTree(recorder.read(id, 0).json).path("missing")
            assertEquals("evicted", missing.path("reason").asString())
            // The missing range runs up to the first offset still kept.
            assertEquals(recorder.recording(id).firstOffset, missing.path("to").asLong())
        }
    }

    @Test
    fun `recorded sources are matched to the folder's files with their fidelity`() = runBlocking {
        val recorder = recorder()
        recorder.targets()
        // The hex SHA-256 of the real source file, which source 0 carries below.
        val hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Busy.folder.resolve(Busy.SOURCE))))
        FakeRecorder().use { fake ->
            val id = recorder.recordFake(fake)
            val entry = """"path":"demo/Busy.java","class":"demo.Busy","language":"java","probes":[0,1,10,2],"functions":[{"name":"work","line":10,"endLine":20}]"""
            // The four sources share one entry. Source 0 carries the file's true hash, 1 a hash
            // that differs, 2 no hash, and 3 a path that is not in the folder.
            fake.send(
                """{"type":"sources","sources":[{"source":0,"key":"a",$entry,"hash":"$hash"},{"source":1,"key":"b",$entry,"hash":"00"},""" +
                    """{"source":2,"key":"c",$entry},{"source":3,"key":"d","path":"x/Nope.java","class":"x.Nope","probes":[]}]}""",
            )
            // Source 0 reads as missing until the sources line has been processed, so the poll
            // waits for it to change.
            val verified = eventually { runBlocking { recorder.source(id, fake.connection(recorder), 0).takeIf { it.fidelity != "missing" } } }
            assertEquals("verified", verified.fidelity)
            assertEquals(Busy.SOURCE, verified.resolved)
            assertEquals(listOf(0, 1, 10, 2), verified.probes)
            assertEquals(
                listOf("mismatched", "unverified", "missing"),
                (1..3).map { recorder.source(id, fake.connection(recorder), it).fidelity },
            )
        }
    }

    /**
     * Finds the connection by name in the current targets on each call.
     */
    private suspend fun FakeRecorder.connection(recorder: ExecutionRecorder) =
        recorder.targets().targets.single { it.name == "fake" }.connectionId

    @Test
    fun `a recorder's end puts its recording back to waiting and the collector's end finishes it`() = runBlocking {
        val recorder = recorder()
        recorder.targets()
        // Closing the fake at the end of use ends its connection, which puts the recording back to
        // waiting.
        val id = FakeRecorder().use { fake -> recorder.recordFake(fake) }
        eventually { recorder.recording(id).takeIf { it.state == "waiting" } }
        // Killing the sidecar ends the collector, so the recording stops incomplete with a reason
        // and recorder.json is removed.
        ProcessHandle.of(tracer.sidecar().hello.pid).get().destroyForcibly()
        val ended = eventually { recorder.recording(id).takeIf { it.state == "stopped" } }
        assertEquals("incomplete", ended.lastSequence)
        assertTrue(ended.reason!!.startsWith("The tracer stopped"))
        assertTrue(Files.notExists(home.resolve("tracer/recorder.json")))
    }
}
