package com.altatix.tracer.sidecar

/** One `window` message: a window of sampled stacks plus the sample counts that framed it. */
data class AgentWindow(
    val samples: Int = 0,
    val idle: Int = 0,
    val dropped: Int = 0,
    val stacks: List<AgentStack> = emptyList(),
)
