package com.altatix.tracer.recording

import com.altatix.client.response.RecordingsResponse
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.tracer.host.SourceResolver
import java.nio.file.Path
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import tools.jackson.databind.JsonNode

internal class DefaultExecutionRecorder(
    private val link: RecorderLink,
    private val root: () -> Path,
    private val files: () -> List<String>,
    private val notifier: Notifier = Notifier.NONE,
    private val home: Path? = null,
    artifactHome: Path = RecorderArtifacts.defaultHome(),
    private val now: () -> Long = ::nanos,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val historyBytes: Long = HISTORY_BYTES,
    private val stopDrainMs: Long = STOP_DRAIN_MS,
    private val attachWaitMs: Long = ATTACH_WAIT_MS,
    artifact: ((String) -> ByteArray)? = null,
) : ExecutionRecorder, RecorderListener {
    private val artifacts = artifact
        ?.let { RecorderArtifacts(artifactHome, it) }
        ?: RecorderArtifacts(artifactHome)
    private val matcher = SourceMatcher(root, SourceResolver(root, files))

    override val recordings: StateFlow<RecordingsResponse>
        get() = state
    // Bounded inbox; lines that do not fit are counted in overflowed instead of waiting.
    private val inbox = Channel<Input>(INBOX)
    // Lines dropped because the inbox was full.
    private val overflowed = AtomicInteger()
    private val recordingsById = ConcurrentHashMap<String, Recording>()
    private val state = MutableStateFlow(RecordingsResponse(emptyList()))
    // Collector connections by id.
    private val connections = mutableMapOf<String, RecorderConnection>()
    private val kept = mutableListOf<Recording>()
    private val awaited = HashMap<Long, CompletableDeferred<RecorderConnection>>()
    private var ids = 0
    private var sourceBytes = 0L
    private var published: CollectorEndpoint? = null
    private var revision = 0L

    init {
        // The inbox is declared above this block, so lines arriving before the loop starts are
        // queued rather than lost.
        link.listen(this)
        // Single consumer of the inbox; a failing input is logged and the loop goes on.
        scope.launch {
            // Inputs are handled one at a time, so the plain maps and counters above change only
            // inside this loop.
            for (input in inbox) try {
                when (input) {
                    is Input.Line -> line(input)
                    is Input.Gone -> connectionGone(input.connection, input.reason)
                    is Input.Stopped -> collectorStopped(input.reason)
                    is Input.Ask -> input.run()
                }
            } catch (error: Exception) {
                // The message is cut to 200 characters to keep one failure to one short log line.
                System.err.println("Execution recorder: ${error::class.simpleName}: ${error.message?.take(200)}")
            }
        }
    }

    override fun line(
        connection: String,
        dropped: Int,
        line: JsonNode,
    ) {
        // trySend never suspends, so the listener's thread never blocks; a full inbox drops the
        // line and counts it.
        if (inbox.trySend(Input.Line(connection, dropped, line)).isFailure) overflowed.incrementAndGet()
    }

    override fun gone(
        connection: String,
        reason: String,
    ) {
        // Sent from a launched coroutine so a full inbox makes it wait for room instead of
        // dropping the notice the way lines are dropped.
        scope.launch { inbox.send(Input.Gone(connection, reason)) }
    }

    override fun stopped(reason: String) {
        scope.launch { inbox.send(Input.Stopped(reason)) }
    }

    // Runs the block on the inbox loop and replies even when the work throws, so a failure
    // surfaces to the caller instead of hanging it.
    private suspend fun <T> ask(block: suspend () -> T): T {
        val result = CompletableDeferred<T>()
        inbox.send(
            Input.Ask {
                try {
                    result.complete(block())
                } catch (error: Throwable) {
                    // Throwable is caught, so even errors reach the caller through the deferred.
                    result.completeExceptionally(error)
                }
            },
        )
        return result.await()
    }

    companion object {
        val EXECUTION = Link("execution")

        const val RUN_WAIT_MS = 3000

        const val HISTORY_BYTES = 64L * 1024 * 1024
        /**
         * Twice the per-recording history: 2 × 64 MiB = 128 MiB.
         */
        const val AGGREGATE_BYTES = 2 * HISTORY_BYTES
        const val SOURCE_BYTES = 16L * 1024 * 1024

        const val STOP_DRAIN_MS = 1_000L
        const val ATTACH_WAIT_MS = 20_000L

        const val MAX_KEPT = 4
        const val MAX_PRODUCERS = 32

        const val INBOX = 64
        private const val IDLE =
            """{"type":"control","session":null,"epoch":0,"recording":false,""" +
                """"producers":[],"all":false}"""
        /**
         * For "app/src/main/kotlin/a/B.kt" the group captures "a/B.kt"; only .java and .kt files
         * under java or kotlin roots match.
         */
        private val SOURCE_ROOT = Regex("""(?:^|/)src/main/(?:java|kotlin)/(.+\.(?:java|kt))$""")
    }
}
