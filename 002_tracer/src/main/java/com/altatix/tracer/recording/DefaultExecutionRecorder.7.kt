package com.altatix.tracer.recording

import com.altatix.client.response.RecordingResponse
import com.altatix.eventlog.EventLog
import com.altatix.eventlog.LogLimits
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Running
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import tools.jackson.databind.JsonNode

internal class DefaultExecutionRecorder(
    private val root: () -> Path?,
    private val notifier: Notifier,
    private val now: () -> Long,
    private val historyBytes: Long,
) : ExecutionRecorder, RecorderListener {

    private val recordingsById = ConcurrentHashMap<String, Recording>()
    private val kept = ArrayList<Recording>()

    private var ids = 0
    private var sourceBytes = 0L

    // Replaces the connection's status line, but only when it changed.
    private fun status(connection: RecorderConnection, body: JsonNode) {
        // Example: 12 instrumented, 2 refused and no unit on a "jvm" connection give "12 classes
        // recorded, 2 left as they were (Foo: reason)".
        val refused = body.path("refusedCount").asInt(0)
        val methods = connection.kind == "jvm"
        // The unit keeps only letters and spaces, at most 24 of them, and falls back to "classes"
        // or "files" when nothing is left.
        val units = body.path("unit").asString("").filter { it.isLetter() || it == ' ' }.take(24)
            .ifEmpty { if (methods) "classes" else "files" }
        val line = buildString {
            append(body.path("instrumented").asInt(0)).append(' ').append(units).append(" recorded")
            if (refused > 0) {
                append(", ").append(refused).append(" left as they were")
                body.path("refused").firstOrNull()?.let { first ->
                    // Only the first refused file or class is named, with its reason.
                    val file = first.path("file").asString(null)?.substringAfterLast('/')
                        ?: first.path("class").asString("").let { if (methods) it.substringAfterLast('.') else it.substringAfterLast('/') }
                    append(" (").append(file.take(60)).append(": ")
                        .append(first.path("reason").asString("").take(120)).append(')')
                }
            }
            body.path("note").asString(null)?.takeIf { it.isNotBlank() }?.let {
                append(". ").append(it.take(200))
            }
        }
        // An unchanged line triggers no notification and no publish.
        if (line == connection.status) return
        connection.status = line
        following(connection)?.let(::tell)
        publishAll()
    }

    // Holds the newest version of each source and counts its bytes against a shared 16 MiB allowance.
    private fun keep(connection: RecorderConnection, version: SourceVersion) {
        // The replaced version's bytes are released before the fit checks, so a new version of a
        // source is measured on its own size.
        connection.sources[version.source]?.let { replaced ->
            replaced.bytes.also { sourceBytes -= it; connection.sourceBytes -= it }
        }
        // A version that does not fit loses its text first, and is dropped if it still does not fit.
        if (sourceBytes + version.bytes > 16L * 1024 * 1024) version.withoutText()
        // This second check sees the size after the text was dropped.
        if (sourceBytes + version.bytes > 16L * 1024 * 1024) return
        connection.sources[version.source] = version
        connection.sourceBytes += version.bytes
        sourceBytes += version.bytes
    }

    // Files a batch into the connection's live recording, accepting only batches of its session and epoch and,
    // unless the connection is whole, of its enrolled producer; anything else is counted as stale.
    private fun batch(connection: RecorderConnection, body: JsonNode, collectorDead: Boolean) {
        val recording = following(connection) ?: return
        // Waiting recordings take no batches; a batch arriving then is counted as stale.
        val live = recording.state == "recording" || recording.state == "stopping"
        val knownProducer = body.path("producer").asString("")
        val sameSession = live
            && body.path("session").asString("") == recording.id
            && body.path("epoch").asInt(-1) == recording.epoch
            && (connection.whole || knownProducer == recording.enrolled)
        if (sameSession) {
            val ingested = recording.ledger.ingest(connection.id, body, now(), collectorDead)
            // A batch the ledger refuses is counted as rejected rather than stale, and none of its
            // chunks reach the log.
            if (ingested.refused != null) { recording.rejected++; tell(recording); return }
            for (chunk in ingested.chunks) recording.log.append(chunk, chunk.events, chunk.json.size.toLong())
            recording.events += ingested.events; recording.duplicates += ingested.duplicates
            recording.overflow += ingested.overflow; recording.collector += ingested.collector
            recording.unreported += ingested.unreported; recording.lanes += ingested.lanes
            recording.lastBatchAt = now()
            // A stopping recording completes once every producer has sent its final batch.
            if (ingested.final && recording.state == "stopping") {
                recording.finals += knownProducer
                if (drained(recording)) finish(recording, "complete")
            }
            tell(recording)
        } else {
            recording.stale++; tell(recording)
        }
    }

    // The first kept recording of the connection that is still live.
    private fun following(connection: RecorderConnection): Recording? =
        kept.toList().asReversed().lastOrNull { it.connection === connection && it.live }

    internal suspend fun begin(connection: RecorderConnection): RecordingResponse {
        (following(connection)?.takeIf { it.state == "recording" })?.let { return it.status.value }
        return create(connection, trigger = null)
    }

    private suspend fun create(connection: RecorderConnection, trigger: String?): RecordingResponse {
        // A recording that is already stopping is not sent another control call before it is
        // finished.
        for (busy in kept.filter { it.live }) {
            if (busy.state != "stopping") control(busy.connection, null)
            finish(busy, null, "Stopped: another recording began.")
        }
        // Forgets finished recordings, oldest first, until fewer than four are kept and their bytes,
        // the new recording's history and the source allowance fit in 128 MiB.
        while (true) {
            val heldCount = kept.size
            val heldBytes = kept.sumOf { it.log.stats().bytes }
            // Example: with 64 MiB of history, the kept logs may hold at most 48 MiB, since 128 -
            // 64 - 16 = 48.
            if (heldCount < 4 && heldBytes + historyBytes + 16L * 1024 * 1024 <= 128L * 1024 * 1024) break
            // With no finished recording left to forget, the loop ends even if the limits are
            // still exceeded.
            val oldest = kept.firstOrNull { !it.live } ?: break
            forget(oldest)
        }
        // The counter only grows, so ids are not handed out twice.
        ids++
        val id = "r$ids"
        val captured = root()
        val location = captured?.toString()
        val recording = Recording(
            id = id,
            connection = connection,
            root = location,
            startedAt = now(),
            log = EventLog(LogLimits(maxBytes = historyBytes)),
            historyBytes = historyBytes,
            // A recording waiting for a tag starts no task of its own.
            task = if (trigger != null) Running.UNTOLD else
                notifier.begin(Work(
                    id = "execution-recording",
                    kind = "Execution recording",
                    root = location,
                    link = Link(EXECUTION.view, mapOf("recording" to id)),
                )),
            status = RecordingResponse(
                recording = id,
                recordingStatus = if (trigger == null) "recording" else "waiting",
                target = target(connection),
                classes = 1,
                startedAt = now(),
            ),
            trigger = trigger,
        )
        if (trigger != null) { recording.state = "waiting"; recording.reason = "Waiting for the run to start." }
        // Enrolls the connected producer that joined last.
        if (!connection.whole) {
            // A whole connection enrolls no producer.
            recording.enrolled = connection.producers.values
                .filter { it.connected }
                .reversed()
                .maxByOrNull { it.joinedAt }
                ?.id
        }
        // The recording must be kept before tell and publishAll run, so that both include it.
        kept += recording
        recordingsById[id] = recording
        // A waiting recording is not controlled yet.
        if (trigger == null) control(recording)
        val out = tell(recording)
        publishAll()
        return out
    }

    companion object {
        val EXECUTION = Link("execution")
    }
}
