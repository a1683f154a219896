package com.altatix.tracer.recording

import com.altatix.client.request.RecordingStartRequest
import com.altatix.client.response.RecordingResponse
import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.tracer.TracerException
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

internal class DefaultExecutionRecorder(
    private val link: RecorderLink,
    private val root: () -> Path?,
    private val scriptProjects: List<Path>,
    private val scriptLauncher: ScriptLauncher,
    private val launcher: AppLauncher,
    private val agentWriter: RecorderAgentWriter?,
    private val agentFallback: Path?,
    private val parallelism: Int,
    private val frameCap: Int,
    private val bootTimeoutMs: Long,
    private val attachWaitMs: Long,
    private val notifier: Notifier = Notifier.library,
    private val artifacts: RecorderArtifacts = RecorderArtifacts.packaged(agentFallback),
) : ExecutionRecorder, RecorderListener {
    // A connection is handled first, then a web address; anything else must carry a pid to attach to.
    override suspend fun start(request: RecordingStartRequest): RecordingResponse {
        request.connection?.let { return ask { connect(it) } }

        // A blank or whitespace-only address is ignored, so the request falls through to the pid
        // check.
        request.url?.trim()?.takeIf(String::isNotEmpty)?.let { return openWeb(it, request) }

        val pid = request.pid
            ?: throw TracerException(400, "Say which program to record.")

        val collector = link.collector()
        publish(collector)

        val recorder = runInterruptible(Dispatchers.IO) { artifacts.agent() }
            ?: throw TracerException(503, "The Java agent is not packaged in this build.")

        // Without packages in the request, fall back to those read from the open folder.
        val include = request.include
            .map { it.trim() }.filter(String::isNotEmpty)
            .ifEmpty { runInterruptible(Dispatchers.IO) { packages() } }
        if (include.isEmpty()) {
            throw TracerException(
                400,
                "Say which packages to record (for example com.shop.*): none could be read from the open folder.",
            )
        }

        val running = ask { instruments(pid) }
        if (running != null) {
            // The recorder is already in this JVM: reuse its connection instead of attaching again.
            return ask { alreadyRunning(running) }
        }

        // May be null, and the work then carries no folder.
        val root = root()
        val work = Work("execution-attach", "Recorder attach", root?.toString(), EXECUTION)
        val handle = notifier.begin(work)
        try {
            // Obtained before the agent is loaded, so a report that arrives while instrument is
            // still running can be awaited.
            val joining = ask { joining(pid) }
            return try {
                link.instrument(
                    pid = pid,
                    jvmStartedAt = request.startedAt ?: 0L,
                    recorder = recorder,
                    options = "addr=${collector.address},token=${collector.token}," +
                        "include=${include.joinToString(";")}",
                )
                // A null from the timeout becomes a 504, which the catch below reports as a
                // failure.
                val joined = withTimeoutOrNull(attachWaitMs) { joining.await() }
                    ?: throw TracerException(
                        504,
                        "The recorder was loaded into that JVM but did not report. It may have no classes " +
                            "matching ${include.joinToString(", ")}.",
                    )
                ask { record(joined) }
            } finally {
                // Runs on success, timeout and failure alike, so the pending join for this pid is
                // always released.
                ask { finish(pid, joining) }
            }.also { result ->
                handle.done("Recording ${result.target.name}.")
            }
        } catch (cancelled: CancellationException) {
            handle.cancelled()
            throw cancelled
        } catch (cancelled: InterruptedException) {
            handle.cancelled()
            throw cancelled
        } catch (cause: Throwable) {
            handle.failed(FailureReason.of(cause))
            throw cause
        }
    }

    companion object {
        private val EXECUTION = Link("execution")
    }
}
