package com.altatix.client.response

/** The tracer's answers to the embedding program. */
data class TracerProcessesResponse(
    val processes: List<TracedProcessResponse>,
    val adapters: List<TraceAdapterResponse>,
    val os: String,
)

data class TraceAdapterResponse(
    val id: String,
    val runtime: String,
    val capabilities: List<String>,
    val unavailable: String?,
)

data class TracedProcessResponse(
    val pid: Long,
    val startedAt: Long,
    val name: String,
    val command: String,
    val args: String,
    val runtime: String,
    val adapter: String,
    val usable: Boolean,
    val capabilities: List<String>,
    val detail: String,
    val inProject: Boolean,
    val ports: List<Int> = emptyList(),
    val listens: List<String> = emptyList(),
    val guess: String? = null,
)

data class TraceLaunchResponse(
    val adapter: String,
    val runtime: String,
    val env: Map<String, String>,
    val shell: String,
    val note: String,
)

data class TraceFrameResponse(
    val function: String,
    val owner: String?,
    val file: String?,
    val line: Int?,
    val path: String?,
    val match: String,
)

data class HotFunctionResponse(
    val frame: TraceFrameResponse,
    val self: Long,
    val total: Long,
    val selfShare: Double,
    val totalShare: Double,
    val hotLine: Int?,
)

data class ExecutedFunctionResponse(
    val frame: TraceFrameResponse,
    val calls: Long,
    val lines: List<Int>,
    val firstRunAt: Long,
    val detailed: Boolean,
)

data class TraceSessionResponse(
    val id: String,
    val process: TracedProcessResponse,
    val adapter: String,
    val mode: String,
    val note: String,
    val intervalMs: Int,
    val state: String,
    val reason: String?,
    val startedAt: Long,
    val endedAt: Long?,
    val lastSeenAt: Long?,
    val samples: Long,
    val idle: Long,
    val dropped: Long,
    val gaps: Long,
    val windows: Long,
    val functions: List<HotFunctionResponse>,
    val currentStack: List<TraceFrameResponse>,
    val currentThread: String?,
    val currentCount: Int,
    val bestPath: List<TraceFrameResponse>,
    val bestPathCount: Long,
    val capabilities: List<String>,
    val launch: TraceLaunchResponse?,
    val connected: Int,
    val exact: Boolean,
    val ran: List<ExecutedFunctionResponse>,
    val unmatched: List<String>,
    val outside: Long,
    val overflowed: Boolean,
)
