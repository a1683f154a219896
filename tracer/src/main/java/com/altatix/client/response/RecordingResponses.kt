package com.altatix.client.response

/** The recorder's answers to the embedding program. */
data class RecordingsResponse(
    val recordings: List<RecordingResponse> = emptyList(),
    val openConnections: Int = 0,
    val revision: Long = 0,
)

data class RecordingResponse(
    val id: String,
    val state: String,
    val target: RecorderTargetResponse,
    val epoch: Int,
    val startedAt: Long,
    val reason: String? = null,
    val endedAt: Long? = null,
    val firstOffset: Long = 0,
    val lastOffset: Long = 0,
    val events: Long = 0,
    val bytes: Long = 0,
    val maxBytes: Long = 0,
    val evictedRecords: Long = 0,
    val loss: RecordingLossResponse = RecordingLossResponse(),
    val producers: List<RecordingLaneResponse> = emptyList(),
    val lastBatchAt: Long? = null,
    val lastSequence: String? = null,
    val root: String? = null,
    val tag: String? = null,
)

data class RecordingLossResponse(
    val overflowed: Long = 0,
    val collectorDrops: Long = 0,
    val unreported: Long = 0,
    val lanes: Long = 0,
    val rejectedRecords: Long = 0,
    val staleRecords: Long = 0,
    val duplicateRecords: Long = 0,
)

data class RecordingLaneResponse(
    val connectionId: String,
    val producerId: String,
    val generation: Int,
    val laneId: Long,
    val laneName: String?,
    val nextSequence: Long,
    val events: Long,
    val sequenceLoss: Long,
)

data class RecordingTargetsResponse(
    val targets: List<RecorderTargetResponse>,
    val launches: List<RecorderLaunchResponse>,
    val packages: List<String>,
)

data class RecorderTargetResponse(
    val connectionId: String,
    val kind: String,
    val name: String,
    val workingDirectory: String,
    val endpoints: List<String>,
    val pid: Long,
    val runtime: String,
    val version: String,
    val capabilities: List<String>,
    val status: String?,
    val current: Boolean,
    val open: Boolean,
    val connectedAt: Long,
    val producers: List<RecorderProducerResponse>,
    val recordingId: String?,
)

data class RecorderProducerResponse(
    val id: String,
    val generation: Int,
    val title: String,
    val url: String,
    val connected: Boolean,
    val live: Boolean,
    val joinedAt: Long,
)

data class RecorderLaunchResponse(
    val kind: String,
    val title: String,
    val command: String,
    val environment: Map<String, String>?,
    val note: String?,
    val code: String?,
    val error: String? = null,
    val passArguments: Boolean = false,
    val runExample: String? = null,
    val altTitle: String? = null,
    val altNote: String? = null,
)

data class RecordedSourceResponse(
    val connection: String,
    val source: Int,
    val key: String,
    val path: String? = null,
    val className: String? = null,
    val resolved: String? = null,
    val match: String = "none",
    val fidelity: String,
    val language: String = "",
    val probes: List<Int> = emptyList(),
    val functions: List<RecordedFunctionResponse> = emptyList(),
    val unsupported: List<RecordedBoundaryResponse> = emptyList(),
    val text: String? = null,
    val hasText: Boolean = false,
)

data class RecordedFunctionResponse(val name: String, val line: Int, val endLine: Int)

data class RecordedBoundaryResponse(val line: Int, val reason: String)
