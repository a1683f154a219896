package com.altatix.tracer.sidecar

import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import com.altatix.process.call
import com.altatix.tracer.adapter.AdapterRegistry
import com.altatix.tracer.adapter.ListeningPorts
import com.altatix.tracer.adapter.ProcessCandidate
import com.altatix.tracer.adapter.TraceAdapter
import com.altatix.tracer.adapter.jvm.JvmSampleAdapter
import com.altatix.tracer.protocol.ProcessInfo
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds

// Local process listing with default settings.
internal val PROCESSES: Processes = LocalProcesses()

class ProcessDiscovery(
    private val registry: AdapterRegistry,
    private val self: Long = ProcessHandle.current().pid(),
    private val user: String = System.getProperty("user.name"),
    private val jvms: () -> Map<Long, String> = JvmSampleAdapter::attachable,
) {
    /** This user's claimed processes, sorted and capped at [limit], with working folders and listening endpoints. */
    fun list(limit: Int = 300): List<ProcessInfo> {
        // Sampled once per listing and shared by every candidate.
        val jvm = jvms()
        val listed =
            ProcessHandle.allProcesses().toList()
                .asSequence()
                .filter { it.pid() != self }
                .mapNotNull { candidate(it, jvm) }
                .mapNotNull { process -> registry.claim(process)?.let { info(process, it) } }
                .sortedWith(compareBy<ProcessInfo> { !it.usable }.thenByDescending { it.startedAt })
                .take(limit).toList()
        // one batched lsof call covers every listed process
        val pids = listed.map { it.pid }
        // These run after the cap, so lsof sees at most limit pids.
        val folders = workingFolders(pids)
        val listening = listening(pids)
        return listed.map { process ->
            val endpoints = listening[process.pid] ?: emptyList()
            process.copy(
                cwd = folders[process.pid],
                ports = endpoints.mapNotNull { it.substringAfterLast(':').toIntOrNull() }.distinct().sorted(),
                listens = endpoints,
            )
        }
    }

    /** Listening TCP ports for `pids` in one batched `lsof` call; see [listening] for the full endpoints. */
    fun listeningPorts(pids: List<Long>, lsof: Path = ListeningPorts.LSOF): Map<Long, List<Int>> =
        listening(pids, lsof).mapValues { (_, endpoints) ->
            endpoints.mapNotNull { it.substringAfterLast(':').toIntOrNull() }.distinct().sorted()
        }.filterValues { it.isNotEmpty() }

    /** Listening TCP endpoints (`host:port`) per pid, in one batched `lsof` call. */
    fun listening(pids: List<Long>, lsof: Path = ListeningPorts.LSOF): Map<Long, List<String>> =
        lsofByPid(pids, lsof, "-iTCP", "-sTCP:LISTEN", "-nP")
            .mapValues { (_, names) ->
                names.filter { it.substringAfterLast(':').toIntOrNull() != null }.distinct().sorted()
            }
            .filterValues { it.isNotEmpty() }

    private fun lsofByPid(
        pids: List<Long>,
        lsof: Path,
        vararg selection: String,
    ): Map<Long, List<String>> {
        // An empty pid list or a missing lsof skips the call entirely and yields an empty map.
        if (pids.isEmpty() || !Files.isExecutable(lsof)) return emptyMap()
        // Any exception from running or parsing lsof degrades to an empty map rather than failing
        // discovery.
        return runCatching {
            val spec =
                ProcessSpec(
                    listOf(lsof.toString(), "-a") + selection + listOf("-p", pids.joinToString(","), "-Fpn"),
                    ignoreExitCode = true,
                )
            val out = PROCESSES.call(spec, 5.seconds).output
            var pid: Long? = null
            val result = HashMap<Long, MutableList<String>>()
            out.lines().forEach { line ->
                when {
                    // lsof -F output opens each process with a "p<pid>" line; the "n" lines after
                    // it belong to that pid until the next one, and names before any pid line are
                    // dropped.
                    line.startsWith("p") -> pid = line.substring(1).toLongOrNull()
                    line.startsWith("n") ->
                        pid?.let { result.getOrPut(it) { mutableListOf() }.add(line.substring(1)) }
                }
            }
            result
        }.getOrDefault(emptyMap())
    }

    /** A pid's executable path from `lsof -d txt`, or null. */
    fun executable(pid: Long, lsof: Path = ListeningPorts.LSOF): String? =
        lsofByPid(listOf(pid), lsof, "-d", "txt")[pid]
            ?.firstOrNull { it.startsWith("/") }

    /** Working folder per pid from one batched `lsof -d cwd` call. Best-effort: empty when lsof isn't available. */
    fun workingFolders(pids: List<Long>, lsof: Path = ListeningPorts.LSOF): Map<Long, String> =
        lsofByPid(pids, lsof, "-d", "cwd").mapNotNull { (pid, names) -> names.firstOrNull()?.let { pid to it } }.toMap()

    /**
     * Null for dead processes, other users' processes, or ones with no readable command or start
     * time.
     */
    fun candidate(handle: ProcessHandle, jvm: Map<Long, String> = jvms()): ProcessCandidate? {
        if (!handle.isAlive) return null
        val info = handle.info()
        val owner = info.user().orElse(null)?.substringAfterLast('\\') ?: return null
        if (owner != user) return null
        val command = info.command().orElse(null) ?: return null
        // a relative command is resolved to the binary lsof reports, falling back to the command itself
        val executable = if (command.startsWith("/")) command else executable(handle.pid()) ?: command
        return ProcessCandidate(
            pid = handle.pid(),
            startedAt = info.startInstant().orElse(null)?.toEpochMilli() ?: return null,
            command = executable,
            // the full command line, capped at 600 characters
            args = info.arguments().map { it.joinToString(" ") }.orElse("").take(600),
            jvmDisplayName = jvm[handle.pid()],
        )
    }

    /**
     * usable is true only when the adapter gives no unavailable reason.
     */
    fun info(process: ProcessCandidate, adapter: TraceAdapter): ProcessInfo =
        ProcessInfo(
            pid = process.pid,
            startedAt = process.startedAt,
            name = adapter.name(process),
            command = process.command,
            args = process.args,
            runtime = adapter.runtime,
            adapter = adapter.id,
            usable = adapter.unavailable == null,
            capabilities = adapter.capabilities.map { it.name },
            detail = adapter.describe(process),
        )
}
