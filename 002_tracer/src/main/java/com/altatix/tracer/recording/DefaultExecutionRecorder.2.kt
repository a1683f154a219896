package com.altatix.tracer.recording

import com.altatix.client.response.RecordingTargetsResponse
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.plus
import kotlinx.coroutines.runInterruptible

private val detections: List<LanguageDetection> = listOf(
    AndroidDetection(),
    JvmDetection(),
    PythonDetection(),
    NodeDetection(),
    GoDetection(),
    BrowserDetection(),
    LldbDetection(),
)

/**
 * The recorder is an actor: a single writer owns all the state, and every change of it flows
 * through one command queue, so no two of them ever interleave.
 */
class DefaultExecutionRecorder(
    server: RecorderServer? = null,
    clock: () -> Long = { System.currentTimeMillis() },
    sessionRoot: () -> Path? = { defaultTraceRoot() },
    artifacts: RecorderArtifacts = FilesystemRecorderArtifacts,
) : ExecutionRecorder, RecorderListener {

    // With a SupervisorJob, one failing child does not cancel the scope or its other children.
    private val actor = CoroutineScope(Dispatchers.Default) + SupervisorJob()
    // Unlimited capacity means send never waits for space; a caller waits only for its own answer.
    private val commands = Channel<Command<*>>(Channel.UNLIMITED)
    private val link = RecorderLink(server ?: LoopbackRecorderServer())
    private val now = clock
    private val root = sessionRoot
    private val artifacts = artifacts

    // Everything below is written only by the actor; nothing else reads it.
    private val connections = LinkedHashMap<String, RecorderConnection>()
    private val refused = ArrayDeque<RecorderRefusal>()
    private val runs = ArrayDeque<RecordedRun>()
    private var started = ""
    private var armed: String? = null
    private var runSeq = 0

    override suspend fun targets(): RecordingTargetsResponse {
        val endpoint = link.collector()
        publish(endpoint)
        // Blocking file work runs on the IO pool outside ask, so it never holds up the actor's
        // command queue.
        val packages = runInterruptible(Dispatchers.IO) { packages() }
        val launches = runInterruptible(Dispatchers.IO) { artifacts.launches(endpoint, packages, root()) }
        // The connection list is read on the actor after both scans finish, so it reflects state
        // at reply time.
        return ask {
            RecordingTargetsResponse(
                connections.values.filter { !it.gone }.map { target(it) },
                launches,
                packages,
            )
        }
    }

    override suspend fun arm(tag: String): ArmedRecording {
        // Blank tags are rejected; for example, a 20-character tag passes and an 81-character one
        // throws IllegalArgumentException.
        require(tag.isNotBlank() && tag.length <= 80) { "A run's tag is 1 to 80 characters." }
        val endpoint = link.collector()
        publish(endpoint)
        val session = root()
        // A placeholder entry that carries the tag; marked gone so targets() leaves it out.
        val connection = RecorderConnection(
            listenId = "armed:$tag",
            kind = "run",
            tag = tag,
            root = session?.toString().orEmpty(),
            entities = emptyList(),
            0L,
            "",
            "",
            emptyList(),
            null,
            registeredAt = now(),
            pending = tag,
        ).also { it.gone = true }
        // The run is created on the actor before the environment is built.
        val run = ask { create(connection, tag) }
        val packages = runInterruptible(Dispatchers.IO) { packages() }
        return runInterruptible(Dispatchers.IO) {
            val env = linkedMapOf(
                "WTFCODE_TRACE_ADDR" to endpoint.address,
                "WTFCODE_TRACE_TOKEN" to endpoint.token,
                "WTFCODE_TRACE_TAG" to tag,
                "WTFCODE_TRACE_WAIT" to "3000",
                "WTFCODE_TRACE_VALUES" to "1",
            )
            // The root variable is set only when a session root exists.
            if (session != null) env["WTFCODE_TRACE_ROOT"] = session.toString()
            ArmedRecording(
                run = run,
                env = env,
                mcpScript = artifacts.agent()?.toString(),
                packages = packages,
                nodeImport = artifacts.nodeImport(),
                pythonLauncher = artifacts.pythonPath()?.toString(),
                goLauncher = artifacts.goTool().map { it.toString() },
                lldbDriver = artifacts.lldbDriver()?.toString(),
            )
        }
    }

    // toList copies the values, so the caller's list does not change when the map does.
    override suspend fun _connections(): List<RecorderConnection> = ask { connections.values.toList() }

    override suspend fun _recordRefusal(token: String, kind: String, reason: String) =
        ask { refused.addLast(RecorderRefusal(token, kind, reason, now())) ; Unit }

    // Drop any earlier entry with the same runId before appending, so each run appears once and
    // the newest report sits last.
    override suspend fun _recordRun(run: RecordedRun) = ask {
        runs.removeAll { it.runId == run.runId }
        runs.addLast(run)
        Unit
    }

    override suspend fun _setArmed(tag: String?) = ask { armed = tag; Unit }

    /**
     * Run a command on the actor and wait for its result. Suspends until the command has run, so
     * a command that mutates returns only once no later reader can see it unapplied.
     */
    private suspend fun <T : Any> ask(block: suspend () -> T): T {
        // Once the scope is cancelled, this throws IllegalStateException before anything is
        // queued.
        check(actor.isActive) { "The recorder has been closed." }
        val command = Ask(CompletableDeferred<T>(), block)
        commands.send(command)
        return command.answer.await()
    }

}
