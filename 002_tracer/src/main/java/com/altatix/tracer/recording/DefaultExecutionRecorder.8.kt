package com.altatix.tracer.recording

import com.altatix.client.response.RecordingResponse
import com.altatix.client.response.RecordingsResponse
import com.altatix.notification.Link
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class DefaultExecutionRecorder(
  private val home: Path? = null,
  private val now: () -> Long = { System.nanoTime() / 1_000_000 },
  private val stopDrainMs: Long = 2_000,
  drainScope: CoroutineScope? = null,
) : ExecutionRecorder, RecorderListener {

  private val scope = drainScope ?: CoroutineScope(Dispatchers.Default + SupervisorJob())

  private val inbox = Channel<Input>(capacity = Channel.BUFFERED)
  private val recordingsById = ConcurrentHashMap<String, Recording>()
  private val state = MutableStateFlow(RecordingsResponse())

  private val connections = LinkedHashMap<String, RecorderConnection>()
  private val kept = ArrayList<Recording>()
  private var sourceBytes = 0L

  private var published: CollectorEndpoint? = null

  private suspend fun stopping(
    recording: Recording,
    ended: CompletableDeferred<RecordingResponse>,
  ) {
    when (recording.state) {
      "stopped" -> ended.complete(recording.status.value)
      "discarded" -> ended.complete(recording.status.value)
      "waiting" -> {
        val outcome =
          when {
            // Without a tag the outcome is incomplete, even when events arrived.
            recording.tag == null -> "incomplete"
            recording.events > 0 -> "complete"
            else -> "incomplete"
          }
        val reason =
          if (recording.tag == null) null
          else if (recording.events > 0) "The run ended."
          else "The run ended before its recorder reported a line."
        finish(recording, outcome, reason)
        ended.complete(recording.status.value)
      }
      "stopping" -> recording.stopped.add(ended)
      else -> {
        recording.stopped.add(ended)
        recording.state = "stopping"
        // Finals from before this stop are dropped, so only lines reported after it count toward
        // drained.
        recording.finals.clear()
        control(recording)
        tell(recording)
        if (drained(recording)) finish(recording, "complete")
        else
          // give the producers stopDrainMs to report their final lines, then settle on the actor
          recording.deadline =
            scope.launch {
              delay(stopDrainMs)
              // The timer only queues the finish, so the recording is changed on the actor and not
              // on this coroutine.
              inbox.send(Input.Ask { finish(recording, "incomplete") })
            }
      }
    }
  }

  private fun drained(recording: Recording): Boolean =
    (if (recording.connection.whole) {
        recording.connection.producers.values
          .filter { it.connected }
          .map { it.id }
      } else listOfNotNull(recording.enrolled?.takeIf { recording.connection.producers[it]?.connected == true }))
      .let { recording.finals.containsAll(it) }

  private fun finish(
    recording: Recording,
    tail: String?,
    reason: String? = null,
    failed: Boolean = false,
  ) {
    // Repeated calls do nothing, so a late timer or a second stop cannot complete the waiters
    // twice or overwrite the tail.
    if (
      recording.state == "stopped" ||
        recording.state == "discarded"
    ) return

    recording.deadline?.cancel()
    recording.state = "stopped"
    recording.tail = tail
    recording.endedAt = now()
    reason?.let { recording.reason = it }

    if (failed) recording.told.failed(reason ?: "The recording ended.")
    else recording.told.cancelled()

    val status = tell(recording)
    recording.stopped.forEach { it.complete(status) }
    recording.stopped.clear()
    publishAll()
  }

  private suspend fun forget(recording: Recording) {
    // A stopping recording has already sent its control, so a null control goes only to live ones
    // that are not stopping.
    if (recording.live && recording.state != "stopping")
      control(recording.connection, null)
    // Finish must run before the state becomes discarded, since finish returns early for discarded
    // recordings and would never complete the waiters.
    finish(recording, null)
    recording.state = "discarded"
    recording.log.clear()
    recording.log.close()
    tell(recording)
    kept.remove(recording)
    recordingsById.remove(recording.id)
    // release gone connections that no kept recording refers to any more
    connections.values
      .filter { it.gone && kept.none { r -> r.connection === it } }
      .forEach(::release)
  }

  /** Drops the connection and gives back its source bytes. */
  private fun release(c: RecorderConnection) {
    connections.remove(c.id)
    sourceBytes -= c.sourceBytes
  }

  private fun connectionGone(id: String, reason: String) {
    val connection = connections[id] ?: return
    connection.gone = true
    // Marking producers disconnected keeps drained from waiting on them.
    connection.producers.replaceAll { _, producer -> producer.copy(connected = false) }

    for (recording in kept.filter { it.connection === connection && it.live }) {
      // A recording already stopping cannot drain any more, so it ends as incomplete and does not
      // wait.
      if (recording.state == "stopping") finish(recording, "incomplete")
      else {
        recording.state = "waiting"
        recording.reason =
          if (recording.tag != null) "Waiting for the run's next process."
          else "$reason Start it again the same way to keep recording."
        tell(recording)
      }
    }
    // release the connection once no kept recording refers to it
    if (kept.none { it.connection === connection }) release(connection)
    publishAll()
  }

  private fun collectorStopped(reason: String) {
    published = null
    // A failed delete is ignored so the rest of the shutdown still runs.
    runCatching { home?.let { Files.deleteIfExists(it.resolve("tracer/recorder.json")) } }
    for (connection in connections.values.toList()) {
      connection.gone = true
      connection.producers.replaceAll { _, producer -> producer.copy(connected = false) }
    }
    for (recording in kept.filter { it.live })
      finish(recording, "incomplete", reason = reason, failed = true)
    connections.values.filter { c -> kept.none { it.connection === c } }.forEach(::release)
    publishAll()
  }

  companion object {
    val EXECUTION = Link("execution")
  }
}
