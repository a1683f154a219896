/*
 * Busy writes a small Java program into a temporary project folder, compiles it on first use, and
 * then starts copies of it. eventually retries a probe until it gives a value. SidecarUnderTest
 * starts the sidecar through the host library's connection and records every event it sends, so
 * tests can wait for one by name and session.
 */
package com.altatix.tracer

import com.altatix.tracer.host.SidecarConnection
import com.altatix.tracer.protocol.Message
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import javax.tools.ToolProvider
import kotlinx.coroutines.runBlocking

/** A Java program with its source in a folder laid out as a project, compiled once. */
object Busy {
    const val SOURCE = "src/main/java/demo/Busy.java"

    val folder: Path by lazy {
        // The real path is used so that paths built from it compare equal to those the tools
        // resolve.
        val dir = Files.createTempDirectory("busy-project").toRealPath()
        val source = dir.resolve(SOURCE)
        Files.createDirectories(source.parent)
        Files.writeString(
            source,
            """
            package demo;

            public class Busy {
                public static void main(String[] args) throws Exception {
                    java.net.ServerSocket server = new java.net.ServerSocket(0);
                    System.out.println("ready " + server.getLocalPort());
                    while (true) work();
                }

                static long work() {
                    long sum = 0;
                    for (int i = 0; i < 20000; i++) {
                        try {
                            sum += Integer.toString(i).hashCode() + risky(i);
                        } catch (IllegalStateException e) {
                            sum--;
                        }
                    }
                    return sum;
                }

                static int risky(int i) {
                    if (i % 1000 == 0) throw new IllegalStateException("odd " + i);
                    return i;
                }
            }
            """.trimIndent(),
        )
        // -g keeps line numbers in the classes, and the test fails unless the compiler returns 0.
        check(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", dir.resolve("out").toString(), source.toString()) == 0)
        dir
    }

    /** Starts the program in its folder, with [env] added, once it listens. */
    fun start(vararg jvmOptions: String, env: Map<String, String> = emptyMap()): Process {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val process = ProcessBuilder(listOf(java) + jvmOptions + listOf("-cp", folder.resolve("out").toString(), "demo.Busy"))
            .directory(folder.toFile())
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .apply { environment().putAll(env) }
            .start()
        // The program prints ready only after opening its server socket, so this read blocks until
        // it listens.
        check(process.inputReader().readLine()?.startsWith("ready") == true) { "Busy did not start" }
        return process
    }
}

/**
 * Throws when the platform does not report a start time.
 */
fun Process.startedAt(): Long = toHandle().info().startInstant().get().toEpochMilli()

/** Polls [probe] until it gives a value, for at most [timeoutMs]. */
fun <T : Any> eventually(timeoutMs: Long = 30_000, probe: () -> T?): T {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        // An exception from the probe counts the same as null: not yet.
        runCatching(probe).getOrNull()?.let { return it }
        // The deadline is checked after each try, so the probe always runs at least once.
        check(System.currentTimeMillis() < deadline) { "Gave up waiting." }
        Thread.sleep(100)
    }
}

/** The sidecar started the way the host library starts it, with its events collected. */
class SidecarUnderTest : AutoCloseable {
    /**
     * The sidecar's callback writes to this list while tests read it, hence a copy-on-write list.
     */
    val events = CopyOnWriteArrayList<Message>()
    val connection = runBlocking { SidecarConnection.start(SidecarConnection.defaultCommand(), { events += it }, {}) }

    /**
     * A null session matches an event of any session.
     */
    fun event(name: String, session: String? = null): Message =
        eventually { events.firstOrNull { it.event == name && (session == null || it.session == session) } }

    override fun close() = connection.close()
}
