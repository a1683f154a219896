/*
 * Builds a C program with gcc, a Rust crate with cargo and a Go service with go in a temporary
 * folder, runs each, and checks the frames sampled from it. The first two are attached over the
 * sidecar, the Go one through GoAdapter directly. The Go test also feeds recognizes two hand-built
 * Mach-O files that differ only in a section name. Each test kills its program in finally,
 * whatever happens.
 */
package com.altatix.tracer.adapter

import com.altatix.tracer.SidecarUnderTest
import com.altatix.tracer.adapter.go.GoAdapter
import com.altatix.tracer.eventually
import com.altatix.tracer.protocol.Command
import com.altatix.tracer.protocol.Frame
import com.altatix.tracer.startedAt
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Native, Rust and Go programs built by the test. */
class NativeTest {
    /**
     * The real path is used, so expected file paths match those in the frames.
     */
    private val folder = Files.createTempDirectory("native-project").toRealPath()

    /**
     * Compiler output goes to the test's own output, and a non-zero exit fails the test.
     */
    private fun build(vararg command: String, dir: Path = folder) =
        check(ProcessBuilder(*command).directory(dir.toFile()).inheritIO().start().waitFor() == 0) { "${command.toList()} failed" }

    /** Attaches through the sidecar and answers the session, the adapter and the frames sampled. */
    private fun attach(sidecar: SidecarUnderTest, program: Process): Triple<String, String, List<Frame>> {
        val attached = runBlocking {
            // Sends the pid with its start time and a 10 ms sampling interval, and allows up to 45
            // seconds for the attach to answer.
            sidecar.connection.call(Command(0, "attach", pid = program.pid(), startedAt = program.startedAt(), intervalMs = 10), 45_000)
        }.attached!!
        // Keeps collecting this session's sample batches until some frame carries a line, then
        // answers all frames gathered by then.
        return Triple(attached.session, attached.adapter, eventually {
            sidecar.events.filter { it.event == "samples" && it.session == attached.session }.flatMap { it.batch!!.stacks }.flatMap { it.frames }
                .takeIf { frames -> frames.any { it.line != null } }
        })
    }

    /**
     * Uses a sidecar of its own, closed once the frames are in.
     */
    private fun attach(program: Process): Pair<String, List<Frame>> = SidecarUnderTest().use { attach(it, program).let { (_, adapter, frames) -> adapter to frames } }

    @Test
    fun `a native program is sampled with its own functions, file and line, again when attached at once after a detach`() {
        Files.writeString(
            folder.resolve("spin.c"),
            "long work(long n) { long s = 0; for (long i = 0; i < n; i++) s += i % 7; return s; }\n" +
                "int main(void) { long t = 0; for (;;) t += work(1000000); return (int) t; }\n",
        )
        // -g gives the file and line, and -O0 keeps work from being inlined into main.
        build("gcc", "-g", "-O0", "-o", "spin", "spin.c")
        val program = ProcessBuilder(folder.resolve("spin").toString()).start()
        try {
            SidecarUnderTest().use { sidecar ->
                val (session, adapter, frames) = attach(sidecar, program)
                assertEquals("native-sample", adapter)
                val work = frames.first { it.function == "work" && it.line != null }
                assertEquals(folder.resolve("spin.c").toString(), work.file)
                // The owner is the name of the built binary.
                assertEquals("spin", work.owner)

                runBlocking { sidecar.connection.call(Command(0, "detach", session = session), 5_000) }
                // The second attach comes right after the detach, on the same sidecar, and must
                // sample work again.
                assertTrue(attach(sidecar, program).third.any { it.function == "work" })
            }
        } finally {
            program.destroyForcibly()
        }
    }

    @Test
    fun `a Rust program built by cargo is sampled with its frames split into owner and function`() {
        val crate = folder.resolve("spinner")
        Files.createDirectories(crate.resolve("src"))
        Files.writeString(crate.resolve("Cargo.toml"), "[package]\nname = \"spinner\"\nversion = \"0.1.0\"\nedition = \"2021\"\n")
        // #[inline(never)] keeps work a frame of its own, and black_box keeps the loop from being
        // computed away.
        Files.writeString(
            crate.resolve("src/main.rs"),
            "#[inline(never)]\nfn work(n: u64) -> u64 {\n    (0..n).map(|i| std::hint::black_box(i % 7)).sum()\n}\n\n" +
                "fn main() {\n    let mut t = 0u64;\n    loop {\n        t = t.wrapping_add(work(1_000_000));\n    }\n}\n",
        )
        // --offline works because the crate has no dependencies.
        build("cargo", "build", "-q", "--offline", dir = crate)
        val program = ProcessBuilder(crate.resolve("target/debug/spinner").toString()).start()
        try {
            val (adapter, frames) = attach(program)
            assertEquals("rust-sample", adapter)
            // The Rust path spinner::work is kept whole as the function, with the crate as owner.
            val work = frames.first { it.function == "spinner::work" }
            assertEquals("spinner", work.owner)
            assertEquals(crate.resolve("src/main.rs").toString(), work.file)
        } finally {
            program.destroyForcibly()
        }
    }

    @Test
    fun `a Go service is followed through its pprof, and only a Go Mach-O binary is recognized as Go`() {
        Files.writeString(
            folder.resolve("main.go"),
            """
            package main

            import (
            	"net"
            	"net/http"
            	_ "net/http/pprof"
            )

            func work() int {
            	total := 0
            	for i := 0; i < 10000000; i++ {
            		total += i % 7
            	}
            	return total
            }

            func main() {
            	listener, _ := net.Listen("tcp", "127.0.0.1:0")
            	go http.Serve(listener, nil)
            	for {
            		work()
            	}
            }
            """.trimIndent(),
        )
        build("go", "build", "-o", "service", "main.go")
        val program = ProcessBuilder(folder.resolve("service").toString()).start()
        try {
            // Waits until the service listens, since attach only probes listening ports.
            val process = eventually { ProcessCandidate(program.pid(), program.startedAt(), folder.resolve("service").toString(), "").takeIf { ListeningPorts.of(program.pid()).isNotEmpty() } }
            GoAdapter().attach(process, TraceOptions(intervalMs = 50)).use { source ->
                val work = eventually { source.window().stacks.flatMap { it.frames }.firstOrNull { it.function == "work" } }
                assertEquals("main", work.owner)
                assertEquals(folder.resolve("main.go").toString(), work.file)
                assertTrue(work.line!! in 10..14)
            }
            // The binary built here is expected not to count as a Go Mach-O, even though attach
            // worked on it.
            assertFalse(GoAdapter().recognizes(process))
        } finally {
            program.destroyForcibly()
        }
        // The layout is the same and only the section name differs: only __gopclntab is
        // recognized.
        assertTrue(GoAdapter().recognizes(macho("__gopclntab")))
        assertFalse(GoAdapter().recognizes(macho("__text")))
    }

    /** A 64-bit Mach-O holding one segment with one section named [section]. */
    private fun macho(section: String): ProcessCandidate {
        // 32 + 72 + 80 = 184 bytes; whatever is not written stays zero.
        val bytes = ByteBuffer.allocate(32 + 72 + 80).order(ByteOrder.LITTLE_ENDIAN)
        bytes.putInt(0xfeedfacf.toInt()).putInt(0x01000007).putInt(3).putInt(2).putInt(1).putInt(72 + 80).putInt(0).putInt(0)
        bytes.putInt(0x19).putInt(72 + 80).position(32 + 64)
        // From position 96, two ints bring the write position to byte 104, where the name is
        // written.
        bytes.putInt(1).putInt(0).put(section.toByteArray())
        val file = Files.createTempFile(folder, "app", "")
        Files.write(file, bytes.array())
        // recognizes reads only the command path, so the pid and start time do not matter here.
        return ProcessCandidate(1, 0, file.toString(), "")
    }
}
