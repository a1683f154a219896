package com.altatix.tracer.recording

import com.altatix.client.response.RecordingResponse
import com.altatix.eventlog.EventLog
import com.altatix.notification.Running
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * One recording, from `start` to a terminal state. Owns its spill, its ledger, and the connection it expects.
 */
class Recording(
    val id: String,
    /** The device instance this recording is pinned to. */
    var connection: RecorderConnection,
    /** Recorded workspace root. */
    val root: String?,
    val startedAt: Long,
    val log: EventLog<EventChunk>,
    val limitBytes: Long,
    val told: Running,
    first: RecordingResponse,
    /** Process identity of the app this rides, when it arrives tagged. */
    val tag: String? = null,
) {
    /** The claim identity of the device instance ([RecorderConnection.identity]). */
    val identity: String = connection.identity

    val ledger: LaneLedger = LaneLedger()

    /**
     * Seeded with first. Observers always see the latest response.
     */
    val status: MutableStateFlow<RecordingResponse> = MutableStateFlow<RecordingResponse>(first)

    /**
     * Holds one of the companion constants. Init sets RECORDING, so a new recording starts live
     * rather than waiting.
     */
    var state: String

    var reason: String? = null

    var endedAt: Long? = null

    /** The epoch the producer is currently on. */
    var epoch: Int

    var enrolled: String? = null

    /** Statistics already added in. */
    var events: Long = 0

    var overflow: Long = 0

    var collector: Long = 0

    var unreported: Long = 0

    var lanes: Long = 0

    var rejected: Long = 0

    /** Stale-epoch frames discarded total. */
    var stale: Long = 0

    /** Seq-overlap frames dropped total. */
    var duplicates: Long = 0

    /** Wall-clock ms of the last frame absorbed on this epoch. */
    var lastBatchAt: Long? = null

    /** The tail of the last diagnostic. */
    var tail: String? = null

    /** Producers whose `final` arrived. */
    val finals: HashSet<String> = HashSet<String>()

    var deadline: Job? = null

    /**
     * Pending stop requests, each awaiting a RecordingResponse.
     */
    val stopped: ArrayList<CompletableDeferred<RecordingResponse>> = ArrayList<CompletableDeferred<RecordingResponse>>()

    init {
        this.state = "recording"
        // The first epoch is 1, not 0.
        this.epoch = 1
    }

    /**
     * Waiting, recording and stopping count as live. Stopped and discarded are terminal.
     */
    val live: Boolean
        get() = state == "recording" || state == "waiting" || state == "stopping"

    companion object {
        const val WAITING: String = "waiting"

        const val RECORDING: String = "recording"

        const val STOPPING: String = "stopping"

        const val STOPPED: String = "stopped"

        const val DISCARDED: String = "discarded"
    }
}
