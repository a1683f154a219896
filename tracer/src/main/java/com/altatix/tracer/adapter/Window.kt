package com.altatix.tracer.adapter

import com.altatix.tracer.protocol.Executed
import com.altatix.tracer.protocol.FoldedStack

/**
 * Dropped and executed default to none, so sources that don't track them can omit both.
 */
data class Window(
    val samples: Int,
    val idle: Int,
    val stacks: List<FoldedStack>,
    /** Samples dropped in this window. */
    val dropped: Int = 0,
    /** Executed-work buckets; empty when none were collected. */
    val executed: List<Executed> = emptyList(),
)
