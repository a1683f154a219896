package com.altatix.tracer.recording

import com.altatix.client.Json
import com.altatix.client.response.RecorderTargetResponse
import com.altatix.client.response.RecordingLaneResponse
import com.altatix.client.response.RecordingLossResponse
import com.altatix.client.response.RecordingResponse
import com.altatix.client.response.RecordingsResponse
import com.altatix.notification.Link
import java.nio.file.Path
import java.util.LinkedHashMap
import kotlinx.coroutines.flow.MutableStateFlow

internal class DefaultExecutionRecorder(
    private val root: () -> java.nio.file.Path?,
) : ExecutionRecorder, RecorderListener {
    private val link = RecorderLink(this)

    private val state = MutableStateFlow(
        RecordingsResponse(
            recordings = emptyList(),
            revision = 0,
        ),
    )

    private val connections = LinkedHashMap<String, RecorderConnection>()
    private val kept = ArrayList<Recording>()
    private var revision = 0L

    private suspend fun control(recording: Recording) {
        control(recording.connection, recording)
    }

    private suspend fun control(connection: RecorderConnection, recording: Recording?) {
        // Closed connections get no control message.
        if (connection.gone) return

        // With no recording, the connection is told to stop: a null session, epoch 0, no producers
        // and recording false.
        var message =
            if (recording == null) {
                """{"type":"control","session":null,"epoch":0,"recording":false,"producers":[],"all":false}"""
            } else {
                buildString {
                    append("""{"type":"control","session":""")
                    append(Json.write(recording.id))
                    append(""","epoch":""")
                    append(recording.epoch)
                    append(""","recording":""")
                    append(recording.state == "recording")
                    append(""","producers":""")
                    // enrolled is nullable, so this writes either [] or a one-element list.
                    append(Json.write(listOfNotNull(recording.enrolled)))
                    append(""","all":""")
                    append(connection.whole)
                    append('}')
                }
            }

        // Send failures are ignored; the connection may already be closing.
        runCatching {
            link.send(connection.id, message)
        }
    }

    private fun tell(recording: Recording): RecordingResponse {
        val log = recording.log.stats()
        val response =
            RecordingResponse(
                id = recording.id,
                state = recording.state,
                reason = recording.reason,
                target = target(recording.connection, recording),
                epoch = recording.epoch,
                startedAt = recording.startedAt,
                endedAt = recording.endedAt,
                firstOffset = log.start,
                lastOffset = log.end,
                events = recording.events,
                bytes = log.bytes,
                maxBytes = recording.limitBytes,
                evictedRecords = log.evicted,
                loss = RecordingLossResponse(
                    overflowed = recording.overflow,
                    collectorDrops = recording.collector,
                    unreported = recording.unreported,
                    lanes = recording.lanes,
                    rejectedRecords = recording.rejected,
                    staleRecords = recording.stale,
                    duplicateRecords = recording.duplicates,
                ),
                producers =
                    recording.ledger.lanes().map { lane ->
                        RecordingLaneResponse(
                            connectionId = lane.connection,
                            producerId = lane.producer,
                            generation = lane.generation,
                            laneId = lane.lane,
                            laneName = lane.name,
                            nextSequence = lane.next,
                            events = lane.events,
                            sequenceLoss = lane.lost,
                        )
                    },
                lastBatchAt = recording.lastBatchAt,
                lastSequence = recording.tail,
                root = recording.root,
                tag = recording.tag,
            )

        // publishAll reads this cached status, so call tell before publishing or the snapshot
        // shows the old values.
        recording.status.value = response
        return response
    }

    private fun publishAll() {
        // kept is reversed so the last-added recording is listed first.
        val recordings = kept.reversed().map { it.status.value }
        val openConnections = connections.values.count { !it.gone }
        // The revision grows on every publish, so each snapshot differs from the previous one even
        // when the recordings are unchanged.
        revision += 1L
        state.value =
            RecordingsResponse(
                recordings = recordings,
                openConnections = openConnections,
                revision = revision,
            )
    }

    private fun target(
        connection: RecorderConnection,
        recording: Recording? = following(connection),
    ): RecorderTargetResponse =
        RecorderTargetResponse(
            connectionId = connection.id,
            kind = connection.kind,
            name = connection.name,
            workingDirectory = connection.root,
            endpoints = connection.urls,
            pid = connection.pid,
            runtime = connection.runtime,
            version = connection.version,
            capabilities = connection.capabilities,
            status =
                listOfNotNull(connection.note?.takeIf(String::isNotBlank), connection.status)
                    .joinToString(" · ")
                    .ifEmpty { null },
            current = inProject(connection.root),
            open = !connection.gone,
            connectedAt = connection.joinedAt,
            producers =
                connection.producers.values.map { producer ->
                    producer.copy(
                        live =
                            recording?.live == true &&
                                (connection.whole || producer.id == recording.enrolled),
                    )
                },
            recordingId = recording?.takeIf(Recording::live)?.id,
        )

    private fun inProject(folder: String): Boolean {
        val root = root() ?: return false
        // toRealPath throws when the path does not exist; the raw string is then the only
        // candidate.
        val roots = listOf(root.toString(), runCatching { root.toRealPath().toString() }.getOrNull()).filterNotNull().distinct()
        val projects = listOf(folder, runCatching { Path.of(folder).toRealPath().toString() }.getOrNull()).filterNotNull().distinct()
        // Both the raw and the resolved paths are compared, so a symlinked project still matches.
        // The trailing slash keeps "/a/bc" from matching root "/a/b". An empty folder never counts
        // as inside the project.
        return folder.isNotEmpty() && roots.any { root -> projects.any { it == root || it.startsWith("$root/") } }
    }

    companion object {
        val EXECUTION: Link = Link.notifications(TracerNotifications.GROUP_ID) { get(ExecutionRecorderService::class.java)!! }
    }
}
