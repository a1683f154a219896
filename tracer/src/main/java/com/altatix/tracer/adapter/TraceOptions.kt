package com.altatix.tracer.adapter

/** Everything [TraceAdapter.attach] needs beyond the process itself. */
data class TraceOptions(
    val intervalMs: Int,
    val exact: Boolean = false,
)
