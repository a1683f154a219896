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
    private val notifier: Notifier,
    private val attachWaitMs: Long,
    private val artifacts: RecorderArtifacts,
) : ExecutionRecorder, RecorderListener {

    // Opens a browser recording: reuses a known recorder connection, or launches the
    // browser helper and waits for its recorder to join.
    suspend fun openWeb(url: String, request: RecordingStartRequest): RecordingResponse {
        val endpoint = link.collector()
        publish(endpoint)
        // Runs on the IO pool and can be interrupted; no helper means a 503.
        val helper = runInterruptible(Dispatchers.IO) { artifacts.webAttach() }
            ?: throw TracerException(503, "The browser recorder is not packaged in this build (run pnpm build in deployable/tracer-vite).")

        // A known connection is reused and returns early, so no attach progress is reported.
        ask { connectRecorder(url) }?.let {
            return ask { reuseConnection(it) }
        }

        val winds = notifier.begin(Work("execution-attach", "Recorder attach", root()?.toString(), EXECUTION))
        try {
            val helperId = link.openWeb(url, helper, root()?.toString(), request.pid, request.startedAt)
            val deferred = ask { watchForJoin(helperId) }
            val response = try {
                // A timeout gives null, which becomes a 504.
                val opened = withTimeoutOrNull(attachWaitMs) { deferred.await() }
                    ?: throw TracerException(504, "The browser opened but its recorder did not report.")
                ask { bindConnection(opened) }
            } catch (e: Throwable) {
                // Release the join watch before rethrowing, so a timeout or failed bind never
                // leaves it waiting; the success path releases it too.
                ask { finishJoin(helperId, deferred) }
                throw e
            }
            ask { finishJoin(helperId, deferred) }
            winds.done("Recording ${response.target.name}.")
            return response
        } catch (e: CancellationException) {
            winds.cancelled()
            throw e
        } catch (e: InterruptedException) {
            winds.cancelled()
            throw e
        } catch (e: Throwable) {
            winds.failed(FailureReason.of(e))
            throw e
        }
    }

    private companion object {
        val EXECUTION = Link("execution")
    }
}
