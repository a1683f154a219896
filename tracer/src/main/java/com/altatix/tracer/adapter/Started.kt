package com.altatix.tracer.adapter

/** A program [TraceAdapter.start] began running, paired with the source watching it. */
data class Started(
    val source: TraceSource,
    val process: ProcessCandidate,
)
