package com.altatix.tracer.adapter

import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import com.altatix.process.call
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds

/**
 * The TCP ports a process is listening on, read with lsof.
 */
object ListeningPorts {

    /** Default lsof location. */
    val LSOF: Path = Path.of("/usr/sbin/lsof")

    private val processes: Processes = LocalProcesses()

    /** Ports [pid] listens on over TCP, each as a (host, port) pair, de-duplicated; empty when lsof fails. */
    fun of(
        pid: Long,
        lsof: Path = LSOF,
    ): List<Pair<String, Int>> = runCatching {
        // -a ANDs the pid and TCP filters; -nP keeps hosts and ports numeric, which parse relies
        // on.
        val out = processes.call(
            ProcessSpec(
                command = listOf(lsof.toString(), "-a", "-p", "$pid", "-iTCP", "-sTCP:LISTEN", "-nP", "-Fn"),
                mergeStderr = true,
            ),
            5.seconds,
        ).output
        parse(out)
    }.getOrElse { emptyList() }

    /** Pure reader of `-Fn` output: each line "n host:port", the host bracketed when it is IPv6. */
    fun parse(lsofOutput: String): List<Pair<String, Int>> = lsofOutput.lines()
        .filter { it.startsWith("n") && ':' in it }
        .mapNotNull { line ->
            val addr = line.substring(1)
            // The last colon splits off the port because an IPv6 host contains colons too; a
            // non-numeric port drops the line.
            val port = addr.substringAfterLast(':').toIntOrNull() ?: return@mapNotNull null
            val rawHost = addr.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
            val host = if (rawHost.isEmpty() || rawHost == "*") "127.0.0.1" else rawHost
            val shown = if (':' in host) "[$host]" else host // keep an IPv6 host unambiguous in host:port
            shown to port
        }
        .distinct()
}
