package com.altatix.tracer.sidecar

/** One folded stack on a thread: its frames, plus how many samples it stood for. */
data class AgentStack(
    val thread: String = "main",
    val frames: List<AgentFrame> = emptyList(),
    val count: Int = 1,
)
