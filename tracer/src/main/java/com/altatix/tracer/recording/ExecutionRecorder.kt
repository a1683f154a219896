package com.altatix.tracer.recording

import com.altatix.client.request.RecordingStartRequest
import com.altatix.client.response.RecordedSourceResponse
import com.altatix.client.response.RecordingResponse
import com.altatix.client.response.RecordingTargetsResponse
import com.altatix.client.response.RecordingsResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** Arms, starts, stops and reads execution recordings. */
interface ExecutionRecorder : AutoCloseable {
    /** Every recording observed, updated whenever the set changes. */
    val recordings: StateFlow<RecordingsResponse>

    /** The recordings observed so far. */
    fun list(): RecordingsResponse

    /**
     * Suspends, unlike [list] and [recording], which answer from recordings already observed.
     */
    suspend fun targets(): RecordingTargetsResponse

    /** Arms a recording under [tag] and returns what the application is launched with. */
    suspend fun arm(tag: String): ArmedRecording
    /**
     * Starts a recording as [request] describes and returns its state once started.
     */
    suspend fun start(request: RecordingStartRequest): RecordingResponse
    /** Stops the recording. */
    suspend fun stop(id: String): RecordingResponse
    /** Starts a fresh capture on the recording. */
    suspend fun fresh(id: String): RecordingResponse
    /** Enrolls [producer] in the recording. */
    suspend fun enroll(id: String, producer: String): RecordingResponse
    /** Discards the recording. */
    suspend fun discard(id: String)

    /** The recording's state now. */
    fun recording(id: String): RecordingResponse

    /** Updates of the recording's state. */
    fun status(id: String): Flow<RecordingResponse>

    /** One page of the recording's event log, starting at [from] and holding at most [maxBytes]. */
    fun read(id: String, from: Long, maxBytes: Int = DEFAULT_PAGE_BYTES): EventPage

    /** Pages of the recording's event log from [from] onward, each at most [pageBytes]. */
    fun follow(id: String, from: Long, pageBytes: Int = DEFAULT_PAGE_BYTES): Flow<EventPage>

    /** The recorded source [source] on [connection]; [text] asks for it as text. */
    suspend fun source(id: String, connection: String, source: Int, text: Boolean = false): RecordedSourceResponse

    /**
     * DEFAULT_PAGE_BYTES is 256 * 1024 = 262,144 bytes. A [read] or [follow] page stays within
     * that size unless the caller passes another. [follow] applies it to each page, not to the
     * whole stream.
     */
    companion object {
        /** The page a [follow] or [read] asks for when the caller names no size. */
        const val DEFAULT_PAGE_BYTES: Int = 256 * 1024
    }
}
