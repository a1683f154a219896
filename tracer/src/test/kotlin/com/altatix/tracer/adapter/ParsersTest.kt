/*
 * Feeds fixed text, as profilers, runtimes and lsof print it, straight to the parser objects and
 * compares the results with protocol Frame values, pairs and lists. No process or sidecar is
 * started.
 */
package com.altatix.tracer.adapter

import com.altatix.tracer.adapter.go.GoAdapter
import com.altatix.tracer.adapter.go.GoroutineDumps
import com.altatix.tracer.adapter.macos.SampleReport
import com.altatix.tracer.adapter.node.Inspectors
import com.altatix.tracer.adapter.node.SourceMaps
import com.altatix.tracer.adapter.rust.RustAdapter
import com.altatix.tracer.protocol.Frame
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The readers of what tools and runtimes print. */
class ParsersTest {
    @Test
    fun `a sample report folds each frame by its own samples`() {
        // Work and write sit at the same depth, so both are children of main. Main keeps 10 - 6 -
        // 3 = 1 sample of its own, work has 6 and write has 3, which add up to the thread's 10.
        val window = SampleReport.parse(
            """
            Call graph:
                10 Thread_7   DispatchQueue_1: com.apple.main-thread  (serial)
                + 10 main  (in app)  + 4  [0x100]  /src/app.c:9
                +   6 work  (in app)  + 8  [0x120]  /src/app.c:3
                +   3 write  (in libsystem_kernel.dylib)  + 8  [0x900]

            Total number in stack:
            """.trimIndent(),
        )
        assertEquals(10, window.samples)
        // Keyed by each stack's innermost frame, so the map holds all three only if every folded
        // stack ends at a different function.
        val byTop = window.stacks.associate { it.frames.first().function to it.count }
        assertEquals(mapOf("main" to 1, "work" to 6, "write" to 3), byTop)
        // The owner comes from the "(in app)" image name, and the file and line come from the
        // trailing path:line.
        assertEquals(Frame("work", "app", "/src/app.c", 3, native = true), window.stacks.single { it.count == 6 }.frames.first())
        assertEquals("com.apple.main-thread", window.stacks.first().thread)
    }

    @Test
    fun `source map mappings decode to absolute positions per line`() {
        assertEquals(listOf(listOf(0, 0, 2, 0), listOf(4, 0, 3, 0, 8, 0, 4, 5), emptyList()), SourceMaps.decode("AAEA;IACA,IACK;").map { it.toList() })
    }

    @Test
    fun `goroutine dumps give working goroutines under their creator, without pprof's own`() {
        val dump = """
            goroutine 7 [running]:
            main.(*Server).work(0xc000010000, {0x1, 0x2})
            	/app/server.go:42 +0x1d
            created by main.serve in goroutine 1
            	/app/main.go:12 +0x5e

            goroutine 8 [chan receive, 2 minutes]:
            main.wait()
            	/app/main.go:20 +0x10

            goroutine 9 [running]:
            runtime/pprof.writeGoroutineStacks({0x0})
            	/usr/lib/go/src/runtime/pprof/pprof.go:703 +0x6a
        """.trimIndent()
        val goroutines = GoroutineDumps.parse(dump)
        // Goroutine 9 is dropped because its stack is pprof's own dump writer. Goroutine 8 stays
        // listed but is not working, since it waits on a channel.
        assertEquals(listOf(7L, 8L), goroutines.map { it.id })
        val working = goroutines.single { it.working }
        assertEquals("main.serve", working.thread)
        // The created-by line becomes the thread name rather than a frame, and the argument list
        // and the +0x offset are cut off.
        assertEquals(Frame("(*Server).work", "main", "/app/server.go", 42, native = true), working.frames.single())
        // The package ends at the first dot after the last slash, and a name with no dot gives
        // null.
        assertEquals("pkg/path" to "(*T).run", GoAdapter.splitName("pkg/path.(*T).run"))
        assertNull(GoAdapter.splitName("main"))
    }

    @Test
    fun `Rust symbols lose their hash and split into owner and function`() {
        // The trailing hash segment is dropped. The function keeps the last two path segments, and
        // the owner is everything before the last one.
        assertEquals(Frame("worker::run", "app::worker"), RustAdapter.rustFrame(Frame("app::worker::run::h0123456789abcdef")))
        // A trait-impl name in angle brackets stays whole, with no owner.
        assertEquals(Frame("<T as core::fmt::Debug>::fmt"), RustAdapter.rustFrame(Frame("<T as core::fmt::Debug>::fmt::h0123456789abcdef")))
    }

    @Test
    fun `listening ports and inspector flags are read as Node and lsof give them`() {
        assertEquals(listOf("127.0.0.1" to 8080, "[::1]" to 9229), ListeningPorts.parse("p12\nn*:8080\nn[::1]:9229\nn127.0.0.1:http\nn*:8080\n"))
        // A bare --inspect gives Node's default inspector port.
        assertEquals(9229, Inspectors.portFromArgs("--inspect app.js"))
        assertEquals(9400, Inspectors.portFromArgs("--inspect=9300 --inspect-port=9400 app.js"))
        // A flag that only starts with --inspect does not count.
        assertNull(Inspectors.portFromArgs("--inspector-thing app.js"))
    }
}
