package com.altatix.tracer.recording

import com.altatix.client.response.RecordedSourceResponse
import com.altatix.client.response.RecordingResponse
import com.altatix.client.response.RecordingsResponse
import com.altatix.tracer.TracerException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

internal class DefaultExecutionRecorder(
    private val journals: SourceJournals,
    private val limits: RecordingLimits,
    private val bindings: BindingStore,
    private val files: SourceRequests,
    private val sourceJournals: Boolean = true,
) : ExecutionRecorder,
    RecorderListener {

    private val matcher = SourceMatcher()
    private val recordingsById = ConcurrentHashMap<String, Recording>()
    private val state = MutableStateFlow(RecordingsResponse(emptyList(), limits.maxRecordings))
    internal val connections = LinkedHashMap<String, RecorderConnection>()

    override suspend fun stop(id: String): RecordingResponse {
        // The deferred is returned from ask and awaited after ask returns, so the wait for
        // stopping to finish happens outside ask.
        val ended = ask {
            val recording = find(id)
            val deferred = CompletableDeferred<RecordingResponse>()
            stopping(recording, deferred)
            deferred
        }
        return ended.await()
    }

    // Starts a new epoch for a running recording and clears its log and counters.
    override suspend fun fresh(id: String): RecordingResponse = ask {
        val recording = find(id)
        // Only "recording" and "waiting" may start a new epoch; any other state gives 409.
        if (recording.state != "recording" && recording.state != "waiting") {
            throw TracerException(409, "That recording has stopped.")
        }
        recording.epoch += 1
        recording.log.clear()
        recording.ledger.reset()
        recording.events = 0L
        recording.overflow = 0L
        recording.collector = 0L
        recording.unreported = 0L
        recording.lanes = 0L
        recording.rejected = 0L
        recording.stale = 0L
        recording.duplicates = 0L
        recording.lastBatchAt = null
        control(recording)
        tell(recording)
    }

    override suspend fun enroll(id: String, producer: String): RecordingResponse = ask {
        val recording = find(id)
        val connection = recording.connection
        if (connection.whole) {
            throw TracerException(409, "This program is recorded whole.")
        }
        if (producer !in connection.producers) {
            throw TracerException(404, "That tab is not connected.")
        }
        recording.enrolled = producer
        control(recording)
        tell(recording)
    }

    override suspend fun discard(id: String) {
        ask {
            // Discarding an unknown id does nothing and publishes nothing, so repeating it is
            // harmless.
            val recording = recordingsById[id] ?: return@ask
            forget(recording)
            publishAll()
        }
    }

    override fun recording(id: String): RecordingResponse = held(id).status.value

    override fun list(): RecordingsResponse {
        val told = state.value
        return told.copy(
            recordings = told.recordings.map { status ->
                recordingsById[status.id]?.status?.value ?: status
            },
        )
    }

    override fun status(id: String): Flow<RecordingResponse> =
        recordingsById[id]?.status?.takeWhile(::statusFilter) ?: emptyFlow()

    override fun read(id: String, from: Long, maxBytes: Int): EventPage =
        EventPages.encode(held(id).log.read(from, maxBytes))

    override fun follow(id: String, from: Long, pageBytes: Int): Flow<EventPage> =
        held(id).log.follow(from, pageBytes).map(EventPages::encode)

    override suspend fun source(
        id: String,
        connection: String,
        source: Int,
        text: Boolean,
    ): RecordedSourceResponse {
        // The result is unused; this call only looks up the recording by id.
        held(id)
        // connections is a plain LinkedHashMap, not a concurrent map, so it is read inside ask.
        val version = ask { connections[connection]?.sources?.get(source) }
            ?: return RecordedSourceResponse(connection, source, "", status = "missing")
        return matcher.match(connection, version, text)
    }

}
