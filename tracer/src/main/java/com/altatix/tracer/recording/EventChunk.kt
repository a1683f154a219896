package com.altatix.tracer.recording

/** One batch of events, kept as raw JSON bytes, and how many events it holds. */
class EventChunk(
    val json: ByteArray,
    val events: Int,
)
