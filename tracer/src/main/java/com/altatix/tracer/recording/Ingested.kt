package com.altatix.tracer.recording

/** The result of ingesting a batch: its chunks and the counters it brought along. */
class Ingested(
    val chunks: List<EventChunk> = emptyList(),
    val events: Long = 0,
    val duplicates: Long = 0,
    val overflow: Long = 0,
    val collector: Long = 0,
    val unreported: Long = 0,
    val lanes: Long = 0,
    /** Whether this was the producer's final batch. */
    val final: Boolean = false,
    /** Why the batch was refused, if it was. */
    val refused: String? = null,
)
