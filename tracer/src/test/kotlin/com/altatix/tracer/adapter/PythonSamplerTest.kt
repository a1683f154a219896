/*
 * Runs a busy Python script behind the shell prefix that a launch hands out. It checks, through
 * the sidecar and through DefaultExecutionTracer, that the program joins the waiting session, is
 * sampled down to its work function, and has its exit reported. The script spins for as many
 * seconds as its first argument, so each test sets how long samples can arrive.
 */
package com.altatix.tracer.adapter

import com.altatix.tracer.SidecarUnderTest
import com.altatix.tracer.eventually
import com.altatix.tracer.host.DefaultExecutionTracer
import com.altatix.tracer.protocol.Command
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/** Python programs started with the sampler that `launch` hands out. */
class PythonSamplerTest {
    /**
     * Resolved through symlinks, so that path strings built from it compare equal to the file
     * paths reported from inside the running program.
     */
    private val folder = Files.createTempDirectory("python-project").toRealPath().also {
        Files.writeString(
            it.resolve("spin.py"),
            """
            import sys, time

            def work():
                total = 0
                for i in range(200000):
                    total += i * i
                return total

            end = time.time() + float(sys.argv[1])
            while time.time() < end:
                work()
            """.trimIndent(),
        )
    }

    /** The script run as a user would: the shell prefix in front of the command. */
    private fun run(shell: String, seconds: Int) =
        ProcessBuilder("bash", "-c", "$shell python3 spin.py $seconds").directory(folder.toFile()).start()

    @Test
    fun `a launched Python program joins, is sampled, and its exit is reported`() {
        SidecarUnderTest().use { sidecar ->
            val launch = runBlocking { sidecar.connection.call(Command(0, "launch", adapter = "python-sampler", intervalMs = 5), 20_000) }.launch!!
            assertEquals("python", launch.runtime)
            assertContains(launch.shell, "WTFCODE_SAMPLER_TOKEN=")
            assertContains(launch.note, "sitecustomize")
            val process = run(launch.shell, 3)
            // A matching pid shows that the sampler connected from inside the very process that
            // was started.
            assertEquals(process.pid(), sidecar.event("connected", launch.session).process!!.pid)
            val frame = eventually {
                sidecar.events.filter { it.event == "samples" }.flatMap { it.batch!!.stacks }.flatMap { it.frames }
                    .firstOrNull { it.function == "work" }
            }
            assertEquals(folder.resolve("spin.py").toString(), frame.file)
            // The session outlives the program: disconnected arrives first, and only the explicit
            // detach leads to ended.
            assertEquals("The program exited.", sidecar.event("disconnected", launch.session).reason)
            runBlocking { sidecar.connection.call(Command(0, "detach", session = launch.session), 10_000) }
            sidecar.event("ended", launch.session)
        }
    }

    @Test
    fun `a launch session waits, then ranks the program's functions in the folder`() = runBlocking {
        DefaultExecutionTracer({ folder }, { listOf("spin.py") }).use { tracer ->
            val waiting = tracer.launch("python-sampler", intervalMs = 5)
            // Launch returns before any program exists, so the session starts out waiting.
            assertEquals("waiting", waiting.state)
            run(waiting.launch!!.shell, 4)
            val ranked = eventually { runBlocking { tracer.session(waiting.id).takeIf { it.state == "running" && it.functions.isNotEmpty() } } }
            val work = ranked.functions.first()
            assertEquals("work", work.frame.function)
            assertEquals("spin.py", work.frame.path)
            // The reported absolute file lies under the folder, so it resolves by path to the
            // relative spin.py.
            assertEquals("path", work.frame.match)
        }
    }
}
