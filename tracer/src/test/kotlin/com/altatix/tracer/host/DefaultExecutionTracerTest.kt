/*
 * Runs DefaultExecutionTracer against one busy program that the class starts once. It checks
 * process listing, a followed session from attach through reset, detach and discard, a sidecar
 * command that cannot start, and the death of the sidecar.
 */
package com.altatix.tracer.host

import com.altatix.tracer.Busy
import com.altatix.tracer.TracerException
import com.altatix.tracer.eventually
import com.altatix.tracer.startedAt
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DefaultExecutionTracerTest {
    private lateinit var busy: Process
    private val tracer = DefaultExecutionTracer({ Busy.folder }, { listOf(Busy.SOURCE, "README.md") })

    @BeforeAll
    fun start() {
        busy = Busy.start()
    }

    @AfterAll
    fun stop() {
        tracer.close()
        busy.destroyForcibly()
    }

    @Test
    fun `processes marks the folder's own program`() = runBlocking {
        val listed = tracer.processes()
        // The folder's own program is listed first.
        val mine = listed.processes.first()
        assertEquals(busy.pid(), mine.pid)
        assertTrue(mine.inProject)
        assertTrue(listed.adapters.any { it.id == "jvm-sample" && it.unavailable == null })
    }

    @Test
    fun `a followed session ranks functions resolved to the folder, and the session's life`() = runBlocking {
        val id = tracer.attach(busy.pid(), busy.startedAt(), intervalMs = 5).id
        // Polls until the 5 ms samples have ranked at least two functions.
        val project = eventually { runBlocking { tracer.session(id).takeIf { it.functions.size >= 2 } } }
        val work = project.functions.first { it.frame.function == "work" }
        assertEquals(Busy.SOURCE, work.frame.path)
        assertEquals("class", work.frame.match)
        // The default view holds only functions resolved to the folder, while the "all" view below
        // also keeps unresolved java. frames with no path.
        assertTrue(project.functions.all { it.frame.path != null })
        assertTrue(project.currentStack.isNotEmpty() && project.bestPath.isNotEmpty())
        val all = tracer.session(id, "all")
        assertTrue(all.functions.any { it.frame.path == null && it.frame.owner!!.startsWith("java.") }, "${all.functions}")

        // Reset zeroes the sample count but keeps the session listed. Only detach and then discard
        // remove it, after which lookups answer 404.
        assertEquals(0, tracer.reset(id).samples)
        assertEquals(listOf(id), tracer.sessions().map { it.id })
        assertEquals("ended", tracer.detach(id).state)
        tracer.discard(id)
        assertEquals(404, assertThrows<TracerException> { runBlocking { tracer.session(id) } }.status)
    }

    @Test
    fun `a sidecar command that cannot run answers 503`() {
        // The command supplier names a file that does not exist, so starting the sidecar fails on
        // the first call.
        val broken = DefaultExecutionTracer({ Busy.folder }, { emptyList() }, command = { listOf(Busy.folder.resolve("no-such-tracer").toString()) })
        val refused = assertThrows<TracerException> { runBlocking { broken.processes() } }
        assertEquals(503, refused.status)
        assertTrue(refused.message.startsWith("Could not start the tracer: "))
    }

    @Test
    fun `the sidecar's death ends every kept session`() = runBlocking {
        // A separate tracer, so killing its sidecar leaves the shared one running for the other
        // tests.
        val other = DefaultExecutionTracer({ Busy.folder }, { listOf(Busy.SOURCE) })
        try {
            val id = other.attach(busy.pid(), busy.startedAt()).id
            // Kills the sidecar by the pid from its hello. Every session it kept must then end,
            // with a reason.
            ProcessHandle.of(other.sidecar().hello.pid).get().destroyForcibly()
            val ended = eventually { runBlocking { other.session(id).takeIf { it.state == "ended" } } }
            assertTrue(ended.reason!!.startsWith("The tracer stopped"))
        } finally {
            other.close()
        }
    }
}
